package com.prilenex.woodz.beatsync;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.LocationManager;
import android.net.ConnectivityManager;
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

import org.robolectric.RuntimeEnvironment;

import com.bumptech.glide.request.Request;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayerBridge;
import com.prilenex.service.BeatSyncServiceManager;
import com.prilenex.service.BeatSyncServiceManager.ConnectionStatus;
import com.prilenex.service.BeatSyncServiceManager.ErrorStatus;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
    final Context app = RuntimeEnvironment.getApplication();
    BeatSyncServiceManager service;
    ActivityController<BeatsyncVodLivePlayerActivity> controller;
    BeatsyncVodLivePlayerActivity activity;
    WebView web;
    YouTubePlayerBridge bridge;

    @Before
    public void setUp() {
        System.setProperty("beatsync.sync.url", "http://127.0.0.1:9/");
        service = MainApplication.beatSyncServiceManager;
        SyncPlayInfo info = MainApplication.appData.syncPlayInfo;
        info.videoId = "vid42";
        info.syncId = "sync7";
        info.coverImageUrl = "http://127.0.0.1:9/cover.png";
        info.trackTitle = "Tom &amp; Jerry";
        info.artistName = "Beyonc&eacute;";
        info.albumName = "R&amp;B";
        info.genre = "Pop";
        info.duration = "03:21";
        info.releaseDate = "2024-01-02";
        info.description = "&lt;live&gt;";
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("SHARED_KEY_MASTER_ARTIST_IMAGE_HORIZONTAL", "http://127.0.0.1:9/artist.png")
                .putString("SHARED_KEY_MASTER_DEVICE_IMAGE", "").commit();
    }

    @After
    public void tearDown() {
        service.stopSync();
        System.clearProperty("beatsync.sync.url");
    }

    void start() {
        controller = Robolectric.buildActivity(BeatsyncVodLivePlayerActivity.class).setup();
        activity = controller.get();
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onAvailable(cm.getActiveNetwork());
        }
        ShadowLooper.idleMainLooper();
        web = find(activity.youTubePlayerView);
        bridge = (YouTubePlayerBridge) shadowOf(web).getJavascriptInterface("YouTubePlayerBridge");
        bridge.sendYouTubeIFrameAPIReady();
        bridge.sendReady();
    }

    /** Runs the main looper's tasks one by one and returns each URL the player's WebView loaded. */
    List<String> run() {
        List<String> urls = new ArrayList<>();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        while (!looper.isIdle()) {
            String before = shadowOf(web).getLastLoadedUrl();
            looper.runOneTask();
            String after = shadowOf(web).getLastLoadedUrl();
            if (after != null && !after.equals(before)) urls.add(after);
        }
        return urls;
    }

    static WebView find(View view) {
        if (view instanceof WebView) return (WebView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    static Object glideModel(ImageView view) throws Exception {
        Request request = (Request) view.getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag);
        if (request == null) return null;
        Field model = request.getClass().getDeclaredField("model");
        model.setAccessible(true);
        return model.get(request);
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void opensTrackPlayerAndSync() throws Exception {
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
        assertTrue(urls.toString(), urls.contains("javascript:loadVideo('vid42',0.0)"));
        assertEquals("sync7", service.syncKey);
        assertTrue(service.syncRunning);
        controller.pause().stop().destroy();
        assertFalse(service.syncRunning);
        assertNull(service.syncThread);
    }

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
        assertEquals(12250, service.playbackPosition);
        state("1.5", "PAUSED", false, 1500, 1500);
        state("2.5", "BUFFERING", false, 2500, 2500);
        state("3.5", "UNSTARTED", false, 3500, 2500);
        state(null, "PLAYING", true, 3500, 2500);
        state("5.5", "CUED", true, 5500, 5500);
        assertTrue(state("6.5", "ENDED", false, 6500, 6500).contains("javascript:pauseVideo()"));
    }

    @Test
    public void showsDeviceStateAndMessages() {
        start();
        run();
        assertNotNull(activity.deviceImage.getColorFilter());
        assertEquals(128, activity.deviceImage.getImageAlpha());
        LocationManager location = app.getSystemService(LocationManager.class);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(location).setLocationEnabled(false);
        activity.deviceImage.performClick();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(ShadowToast.showedToast(app.getString(R.string.error_gps_required)));
        assertNull(ShadowDialog.getLatestDialog());

        shadowOf(location).setLocationEnabled(true);
        service.notifyError(ErrorStatus.ERROR_NETWORK_NOT_CONNECTED);
        assertEquals(app.getString(R.string.error_websocket_connection_error), ShadowToast.getTextOfLatestToast());
        service.notifyError(ErrorStatus.ERROR_BLUETOOTH_DISABLE);
        assertEquals(app.getString(R.string.error_bluetooth_required), ShadowToast.getTextOfLatestToast());
        service.notifyError(ErrorStatus.ERROR_GPS_DISABLE);
        assertEquals(app.getString(R.string.error_gps_required), ShadowToast.getTextOfLatestToast());
        service.handleStatus(ConnectionStatus.DEVICE_LOST);
        assertEquals(app.getString(R.string.status_connector_disconnected), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        service.handleStatus(ConnectionStatus.DEVICE_DISCONNECTED);
        assertEquals(app.getString(R.string.status_connector_disconnected), ShadowToast.getTextOfLatestToast());
        assertTrue(run().contains("javascript:pauseVideo()"));
        DeviceConnectionDialog dialog = (DeviceConnectionDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("DM_STATUS_CONNECTOR", dialog.status);
    }

    static MotionEvent touch(int action, long time, float y) {
        return MotionEvent.obtain(0, time, action, 100, y, 0);
    }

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
        controller.configurationChange(config);
        assertEquals(View.GONE, activity.controlsLayout.getVisibility());
        config.orientation = Configuration.ORIENTATION_PORTRAIT;
        controller.configurationChange(config);
        assertEquals(View.VISIBLE, activity.controlsLayout.getVisibility());

        controller.pause();
        swipeDown(activity.controlsLayout);
        assertFalse(activity.isInPictureInPictureMode());
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
        controller.resume();
        swipeDown(activity.controlsLayout);
        assertTrue(activity.isInPictureInPictureMode());
        BeatsyncVodLivePlayerActivity second = Robolectric.buildActivity(BeatsyncVodLivePlayerActivity.class).setup().pause().get();
        assertTrue(second.isInPictureInPictureMode());
    }
}
