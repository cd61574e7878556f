package com.prilenex.woodz.classmodels;

/**
 * A backend answer: its resType and a UserProfileInfo.
 */
public class UserProfileInfoObject {
    public String resType;
    public UserProfileInfo resContext;
}
