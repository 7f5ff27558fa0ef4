/*
 * Drives the channel work only through broadcasts, with no direct calls to the workers.
 * Initialising programs fills both rows, and disabling a row's browsable flag takes that program
 * out. Screen-on refreshes both rows from the server's current lists. Throughout, the test checks
 * what the TV provider holds, and for Watch Next also what the server holds.
 */
package com.apple.atve.generic;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.tv.TvContract;
import android.media.tv.TvContract.PreviewPrograms;
import android.media.tv.TvContract.WatchNextPrograms;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Job 18: scheduling and TV broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class ChannelNotificationReceiverTest extends ChannelTestBase {
    /**
     * Preview rows carry the server's item id with this prefix as their content id, while Watch
     * Next rows keep the bare id.
     */
    private static final String PREFIX = "SOURCE_HOME_SCREEN_CHANNEL_";

    private void broadcast(Intent intent) {
        // A sent broadcast is only queued on the main looper. Idling runs the receivers, and the
        // work they queue, before the next assertion.
        context.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Set<String> watchNext() {
        // A set, because Watch Next row order is not checked.
        return new HashSet<>(column(WatchNextPrograms.CONTENT_URI, WatchNextPrograms.COLUMN_CONTENT_ID));
    }

    @Test
    public void tvBroadcastsAndScreenOnRunTheWorkers() {
        broadcast(new Intent(TvContract.ACTION_INITIALIZE_PROGRAMS));
        // Preview rows follow the server's order.
        assertEquals(List.of(PREFIX + "hs.movie.harbour", PREFIX + "hs.show.northline", PREFIX + "hs.episode.northline.1.1"),
                column(PreviewPrograms.CONTENT_URI, PreviewPrograms.COLUMN_CONTENT_ID));
        assertEquals(Set.of("wn.movie.lanterns", "wn.episode.northline.1.2", "wn.movie.quiet-field"), watchNext());

        // The user hides one program of each row.
        broadcast(new Intent(TvContract.ACTION_PREVIEW_PROGRAM_BROWSABLE_DISABLED).putExtra(TvContract.EXTRA_PREVIEW_PROGRAM_ID,
                rowId(PreviewPrograms.CONTENT_URI, PREFIX + "hs.movie.harbour")));
        broadcast(new Intent(TvContract.ACTION_WATCH_NEXT_PROGRAM_BROWSABLE_DISABLED).putExtra(TvContract.EXTRA_WATCH_NEXT_PROGRAM_ID,
                rowId(WatchNextPrograms.CONTENT_URI, "wn.movie.lanterns")));
        assertEquals(List.of(PREFIX + "hs.show.northline", PREFIX + "hs.episode.northline.1.1"),
                column(PreviewPrograms.CONTENT_URI, PreviewPrograms.COLUMN_CONTENT_ID));
        // Hiding a Watch Next program also takes it off the server's watchnext list.
        assertEquals(List.of("wn.episode.northline.1.2", "wn.movie.quiet-field"), server.itemIds("watchnext"));
        assertEquals(Set.of("wn.episode.northline.1.2", "wn.movie.quiet-field"), watchNext());

        // The screen coming on refreshes both rows; the hidden program stays out.
        server.removeItem("homescreen", "hs.show.northline");
        server.removeItem("watchnext", "wn.movie.quiet-field");
        // Northline was removed on the server, and harbour stays hidden, so only the episode is
        // left. Quiet-field went from the server, so Watch Next keeps only the episode.
        broadcast(new Intent(Intent.ACTION_SCREEN_ON));
        assertEquals(List.of(PREFIX + "hs.episode.northline.1.1"), column(PreviewPrograms.CONTENT_URI, PreviewPrograms.COLUMN_CONTENT_ID));
        assertEquals(Set.of("wn.episode.northline.1.2"), watchNext());
    }
}
