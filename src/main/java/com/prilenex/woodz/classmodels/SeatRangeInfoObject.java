package com.prilenex.woodz.classmodels;

/**
 * A backend answer: its resType and a SeatRangeInfo.
 */
public class SeatRangeInfoObject {
    public String resType;
    public SeatRangeInfo resContext;
}
