package com.prilenex.woodz.classmodels;

/**
 * A backend answer: its resType and a ProgramInfo.
 */
public class ProgramInfoObject {
    public String resType;
    public ProgramInfo resContext;
}
