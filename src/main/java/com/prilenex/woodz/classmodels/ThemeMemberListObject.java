package com.prilenex.woodz.classmodels;

/**
 * A backend answer: its resType and a ThemeMemberList.
 */
public class ThemeMemberListObject {
    public String resType;
    public ThemeMemberList resContext;
}
