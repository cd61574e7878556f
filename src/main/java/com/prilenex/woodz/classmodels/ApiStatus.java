package com.prilenex.woodz.classmodels;

/**
 * The request a backend answer belongs to, by its resType.
 */
public class ApiStatus {
    public String resType;
}
