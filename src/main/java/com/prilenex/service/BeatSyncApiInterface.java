package com.prilenex.service;

import com.prilenex.service.classmodels.SyncInfo;

import java.util.ArrayList;

/**
 * What BeatSyncApi's callbacks hand back to the sync player.
 */
public interface BeatSyncApiInterface {
    void notifyPlayerStatus(BeatSyncServiceManager.SyncPlayerStatus playerStatus);

    /** Retries the SyncInfo request; true once the retries are used up. */
    boolean shouldGiveUpSyncInfo();

    void onSyncInfoReceived(SyncInfo syncInfo);

    void onSyncDataReceived(ArrayList syncDataList);
}
