package com.prilenex.woodz.classmodels;

/**
 * A backend answer: its resType and a UserAuthInfo.
 */
public class UserAuthInfoObject {
    public String resType;
    public UserAuthInfo resContext;
}
