package com.prilenex.woodz.classmodels;

/**
 * A backend answer: its resType and a PopupMessageInfo.
 */
public class PopupMessageInfoObject {
    public String resType;
    public PopupMessageInfo resContext;
}
