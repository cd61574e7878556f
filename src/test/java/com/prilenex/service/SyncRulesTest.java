/*
 * Tests the sync side of the app: SyncDataManager's position lookups, parceling of SyncData and
 * SyncInfo, which video states push a frame, the error statuses a sync start can end in, and
 * reloading of REALTIME entries. Each test starts a SyncServer on a free port and points the
 * beatsync.sync.url property at it, restoring the earlier value afterwards. The shared
 * BeatSyncServiceManager from MainApplication reports to a SyncRecorder, which collects statuses
 * and frames. Tests that wait on the network poll through SyncRecorder.await, which idles the main
 * looper between checks.
 */
package com.prilenex.service;

import static com.prilenex.service.BeatSyncServiceManager.SyncPlayerStatus.*;
import static com.prilenex.service.BeatSyncServiceManager.VideoPlayerStatus.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.Parcel;

import com.google.gson.Gson;
import com.prilenex.service.classmodels.SyncData;
import com.prilenex.service.classmodels.SyncDataManager;
import com.prilenex.service.classmodels.SyncInfo;
import com.prilenex.stubs.SyncServer;
import com.prilenex.woodz.MainApplication;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SyncRulesTest {
    /**
     * The application-wide instance, so a sync run or listener left by one test could reach the
     * next; tearDown stops sync for that reason.
     */
    final BeatSyncServiceManager manager = MainApplication.beatSyncServiceManager;
    /**
     * Building the recorder makes it manager.listener, replacing whatever listener was set before.
     */
    final SyncRecorder recorder = new SyncRecorder(manager);
    SyncServer server;
    String before;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the server pick any free port, so baseUrl() is only read after start.
        server = new SyncServer(0);
        server.start();
        // Keeps the property's earlier value, null if it was unset, so tearDown can put it back.
        before = SyncRecorder.syncUrl(server.baseUrl());
    }

    @After
    public void tearDown() {
        // Sync stops before the server does, and the URL property is returned last to what setUp
        // found, or cleared if it was unset.
        manager.stopSync();
        server.stop();
        SyncRecorder.syncUrl(before);
    }

    /**
     * Three entries at 500, 1000 and 2500 ms with data "a", "b" and "c", parsed by Gson into a
     * SyncDataManager; the list is raw, so callers cast its elements to SyncData.
     */
    static ArrayList entries() {
        return new Gson().fromJson("{\"syncDataList\": [{\"sync\": 500, \"data\": \"a\"},"
                + " {\"sync\": 1000, \"data\": \"b\"}, {\"sync\": 2500, \"data\": \"c\"}]}", SyncDataManager.class).getSyncDataList();
    }

    @Test
    public void lookupsTakeTheLastEntryNotAboveThePosition() {
        // A local SyncDataManager that hides the field; this test touches no service.
        SyncDataManager manager = new SyncDataManager();
        manager.replaceSyncDataList(entries());
        // 100 is below the first entry at 500, so nothing matches and the result carries empty
        // data rather than being null.
        assertEquals("", manager.seekTo(100).getData());
        // 1800 lies between 1000 and 2500, so the last entry not above it is "b"; at exactly 2500
        // the entry itself matches.
        assertEquals("b", manager.seekTo(1800).getData());
        assertEquals("c", manager.seekTo(2500).getData());
        assertEquals("b", manager.updateCurrentData(1000).getData());
        // The same 1000 reported a second time still gives "b"; it becomes the first repeat.
        assertEquals("b", manager.updateCurrentData(1000).getData());
        // A repeated position moves on by the uptime since its first repeat.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        // 1600 ms after that first repeat, 1000 counts as 1000 + 1600 = 2600, which is past 2500,
        // so "c".
        assertEquals("c", manager.updateCurrentData(1000).getData());
        // A new position is looked up as it is: 600 falls between 500 and 1000, giving "a".
        assertEquals("a", manager.updateCurrentData(600).getData());
        // A seek drops that uptime: the target reported again is the target.
        manager.updateCurrentData(600);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        // Without the seek dropping the 1600 ms, the next report of 1000 would count as 2600 and
        // give "c".
        manager.seekTo(1000);
        assertEquals("b", manager.updateCurrentData(1000).getData());
    }

    @Test
    public void syncDataAndSyncInfoCrossAParcel() {
        Parcel parcel = Parcel.obtain();
        ((SyncData) entries().get(1)).writeToParcel(parcel, 0);
        // Both objects go into one parcel in turn and must be read back in that same order after
        // the rewind.
        new Gson().fromJson("{\"syncType\": \"LIVE\", \"syncPath\": \"live/7\"}", SyncInfo.class).writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        SyncData data = SyncData.CREATOR.createFromParcel(parcel);
        SyncInfo info = SyncInfo.CREATOR.createFromParcel(parcel);
        // enabled comes back false after the round trip, next to the unchanged sync, data, type
        // and path.
        assertEquals(Arrays.asList(1000, "b", false, "LIVE", "live/7"),
                Arrays.asList(data.getSync(), data.getData(), data.enabled, info.getSyncType(), info.getSyncPath()));
    }

    @Test
    public void pausedBufferingEndedAndCuedSendTheFrameAtThePosition() {
        // Neither this CUED report, made before any entries exist, nor the PAUSED report at 100,
        // below the first entry, adds a frame: the final check allows exactly four.
        manager.onVideoStatusChanged(VIDEO_PLAYER_CUED, 1800);
        manager.onSyncDataReceived(entries());
        manager.onVideoStatusChanged(VIDEO_PLAYER_PAUSED, 100);
        List<BeatSyncServiceManager.VideoPlayerStatus> sending = new ArrayList<>();
        // Every VideoPlayerStatus is reported at 1800 in declaration order, and a status counts as
        // sending when the frame list grew during its call.
        for (BeatSyncServiceManager.VideoPlayerStatus status : BeatSyncServiceManager.VideoPlayerStatus.values()) {
            int sent = recorder.frames.size();
            manager.onVideoStatusChanged(status, 1800);
            if (recorder.frames.size() > sent) sending.add(status);
        }
        // Only these four send a frame at once; the list follows the enum's declaration order.
        assertEquals(Arrays.asList(VIDEO_PLAYER_CUED, VIDEO_PLAYER_BUFFERING, VIDEO_PLAYER_PAUSED, VIDEO_PLAYER_ENDED), sending);
        // Each frame is the data of the entry found at 1800.
        assertEquals(Arrays.asList("b", "b", "b", "b"), recorder.frames);
    }

    /** Stores a track (url "?syncKey=KEY") or entries (url PATH) in the stand-in. */
    void put(String url, String json) throws Exception {
        // A PUT with no media type; the response is closed so its connection is released.
        new OkHttpClient().newCall(new Request.Builder().url(server.baseUrl() + url)
                .put(RequestBody.create(json, null)).build()).execute().close();
    }

    @Test
    public void unknownKeyUnreadableEntriesAndNoServerReportTheirErrors() throws Exception {
        // syncDataList is a number, not a list, so the entries can't be read even though the track
        // exists.
        put("?syncKey=broken", "{\"syncType\": \"VOD\", \"syncPath\": \"broken\", \"syncDataList\": 7}");
        // Nothing is stored under this key, so the start ends in SYNC_PLAYER_ERROR_KEY.
        manager.startSync("missing");
        SyncRecorder.await(() -> recorder.statuses.contains(SYNC_PLAYER_ERROR_KEY));
        manager.startSync("broken");
        SyncRecorder.await(() -> recorder.statuses.contains(SYNC_PLAYER_ERROR_DATA));
        // Binding port 0 and then closing the socket yields a local port with nothing listening,
        // so requests to it are refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            SyncRecorder.syncUrl("http://127.0.0.1:" + closed.getLocalPort() + "/");
        }
        manager.startSync("missing");
        SyncRecorder.await(() -> recorder.statuses.contains(SYNC_PLAYER_ERROR_SERVER));
        // The first request fails and so do 11 retries; then one server error.
        assertEquals(11, manager.retryCount);
        // The retries together raise only one server error status.
        assertEquals(1, recorder.statuses.stream().filter(SYNC_PLAYER_ERROR_SERVER::equals).count());
    }

    @Test
    public void realtimeTracksReloadTheirEntriesWhileConnected() throws Exception {
        // A REALTIME track with a single entry at 0 ms.
        put("?syncKey=now", "{\"syncType\": \"REALTIME\", \"syncPath\": \"now\", \"syncDataList\": [{\"sync\": 0, \"data\": \"a\"}]}");
        manager.startSync("now");
        SyncRecorder.await(() -> recorder.statuses.contains(SYNC_PLAYER_DATA_READY));
        manager.onConnectionStateChanged(1); // what the control manager reports once the device is ready
        // Playing at 1500, the entry at 0 is the last one not above the position, so "a" is sent.
        manager.onVideoStatusChanged(VIDEO_PLAYER_PLAYING, 1500);
        SyncRecorder.await(() -> recorder.frames.contains("a"));
        // Replaces the entries at path "now" with one at 1000, which is also at or below the
        // playing position, so a reload while connected leads to "b" being sent.
        put("now", "{\"syncDataList\": [{\"sync\": 1000, \"data\": \"b\"}]}");
        SyncRecorder.await(() -> recorder.frames.contains("b"));
    }
}
