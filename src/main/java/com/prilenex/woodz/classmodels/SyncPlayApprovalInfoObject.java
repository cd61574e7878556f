package com.prilenex.woodz.classmodels;

/**
 * A backend answer: its resType and a SyncPlayApprovalInfo.
 */
public class SyncPlayApprovalInfoObject {
    public String resType;
    public SyncPlayApprovalInfo resContext;
}
