package com.prilenex.service;

import com.prilenex.service.beatlight.classmodels.BeatlightInfo;

/**
 * Events that BeatSyncServiceManager reports to its listener.
 */
public interface BeatSyncServiceInterface {
    void onSyncPlayerStatusChanged(BeatSyncServiceManager.SyncPlayerStatus status);

    /** A sync frame, as hex digits, that was handed to the device. */
    void onDeviceMessage(String message);

    void onErrorStatusChanged(BeatSyncServiceManager.ErrorStatus errorStatus);

    void onBeatlightInfoChanged(BeatlightInfo beatlightInfo);

    void onButtonStatusChanged(int index, BeatSyncServiceManager.ButtonStatus value);

    void onConnectionStatusChanged(BeatSyncServiceManager.ConnectionStatus connectionStatus);
}
