package com.prilenex.woodz.classmodels;

/**
 * A backend answer: its resType and a UserAccountStatus.
 */
public class UserAccountStatusObject {
    public String resType;
    public UserAccountStatus resContext;
}
