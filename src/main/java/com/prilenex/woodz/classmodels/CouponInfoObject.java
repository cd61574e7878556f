package com.prilenex.woodz.classmodels;

/**
 * A backend answer: its resType and a CouponInfo.
 */
public class CouponInfoObject {
    public String resType;
    public CouponInfo resContext;
}
