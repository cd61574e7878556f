package com.prilenex.woodz.classmodels;

/**
 * A backend answer: its resType and a ThemePackage.
 */
public class ThemePackageObject {
    public String resType;
    public ThemePackage resContext;
}
