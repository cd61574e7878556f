/*
 * Runs BeatsyncVodLivePlayerActivity under an ActivityController with a FakeBeatlight and checks
 * four jobs: showing the track and starting sync, passing YouTube player states to the service,
 * showing device and radio state through the icon, toasts and dialogs, and switching fullscreen,
 * orientation and picture-in-picture. The YouTube player is driven by calling the
 * YouTubePlayerBridge object registered on its WebView as the page's script would, and the
 * player's commands are read back as the javascript: URLs the WebView loads. run steps the main
 * looper one task at a time so each loaded URL is caught. Frames sent to the light are read as hex
 * from its VER2 characteristic. tearDown disconnects any connected light and clears the
 * process-wide managers.
 */
package com.prilenex.woodz.beatsync;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.request.Request;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayerBridge;
import com.prilenex.service.BeatSyncServiceManager;
import com.prilenex.service.BeatSyncServiceManager.ConnectionStatus;
import com.prilenex.service.FakeBeatlight;
import com.prilenex.service.beatlight.manager.BeatlightControlManager;
import com.prilenex.service.beatlight.manager.BeatlightScannerManager;
import com.prilenex.woodz.MainApplication;
import com.prilenex.woodz.R;
import com.prilenex.woodz.beatlight.DeviceConnectionDialog;
import com.prilenex.woodz.classmodels.SyncPlayInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The player's four jobs, run as Android runs the activity, with the YouTube player driven through its JavaScript bridge. */
@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
    /**
     * Two 20-byte frames written as hex, matched against frames().
     */
    static final String START = "F100000000000000000000000000000000000000", PLAY = "0100000000000000000000000000000000000000";
    final Context app = RuntimeEnvironment.getApplication();
    /**
     * Advertises the service UUID.
     */
    final FakeBeatlight light = new FakeBeatlight("WOODZ", "AA:BB:CC:DD:EE:01", true);
    BeatSyncServiceManager service;
    ActivityController<BeatsyncVodLivePlayerActivity> controller;
    BeatsyncVodLivePlayerActivity activity;
    WebView web;
    YouTubePlayerBridge bridge;

    @Before
    public void setUp() {
        // Sync requests go to the same local host and port as the image URLs below.
        System.setProperty("beatsync.sync.url", "http://127.0.0.1:9/");
        service = MainApplication.beatSyncServiceManager;
        // The selected device is the light, so the activity connects to that address.
        MainApplication.appData.selectedDevice.setAddress(light.device.getAddress());
        SyncPlayInfo info = MainApplication.appData.syncPlayInfo;
        info.videoId = "vid42";
        info.syncId = "sync7";
        info.coverImageUrl = "http://127.0.0.1:9/cover.png";
        // Title, artist and description carry HTML entities; the first test shows these three
        // decoded and the album name left as it is.
        info.trackTitle = "Tom &amp; Jerry";
        info.artistName = "Beyonc&eacute;";
        info.albumName = "R&amp;B";
        info.genre = "Pop";
        info.duration = "03:21";
        info.releaseDate = "2024-01-02";
        info.description = "&lt;live&gt;";
        // With the device image preference empty, no Glide request is made for the device image.
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("SHARED_KEY_MASTER_ARTIST_IMAGE_HORIZONTAL", "http://127.0.0.1:9/artist.png")
                .putString("SHARED_KEY_MASTER_DEVICE_IMAGE", "").commit();
        FakeBeatlight.radios(true, true, true);
        // Drains startup work; web is still null, so no URLs are collected.
        run();
    }

    @After
    public void tearDown() {
        // The listener is cleared first, so the disconnect below reports to no activity.
        service.listener = null;
        service.stopSync();
        // Disconnects only a light that is still ready and blocks until it is not.
        if (service.deviceReady) {
            DeviceConnectionDialog.disconnectDevice();
            FakeBeatlight.await(() -> !service.deviceReady);
        }
        System.clearProperty("beatsync.sync.url");
        BeatlightControlManager.instance = null;
        BeatlightScannerManager.instance = null;
    }

    /** Opens the player; the network comes up and the page's IFrame API reports ready. */
    void start() {
        controller = Robolectric.buildActivity(BeatsyncVodLivePlayerActivity.class).setup();
        activity = controller.get();
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // Each network callback the activity registered is told the active network is available.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onAvailable(cm.getActiveNetwork());
        }
        run();
        web = find(activity.youTubePlayerView);
        // The interface registered under this name; its send methods deliver player events to the
        // activity.
        bridge = (YouTubePlayerBridge) shadowOf(web).getJavascriptInterface("YouTubePlayerBridge");
        bridge.sendYouTubeIFrameAPIReady();
        // The IFrame API ready event comes first, then the player's ready event, the order a page
        // reports them in.
        bridge.sendReady();
    }

    /** Scans for the light and connects to it through the service, as the device dialog does. */
    void connect() {
        service.startScanByAddress(light.device.getAddress());
        light.advertise();
        // 200 ms of looper time delivers the scan result before the connect starts.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
        // pendingStatus is set before handleStatus, in the order the dialog uses, and the call
        // blocks until the device is ready.
        service.pendingStatus = ConnectionStatus.DEVICE_CONNECT_START;
        service.handleStatus(ConnectionStatus.DEVICE_CONNECT_START);
        FakeBeatlight.await(() -> service.deviceReady);
    }

    /** Runs the main looper's tasks one by one and returns each URL the player's WebView loaded. */
    List<String> run() {
        List<String> urls = new ArrayList<>();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // The last loaded URL is compared before and after each task, so every new URL is recorded
        // even if a later task replaces it; a URL loaded twice in a row counts once.
        while (!looper.isIdle()) {
            String before = web == null ? null : shadowOf(web).getLastLoadedUrl();
            looper.runOneTask();
            String after = web == null ? null : shadowOf(web).getLastLoadedUrl();
            if (after != null && !after.equals(before)) urls.add(after);
        }
        return urls;
    }

    static WebView find(View view) {
        // A depth-first search that returns the first WebView found.
        if (view instanceof WebView) return (WebView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = find(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    static Object glideModel(ImageView view) throws Exception {
        // Glide keeps its Request as a tag on the view; its private model field holds what was
        // loaded, and the result is null when no request was made.
        Request request = (Request) view.getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag);
        if (request == null) return null;
        Field model = request.getClass().getDeclaredField("model");
        model.setAccessible(true);
        return model.get(request);
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    List<String> frames() {
        List<String> frames = new ArrayList<>();
        // Each frame written to VER2, as uppercase hex.
        for (byte[] frame : light.written(FakeBeatlight.VER2)) {
            StringBuilder hex = new StringBuilder();
            for (byte b : frame) hex.append(String.format("%02X", b));
            frames.add(hex.toString());
        }
        return frames;
    }

    @Test
    public void opensTrackPlayerAndSync() throws Exception {
        // Connecting first means the activity opens with the light already ready.
        connect();
        start();
        List<String> urls = run();
        assertEquals("Tom & Jerry", text(R.id.text_view_title));
        assertEquals("Beyoncé", text(R.id.text_view_artist_name));
        assertEquals("<live>", text(R.id.text_view_description));
        assertEquals("R&amp;B", text(R.id.text_view_album_name));
        assertEquals("Pop", text(R.id.text_view_genre));
        assertEquals("03:21", text(R.id.text_view_duration));
        assertEquals("2024-01-02", text(R.id.text_view_release_date));
        assertEquals("http://127.0.0.1:9/cover.png", glideModel(activity.albumImage));
        assertEquals("http://127.0.0.1:9/artist.png", glideModel(activity.artistImage));
        assertNull(glideModel(activity.deviceImage));
        // The video loads from 0.0 seconds.
        assertTrue(urls.toString(), urls.contains("javascript:loadVideo('vid42',0.0)"));
        FakeBeatlight.await(() -> frames().size() >= 2);
        // Once the video plays, the light receives START and then PLAY.
        assertEquals(Arrays.asList(START, PLAY), frames());
        // The sync key comes from SyncPlayInfo.syncId.
        assertEquals("sync7", service.syncKey);
        assertTrue(service.syncRunning);
        controller.pause().stop().destroy();
        assertFalse(service.syncRunning);
        FakeBeatlight.await(() -> frames().size() >= 4);
        // Destroying the activity stops sync, and two more frames follow, the last of them this
        // one.
        assertEquals(Arrays.asList(START, PLAY, PLAY, "1300000000000000000000000000000000000000"), frames());
    }

    /**
     * Sends an optional current time in seconds and then a state, drains the looper and checks the
     * playing flag, the position in ms and the manager's lastPosition, with the state name as the
     * message of each check.
     */
    List<String> state(String time, String state, boolean playing, long ms, long seeked) {
        if (time != null) bridge.sendVideoCurrentTime(time);
        bridge.sendStateChange(state);
        List<String> urls = run();
        assertEquals(state, playing, service.playing);
        assertEquals(state, ms, service.playbackPosition);
        assertEquals(state, seeked, service.syncDataManager.lastPosition);
        return urls;
    }

    @Test
    public void reportsPlayerStatesToSync() {
        start();
        run();
        bridge.sendVideoCurrentTime("12.25");
        run();
        assertTrue(service.playing);
        // "12.25" seconds becomes 12250 ms, and the player already counts as playing.
        assertEquals(12250, service.playbackPosition);
        // PAUSED sets lastPosition to the reported position, here 1500.
        state("1.5", "PAUSED", false, 1500, 1500);
        state("2.5", "BUFFERING", false, 2500, 2500);
        // UNSTARTED updates the position but leaves lastPosition at 2500.
        state("3.5", "UNSTARTED", false, 3500, 2500);
        // With no new time, PLAYING keeps 3500 and only sets playing.
        state(null, "PLAYING", true, 3500, 2500);
        // CUED moves lastPosition to 5500 and leaves playing as it was.
        state("5.5", "CUED", true, 5500, 5500);
        // ENDED stops playing, records 6500 and makes the player load pauseVideo().
        assertTrue(state("6.5", "ENDED", false, 6500, 6500).contains("javascript:pauseVideo()"));
    }

    void assertIcon(boolean colour, String address) {
        // In colour the icon has no colour filter and alpha 255; greyed out it has a filter and
        // alpha 128.
        assertEquals(colour, activity.deviceImage.getColorFilter() == null);
        assertEquals(colour ? 255 : 128, activity.deviceImage.getImageAlpha());
        assertEquals(address, MainApplication.appData.connectedDeviceAddress);
    }

    /** Sets the radios and taps the device icon: the prompt and toast come, and no dialog. */
    void tapWith(boolean bluetooth, boolean location, String prompt, int toast) {
        // The arguments are network, Bluetooth and location.
        FakeBeatlight.radios(true, bluetooth, location);
        run();
        ShadowToast.reset();
        // Clears earlier started intents, so only this tap's prompt is read.
        shadowOf(activity).clearNextStartedActivities();
        activity.deviceImage.performClick();
        assertEquals(prompt, shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(ShadowToast.showedToast(app.getString(toast)));
        assertNull(ShadowDialog.getLatestDialog());
    }

    void assertToast(int text) {
        run();
        assertEquals(app.getString(text), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
    }

    @Test
    public void showsDeviceStateAndMessages() {
        // The connect permission and the LE feature are set here, so later taps depend only on the
        // radios.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        start();
        run();
        assertIcon(false, null);
        tapWith(false, true, BluetoothAdapter.ACTION_REQUEST_ENABLE, R.string.error_bluetooth_required);
        tapWith(true, false, Settings.ACTION_LOCATION_SOURCE_SETTINGS, R.string.error_gps_required);
        FakeBeatlight.radios(false, true, true);
        // With the network down the toast is the websocket connection error; each radio turned off
        // on its own gives its own toast.
        assertToast(R.string.error_websocket_connection_error);
        FakeBeatlight.radios(true, false, true);
        assertToast(R.string.error_bluetooth_required);
        FakeBeatlight.radios(true, true, false);
        assertToast(R.string.error_gps_required);
        FakeBeatlight.radios(true, true, true);
        run();

        connect();
        assertToast(R.string.status_connected);
        assertIcon(true, light.device.getAddress());
        // Losing the light shows a disconnected toast at once; a connector dialog follows later,
        // with the toast again, the video paused and the icon greyed with no connected address.
        service.onDeviceLost();
        assertEquals(app.getString(R.string.status_connector_disconnected), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        FakeBeatlight.await(() -> ShadowDialog.getLatestDialog() != null);
        assertToast(R.string.status_connector_disconnected);
        assertEquals("javascript:pauseVideo()", shadowOf(web).getLastLoadedUrl());
        assertIcon(false, null);
        DeviceConnectionDialog dialog = (DeviceConnectionDialog) ShadowDialog.getLatestDialog();
        assertEquals("DM_STATUS_CONNECTOR", dialog.status);
        // The dialog reconnects the same address in connector mode.
        assertEquals(light.device.getAddress(), dialog.currentDevice.getAddress());

        light.advertise();
        // Once the light advertises, the dialog reconnects, closes and returns the service
        // listener to the activity.
        FakeBeatlight.await(() -> !dialog.isShowing());
        assertIcon(true, light.device.getAddress());
        assertSame(activity, service.listener);

        service.onDeviceLost(); // a cancelled dialog hands the service events back too
        FakeBeatlight.await(() -> ShadowDialog.getLatestDialog() != dialog);
        ((DeviceConnectionDialog) ShadowDialog.getLatestDialog()).buttonLeft.performClick();
        assertSame(activity, service.listener);
    }

    @Test
    public void asksOnceOnResumeAndWithoutTheConnectGrantBeforeAndroid12() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        FakeBeatlight.radios(true, true, false);
        run();
        start();
        // With location off, starting the player opens the location settings.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        controller.pause().resume(); // back from the settings with location still off
        // The resume does not ask a second time.
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Before Android 12 the tap reaches the Bluetooth prompt without the connect permission;
        // the finally block sets SDK_INT to VANILLA_ICE_CREAM even if the check fails.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.R);
        try {
            tapWith(false, true, BluetoothAdapter.ACTION_REQUEST_ENABLE, R.string.error_bluetooth_required);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM);
        }
    }

    static MotionEvent touch(int action, long time, float y) {
        // An event at x = 100 and the given y, with down time 0 and no meta state.
        return MotionEvent.obtain(0, time, action, 100, y, 0);
    }

    /**
     * A downward drag from y 50 to 350 in 30 ms, through two moves.
     */
    void swipeDown(View view) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, t, 50));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, t + 10, 150));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, t + 20, 250));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, t + 30, 350));
    }

    @Test
    public void switchesScreenModes() {
        start();
        run();
        View custom = new View(activity);
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        // Showing a custom view moves it into fullscreenContainer, hides the other layouts and
        // locks to sensor landscape; hiding it undoes all of this.
        chrome.onShowCustomView(custom, () -> { });
        assertSame(activity.fullscreenContainer, custom.getParent());
        assertEquals(View.VISIBLE, activity.fullscreenContainer.getVisibility());
        assertEquals(View.GONE, activity.fullscreenHiddenTopLayout.getVisibility());
        assertEquals(View.GONE, activity.fullscreenHiddenBottomLayout.getVisibility());
        assertEquals(View.GONE, activity.controlsLayout.getVisibility());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        chrome.onHideCustomView();
        assertEquals(0, activity.fullscreenContainer.getChildCount());
        assertEquals(View.GONE, activity.fullscreenContainer.getVisibility());
        assertEquals(View.VISIBLE, activity.fullscreenHiddenTopLayout.getVisibility());
        assertEquals(View.VISIBLE, activity.fullscreenHiddenBottomLayout.getVisibility());
        assertEquals(View.VISIBLE, activity.controlsLayout.getVisibility());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, activity.getRequestedOrientation());

        Configuration config = new Configuration(activity.getResources().getConfiguration());
        config.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // Landscape hides the controls and portrait shows them again.
        controller.configurationChange(config);
        assertEquals(View.GONE, activity.controlsLayout.getVisibility());
        config.orientation = Configuration.ORIENTATION_PORTRAIT;
        controller.configurationChange(config);
        assertEquals(View.VISIBLE, activity.controlsLayout.getVisibility());

        controller.pause();
        // Paused and without the picture-in-picture feature, the swipe does nothing; resumed with
        // the feature declared, the same swipe enters picture-in-picture.
        swipeDown(activity.controlsLayout);
        assertFalse(activity.isInPictureInPictureMode());
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
        controller.resume();
        swipeDown(activity.controlsLayout);
        assertTrue(activity.isInPictureInPictureMode());
        // A second player built and paused while the first is in picture-in-picture reports that
        // mode too.
        BeatsyncVodLivePlayerActivity second = Robolectric.buildActivity(BeatsyncVodLivePlayerActivity.class).setup().pause().get();
        assertTrue(second.isInPictureInPictureMode());
    }
}
