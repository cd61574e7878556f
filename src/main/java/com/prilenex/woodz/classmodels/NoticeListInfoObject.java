package com.prilenex.woodz.classmodels;

/**
 * A backend answer: its resType and a NoticeListInfo.
 */
public class NoticeListInfoObject {
    public String resType;
    public NoticeListInfo resContext;
}
