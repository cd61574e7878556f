/*
 * Checks that app start leaves MainApplication's static fields set, appData and dataManagement one
 * object, and that the player activity builds with its YouTube view.
 */
package com.prilenex.woodz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import com.prilenex.woodz.beatsync.BeatsyncVodLivePlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    /** MainApplication makes the one DataManagement, with its shipped settings, and the service. */
    @Test
    public void startsTheApplicationAndTheLauncher() {
        assertNotNull(MainApplication.beatSyncServiceManager);
        assertSame(MainApplication.dataManagement, MainApplication.appData);
        // The WOODZ entry's services are just ["WOODZ"].
        assertEquals(Collections.singletonList("WOODZ"), MainApplication.dataManagement.serviceTable.getServices("WOODZ"));

        // setup() runs the activity through create, start and resume, so the layout is inflated by
        // the time the view is looked up.
        BeatsyncVodLivePlayerActivity activity = Robolectric.buildActivity(BeatsyncVodLivePlayerActivity.class).setup().get();
        assertNotNull(activity.findViewById(R.id.youtube_player_view));
    }
}
