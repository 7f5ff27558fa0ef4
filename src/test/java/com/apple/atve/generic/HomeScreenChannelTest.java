/*
 * Runs the home-screen worker three times through one-time requests, which the test WorkManager
 * runs at once. The first run builds one channel with the server's programs and schedules periodic
 * work. The second runs after the user hid a program and the server added one. The third runs
 * after the static store is replaced, so the worker must rely on homescreen.json. The test checks
 * that hidden programs stay out across that restart and that no second channel appears.
 */
package com.apple.atve.generic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.tv.TvContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

/** Job 16: home-screen channel. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenChannelTest extends ChannelTestBase {
    /**
     * Preview content ids are the server's item ids with this prefix.
     */
    private static final String PREFIX = "SOURCE_HOME_SCREEN_CHANNEL_";

    @Test
    public void refreshFillsOneChannelKeepsHiddenProgramsOutAndReschedulesByMaxAge() throws Exception {
        LunaChannelNotificationReceiver.setupHomeScreenOneTimeRequest(context);

        assertEquals(List.of("Top Picks"), column(TvContract.Channels.CONTENT_URI, TvContract.Channels.COLUMN_DISPLAY_NAME));
        assertEquals(List.of(PREFIX + "hs.movie.harbour", PREFIX + "hs.show.northline", PREFIX + "hs.episode.northline.1.1"),
                column(TvContract.PreviewPrograms.CONTENT_URI, TvContract.PreviewPrograms.COLUMN_CONTENT_ID));
        // The repeat interval of the scheduled periodic work, read back in seconds.
        assertEquals(3600, periodicIntervalSeconds("HomeScreenChannelPeriodicWork"));

        // The user hides a program (the system makes its row non-browsable); the server adds one.
        long hidden = rowId(TvContract.PreviewPrograms.CONTENT_URI, PREFIX + "hs.movie.harbour");
        // A browsable value of 0 is how the system marks a program the user removed from the
        // channel.
        setColumn(TvContract.buildPreviewProgramUri(hidden), TvContract.PreviewPrograms.COLUMN_BROWSABLE, 0);
        server.putItem("homescreen", "{\"id\":\"hs.movie.cedar\",\"title\":\"Cedar\",\"type\":\"Movie\","
                + "\"url\":\"https://tv.example.com/movie/hs.movie.cedar\",\"images\":{\"shelfImage\":{\"url\":\"https://img.example.com/c.jpg\"}}}");
        LunaChannelNotificationReceiver.setupHomeScreenOneTimeRequest(context);

        // A new process starts from homescreen.json alone.
        assertTrue(new File(context.getFilesDir(), "homescreen.json").isFile());
        // With the static store replaced, only the file on disk can tell the worker what it
        // published before.
        newHomeScreenStore();
        LunaChannelNotificationReceiver.setupHomeScreenOneTimeRequest(context);

        // Still one channel: the restarted worker reuses its channel rather than adding another.
        assertEquals(1, column(TvContract.Channels.CONTENT_URI, TvContract.Channels._ID).size());
        // Harbour stays out after the restart, and the new cedar is appended after the existing
        // programs.
        assertEquals(List.of(PREFIX + "hs.show.northline", PREFIX + "hs.episode.northline.1.1", PREFIX + "hs.movie.cedar"),
                column(TvContract.PreviewPrograms.CONTENT_URI, TvContract.PreviewPrograms.COLUMN_CONTENT_ID));
    }
}
