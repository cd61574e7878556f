package com.prilenex.woodz;

import static org.junit.Assert.assertNotNull;

import com.prilenex.woodz.beatsync.BeatsyncVodLivePlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void starts() {
        assertNotNull(MainApplication.beatSyncServiceManager);
        BeatsyncVodLivePlayerActivity activity = Robolectric.buildActivity(BeatsyncVodLivePlayerActivity.class).setup().get();
        assertNotNull(activity);
    }
}
