package com.prilenex.service;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.prilenex.service.beatlight.classmodels.BeatlightInfo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** The manager's listener in the sync tests: keeps the player statuses and the frames sent. */
class SyncRecorder implements BeatSyncServiceInterface {
    final List<BeatSyncServiceManager.SyncPlayerStatus> statuses = new CopyOnWriteArrayList<>();
    final List<String> frames = new CopyOnWriteArrayList<>();

    SyncRecorder(BeatSyncServiceManager manager) {
        manager.listener = this;
    }

    /** Points the app's sync URL (beatsync.sync.url) at url, null: unset; returns what it replaces. */
    static String syncUrl(String url) {
        return url == null ? System.clearProperty("beatsync.sync.url") : System.setProperty("beatsync.sync.url", url);
    }

    /** Runs the main looper's due tasks until done holds, for at most 10 s. */
    static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.nanoTime() + 10_000_000_000L;
        while (!done.getAsBoolean()) {
            if (System.nanoTime() > end) fail("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Override public void onSyncPlayerStatusChanged(BeatSyncServiceManager.SyncPlayerStatus status) { statuses.add(status); }
    @Override public void onDeviceMessage(String message) { frames.add(message); }
    @Override public void onErrorStatusChanged(BeatSyncServiceManager.ErrorStatus errorStatus) { }
    @Override public void onBeatlightInfoChanged(BeatlightInfo beatlightInfo) { }
    @Override public void onButtonStatusChanged(int index, BeatSyncServiceManager.ButtonStatus value) { }
    @Override public void onConnectionStatusChanged(BeatSyncServiceManager.ConnectionStatus connectionStatus) { }
}
