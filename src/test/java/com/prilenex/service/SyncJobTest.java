package com.prilenex.service;

import static com.prilenex.service.BeatSyncServiceManager.SyncPlayerStatus.*;
import static com.prilenex.service.BeatSyncServiceManager.VideoPlayerStatus.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.prilenex.stubs.SyncServer;
import com.prilenex.woodz.MainApplication;

import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SyncJobTest {
    @Test
    public void playsTheTrackOfAKeyOnTheDevice() throws Exception {
        SyncServer server = new SyncServer(0);
        server.loadFolder(Paths.get("stubs/data/sync"));
        server.start();
        BeatSyncServiceManager manager = MainApplication.beatSyncServiceManager;
        SyncRecorder recorder = new SyncRecorder(manager);
        try {
            System.setProperty("beatsync.sync.url", server.baseUrl());
            manager.startSync("demo-vod");
            SyncRecorder.await(() -> recorder.statuses.contains(SYNC_PLAYER_DATA_READY));
            assertEquals(Arrays.asList(SYNC_PLAYER_INIT, SYNC_PLAYER_STARTED, SYNC_PLAYER_DATA_LOADING, SYNC_PLAYER_DATA_READY), recorder.statuses);

            manager.onVideoStatusChanged(VIDEO_PLAYER_PLAYING, 1500);
            SyncRecorder.await(() -> !manager.syncDataManager.needsBaseTime);
            // While the position repeats, the uptime moves it on into the next entry.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
            SyncRecorder.await(() -> recorder.frames.size() == 2);
            manager.onVideoStatusChanged(VIDEO_PLAYER_PAUSED, 3200);
            manager.stopSync();
            SyncRecorder.await(() -> recorder.frames.size() == 5);
            assertEquals(Arrays.asList("0100ff0000000000000000000000000000000000", "010000ff00000000000000000000000000000000",
                    "01ffff0000000000000000000000000000000000", "0100000000000000000000000000000000000000",
                    "1300000000000000000000000000000000000000"), recorder.frames);
        } finally {
            manager.stopSync();
            server.stop();
            System.clearProperty("beatsync.sync.url");
        }
    }
}
