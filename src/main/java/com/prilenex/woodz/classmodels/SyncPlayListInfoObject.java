package com.prilenex.woodz.classmodels;

/**
 * A backend answer: its resType and a SyncPlayListInfo.
 */
public class SyncPlayListInfoObject {
    public String resType;
    public SyncPlayListInfo resContext;
}
