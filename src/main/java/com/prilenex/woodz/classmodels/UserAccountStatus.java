package com.prilenex.woodz.classmodels;

/**
 * The resContext of a backend answer; nothing in the app reads its fields yet.
 */
public class UserAccountStatus {
}
