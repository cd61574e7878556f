/*
 * Runs one sync job end to end: a local SyncServer serves the stub data, FakeBeatlight connects as
 * the light, and startSync loads the track of key "demo-vod" while a SyncRecorder collects player
 * statuses. The test then reports video positions, stops the sync and checks every frame written
 * to VER2. The finally block puts back the shared state (sync URL, connection, server, manager
 * singletons) so later tests in the same process do not inherit it.
 */
package com.prilenex.service;

import static com.prilenex.service.BeatSyncServiceManager.SyncPlayerStatus.*;
import static com.prilenex.service.BeatSyncServiceManager.VideoPlayerStatus.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.prilenex.stubs.SyncServer;
import com.prilenex.woodz.MainApplication;

import java.math.BigInteger;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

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
        FakeBeatlight.radios(true, true, true);
        FakeBeatlight light = new FakeBeatlight("WOODZ", "AA:BB:CC:DD:EE:01", true);
        manager.startScanByAddress(light.device.getAddress());
        light.advertise();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        manager.pendingStatus = BeatSyncServiceManager.ConnectionStatus.DEVICE_CONNECT_START;
        manager.handleStatus(BeatSyncServiceManager.ConnectionStatus.DEVICE_CONNECT_START);
        // Waits on deviceReady rather than DEVICE_CONNECTED, since frames go out only once the
        // manager is ready.
        FakeBeatlight.await(() -> manager.deviceReady);
        SyncRecorder recorder = new SyncRecorder(manager);
        List<byte[]> written = light.written(FakeBeatlight.VER2);
        // The earlier URL is kept so the finally block can set it back.
        String before = SyncRecorder.syncUrl(server.baseUrl());
        try {
            manager.startSync("demo-vod");
            // Four statuses: INIT, STARTED and the two loading states, with STARTED's place among
            // the last three not fixed.
            SyncRecorder.await(() -> recorder.statuses.size() == 4);
            // STARTED follows INIT in the same call, but the request it sends first runs on.
            assertEquals(SYNC_PLAYER_INIT, recorder.statuses.get(0));
            assertEquals(Arrays.asList(SYNC_PLAYER_DATA_LOADING, SYNC_PLAYER_DATA_READY), recorder.statuses.stream()
                    .skip(1).filter(status -> status != SYNC_PLAYER_STARTED).collect(Collectors.toList()));

            // Playing at 1500 ms gives the sync its base time; the await holds until needsBaseTime
            // clears.
            manager.onVideoStatusChanged(VIDEO_PLAYER_PLAYING, 1500);
            SyncRecorder.await(() -> !manager.syncDataManager.needsBaseTime);
            // While the position repeats, the uptime moves it on into the next entry.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
            // Two frames by now: the one for 1500 ms and the one the uptime moved on to.
            SyncRecorder.await(() -> written.size() == 2);
            manager.onVideoStatusChanged(VIDEO_PLAYER_PAUSED, 3200);
            // The thread is taken before stopSync so it can be joined and shown to end within 5 s.
            Thread thread = manager.syncThread;
            manager.stopSync();
            thread.join(5000);
            assertFalse(thread.isAlive());
            SyncRecorder.await(() -> written.size() == 5);
            // Each frame becomes 40 hex digits: BigInteger(1, frame) reads it unsigned and %040x
            // keeps its leading zeros.
            assertEquals(Arrays.asList("0100ff0000000000000000000000000000000000", "010000ff00000000000000000000000000000000",
                    "01ffff0000000000000000000000000000000000", "0100000000000000000000000000000000000000",
                    "1300000000000000000000000000000000000000"), written.stream()
                    .map(frame -> String.format("%040x", new BigInteger(1, frame))).collect(Collectors.toList()));
        } finally {
            manager.stopSync();
            // Leaves the shared control manager disconnected, as the dialog's disconnectDevice does.
            manager.pendingStatus = BeatSyncServiceManager.ConnectionStatus.IDLE;
            // The connection is torn down before the server stops and the URL is restored.
            manager.handleStatus(BeatSyncServiceManager.ConnectionStatus.DEVICE_DISCONNECT_START);
            FakeBeatlight.await(() -> !manager.deviceReady);
            server.stop();
            SyncRecorder.syncUrl(before);
            // The managers are singletons that outlive the test's application.
            com.prilenex.service.beatlight.manager.BeatlightControlManager.instance = null;
            // Nulled only after the disconnect completes, since the await above still runs through
            // these managers.
            com.prilenex.service.beatlight.manager.BeatlightScannerManager.instance = null;
        }
    }
}
