package com.prilenex.woodz;

import android.app.Application;

import com.prilenex.service.BeatSyncServiceManager;
import com.prilenex.woodz.classmodels.DataManagement;

/**
 * The app's start: it makes the one DataManagement and the BeatSyncServiceManager that the screens
 * read from here.
 */
public class MainApplication extends Application {
    public static BeatSyncServiceManager beatSyncServiceManager;
    public static DataManagement dataManagement;
    /** The same object as dataManagement. */
    public static DataManagement appData;

    @Override
    public void onCreate() {
        super.onCreate();
        dataManagement = new DataManagement();
        dataManagement.loadSettings(this);
        appData = dataManagement;
        beatSyncServiceManager = new BeatSyncServiceManager(this);
    }
}
