package com.prilenex.woodz.classmodels;

/**
 * The request a backend answer belongs to, by its resType.
 */
public class ApiStatus {
    public String resType;
    /** Why the request failed; null when it did not. */
    public String exception;
}
