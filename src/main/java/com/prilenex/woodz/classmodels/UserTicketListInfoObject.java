package com.prilenex.woodz.classmodels;

/**
 * A backend answer: its resType and a UserTicketListInfo.
 */
public class UserTicketListInfoObject {
    public String resType;
    public UserTicketListInfo resContext;
}
