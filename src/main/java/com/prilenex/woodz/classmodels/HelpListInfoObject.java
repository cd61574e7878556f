package com.prilenex.woodz.classmodels;

/**
 * A backend answer: its resType and a HelpListInfo.
 */
public class HelpListInfoObject {
    public String resType;
    public HelpListInfo resContext;
}
