/*
 * Runs the Watch Next sync through one-time requests against the content server and the TV
 * provider. It checks that a signed-in user's rows follow the server: items added, removed or
 * advanced there, and rows the user hid. A 304 answer leaves rows alone. A signed-out entry
 * removes the synced rows, and signing in again restores them. A row the launcher added from the
 * home-screen channel is never touched by the sync.
 */
package com.apple.atve.generic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.media.tv.TvContract;
import android.media.tv.TvContract.WatchNextPrograms;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Job 17: Watch Next. */
@RunWith(RobolectricTestRunner.class)
public class WatchNextChannelTest extends ChannelTestBase {
    /**
     * The content id of a row added from the home-screen channel, not by the sync.
     */
    private static final String FROM_HOME_SCREEN = "SOURCE_HOME_SCREEN_CHANNEL_hs.movie.harbour";
    private static final String LANTERNS = "wn.movie.lanterns";

    private Set<String> contentIds() {
        return new HashSet<>(column(WatchNextPrograms.CONTENT_URI, WatchNextPrograms.COLUMN_CONTENT_ID));
    }

    private long position(long rowId) {
        // The column helper returns strings, so the stored millisecond position is parsed back.
        return Long.parseLong(column(TvContract.buildWatchNextProgramUri(rowId), WatchNextPrograms.COLUMN_LAST_PLAYBACK_POSITION_MILLIS).get(0));
    }

    @Test
    public void syncFollowsTheServerForASignedInUserAndClearsOnSignOut() throws Exception {
        // The user put a home-screen program into Watch Next from the launcher.
        ContentValues fromHomeScreen = new ContentValues();
        fromHomeScreen.put(WatchNextPrograms.COLUMN_CONTENT_ID, FROM_HOME_SCREEN);
        fromHomeScreen.put(WatchNextPrograms.COLUMN_INTENT_URI, "https://tv.example.com/movie/hs.movie.harbour");
        // Inserted straight into the provider before any sync runs.
        context.getContentResolver().insert(WatchNextPrograms.CONTENT_URI, fromHomeScreen);

        LunaChannelNotificationReceiver.setupWatchNextOneTimeRequest(context);
        assertEquals(Set.of(FROM_HOME_SCREEN, LANTERNS, "wn.episode.northline.1.2", "wn.movie.quiet-field"), contentIds());
        long lanterns = rowId(WatchNextPrograms.CONTENT_URI, LANTERNS);
        // Positions are stored in milliseconds: the server's 3000-second cursor below becomes
        // 3000_000.
        assertEquals(2400_000, position(lanterns));
        // The periodic Watch Next interval, in seconds.
        assertEquals(1800, periodicIntervalSeconds("WatchNextPeriodicWork"));

        // Watched further elsewhere, one item gone and one new on the server; the user hides one.
        server.putItem("watchnext", "{\"id\":\"" + LANTERNS + "\",\"context\":\"continue\",\"title\":\"Lanterns\",\"type\":\"Movie\","
                + "\"duration\":6300,\"url\":\"https://tv.example.com/movie/wn.movie.lanterns\","
                + "\"images\":{\"shelfImage\":{\"url\":\"https://img.example.com/l.jpg\"}},\"playable\":{\"playEvent\":{\"playCursorInSeconds\":3000}}}");
        server.removeItem("watchnext", "wn.movie.quiet-field");
        server.putItem("watchnext", "{\"id\":\"wn.movie.ember\",\"context\":\"watchlist\",\"title\":\"Ember\",\"type\":\"Movie\","
                + "\"url\":\"https://tv.example.com/movie/wn.movie.ember\",\"images\":{\"shelfImage\":{\"url\":\"https://img.example.com/e.jpg\"}}}");
        long hidden = rowId(WatchNextPrograms.CONTENT_URI, "wn.episode.northline.1.2");
        setColumn(TvContract.buildWatchNextProgramUri(hidden), WatchNextPrograms.COLUMN_BROWSABLE, 0);
        LunaChannelNotificationReceiver.setupWatchNextOneTimeRequest(context);

        // Quiet-field was removed on the server, the hidden episode is gone, ember is added, and
        // the home-screen row is kept.
        assertEquals(Set.of(FROM_HOME_SCREEN, LANTERNS, "wn.movie.ember"), contentIds());
        // Lanterns is updated in place: the same row id now holds the new position.
        assertEquals(3000_000, position(lanterns));
        // Hiding the episode also took it off the server's list.
        assertEquals(List.of(LANTERNS, "wn.movie.ember"), server.itemIds("watchnext"));

        // Unchanged on the server (304): the rows are left as they are.
        setColumn(TvContract.buildWatchNextProgramUri(lanterns), WatchNextPrograms.COLUMN_LAST_PLAYBACK_POSITION_MILLIS, 5);
        // The server's data has not changed since the last run.
        LunaChannelNotificationReceiver.setupWatchNextOneTimeRequest(context);
        // A position of 5 set by hand survives, so this run wrote nothing to the row.
        assertEquals(5, position(lanterns));

        writeUser("{\"signedIn\":false}");
        LunaChannelNotificationReceiver.setupWatchNextOneTimeRequest(context);
        // A signed-out entry removes every synced row, but the home-screen row stays.
        assertEquals(Set.of(FROM_HOME_SCREEN), contentIds());
    }

    @Test
    public void signingOutAndInAgainBringsTheRowsBack() {
        LunaChannelNotificationReceiver.setupWatchNextOneTimeRequest(context);
        writeUser("{\"signedIn\":false}");
        LunaChannelNotificationReceiver.setupWatchNextOneTimeRequest(context);
        // Signing out clears the synced rows.
        assertTrue(contentIds().isEmpty());

        writeUser(SIGNED_IN_USER);
        LunaChannelNotificationReceiver.setupWatchNextOneTimeRequest(context);

        // The signed-in run after a sign-out restores all three server items, though the server's
        // data is unchanged since the first run.
        assertEquals(Set.of(LANTERNS, "wn.episode.northline.1.2", "wn.movie.quiet-field"), contentIds());
    }
}
