package com.prilenex.woodz.classmodels;

/**
 * A backend answer: its resType and a ConcertListInfo.
 */
public class ConcertListInfoObject {
    public String resType;
    public ConcertListInfo resContext;
}
