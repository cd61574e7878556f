package com.prilenex.woodz.classmodels;

/**
 * A backend answer: its resType and a ThemeVersion.
 */
public class ThemeVersionObject {
    public String resType;
    public ThemeVersion resContext;
}
