package com.prilenex.woodz.classmodels;

/**
 * A backend answer: its resType and a ConcertTicketListInfo.
 */
public class ConcertTicketListInfoObject {
    public String resType;
    public ConcertTicketListInfo resContext;
}
