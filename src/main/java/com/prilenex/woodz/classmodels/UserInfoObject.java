package com.prilenex.woodz.classmodels;

/**
 * A backend answer: its resType and a UserInfo.
 */
public class UserInfoObject {
    public String resType;
    public UserInfo resContext;
}
