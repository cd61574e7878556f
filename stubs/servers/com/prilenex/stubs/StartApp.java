/*
 * Starts the app under Robolectric, its host here, as Android starts it: MainApplication, then the
 * launcher activity, with the track that the list screen would set (stubs/data/track.json). The
 * stand-in sync server and app backend run on this machine and the app's settings point at them;
 * Robolectric's Bluetooth adapter, network and location are on. It prints what the screen shows and
 * what the sync player loaded, then closes the app.
 *
 * Run: mvn -B test -Dtest=StartApp
 */
package com.prilenex.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;


import com.google.gson.Gson;
import com.prilenex.service.BeatSyncServiceManager;
import com.prilenex.woodz.MainApplication;
import com.prilenex.woodz.R;
import com.prilenex.woodz.beatsync.BeatsyncVodLivePlayerActivity;
import com.prilenex.woodz.classmodels.SyncPlayInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        SyncServer syncServer = new SyncServer(0);
        syncServer.loadFolder(new File("stubs/data/sync").toPath());
        syncServer.start();
        AppBackendServer backend = new AppBackendServer(0);
        backend.start();
        System.setProperty("beatsync.sync.url", syncServer.baseUrl());
        System.setProperty("woodz.api.url", backend.baseUrl());
        System.out.println("sync server: " + syncServer.baseUrl() + ", app backend: " + backend.baseUrl());

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Settings.Secure.putInt(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);

        MainApplication.appData.syncPlayInfo = new Gson().fromJson(
                new String(Files.readAllBytes(new File("stubs/data/track.json").toPath()), StandardCharsets.UTF_8),
                SyncPlayInfo.class);

        ActivityController<BeatsyncVodLivePlayerActivity> controller =
                Robolectric.buildActivity(BeatsyncVodLivePlayerActivity.class).setup();
        BeatsyncVodLivePlayerActivity activity = controller.get();
        BeatSyncServiceManager service = MainApplication.beatSyncServiceManager;
        for (int i = 0; i < 100 && !service.syncDataManager.loaded; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }

        System.out.println("screen: " + activity.getClass().getSimpleName());
        System.out.println("  title:  " + ((TextView) activity.findViewById(R.id.text_view_title)).getText());
        System.out.println("  artist: " + ((TextView) activity.findViewById(R.id.text_view_artist_name)).getText());
        System.out.println("  album:  " + ((TextView) activity.findViewById(R.id.text_view_album_name)).getText());
        System.out.println("sync: " + service.syncInfo.getSyncType() + " " + service.syncInfo.getSyncPath()
                + ", " + service.syncDataManager.count + " entries loaded");
        System.out.println("device: " + (service.deviceReady ? "ready" : "not connected") + ", status " + service.connectionStatus);

        controller.pause().stop().destroy();
        syncServer.stop();
        backend.stop();
    }
}
