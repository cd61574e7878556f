package com.prilenex.woodz.interfaces;

public interface IOnNetworEventListener {
    /** 0 is a failed connection to the sync server. */
    void onSyncEventCode(int eventCode);
}
