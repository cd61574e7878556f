package com.prilenex.woodz.classmodels;

/**
 * A backend answer: its resType and a UserCouponListInfo.
 */
public class UserCouponListInfoObject {
    public String resType;
    public UserCouponListInfo resContext;
}
