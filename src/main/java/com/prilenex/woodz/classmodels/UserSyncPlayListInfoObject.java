package com.prilenex.woodz.classmodels;

/**
 * A backend answer: its resType and a UserSyncPlayListInfo.
 */
public class UserSyncPlayListInfoObject {
    public String resType;
    public UserSyncPlayListInfo resContext;
}
