package com.prilenex.woodz.classmodels;

/**
 * A backend answer: its resType and a UserMobileListInfo.
 */
public class UserMobileListInfoObject {
    public String resType;
    public UserMobileListInfo resContext;
}
