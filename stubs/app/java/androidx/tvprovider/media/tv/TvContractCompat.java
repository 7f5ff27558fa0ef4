/*
 * Replacement for androidx.tvprovider (not served by the registries here): the few TvContractCompat
 * members the channel workers and data processors call, each one passed on to
 * android.media.tv.TvContract.
 */
package androidx.tvprovider.media.tv;

import android.content.Context;
import android.media.tv.TvContract;
import android.net.Uri;

public final class TvContractCompat {

    private TvContractCompat() {
    }

    public static Uri buildChannelUri(long channelId) {
        return TvContract.buildChannelUri(channelId);
    }

    public static Uri buildPreviewProgramUri(long previewProgramId) {
        return TvContract.buildPreviewProgramUri(previewProgramId);
    }

    public static Uri buildPreviewProgramsUriForChannel(long channelId) {
        return TvContract.buildPreviewProgramsUriForChannel(channelId);
    }

    public static Uri buildWatchNextProgramUri(long watchNextProgramId) {
        return TvContract.buildWatchNextProgramUri(watchNextProgramId);
    }

    public static void requestChannelBrowsable(Context context, long channelId) {
        // This stub calls the platform method on every version, unlike androidx, which does
        // nothing below API 26.
        TvContract.requestChannelBrowsable(context, channelId);
    }

    public static final class Channels {
        public static final Uri CONTENT_URI = TvContract.Channels.CONTENT_URI;
        public static final String TYPE_PREVIEW = TvContract.Channels.TYPE_PREVIEW;
    }

    public interface PreviewProgramColumns {
        int ASPECT_RATIO_16_9 = TvContract.PreviewPrograms.ASPECT_RATIO_16_9;
    }

    public static final class PreviewPrograms {
        public static final Uri CONTENT_URI = TvContract.PreviewPrograms.CONTENT_URI;
        public static final int TYPE_MOVIE = TvContract.PreviewPrograms.TYPE_MOVIE;
        public static final int TYPE_TV_SERIES = TvContract.PreviewPrograms.TYPE_TV_SERIES;
        public static final int TYPE_TV_SEASON = TvContract.PreviewPrograms.TYPE_TV_SEASON;
        public static final int TYPE_TV_EPISODE = TvContract.PreviewPrograms.TYPE_TV_EPISODE;
        public static final int TYPE_CLIP = TvContract.PreviewPrograms.TYPE_CLIP;
        public static final int TYPE_EVENT = TvContract.PreviewPrograms.TYPE_EVENT;
    }

    public static final class WatchNextPrograms {
        public static final Uri CONTENT_URI = TvContract.WatchNextPrograms.CONTENT_URI;
        public static final String _ID = TvContract.WatchNextPrograms._ID;
        public static final String COLUMN_CONTENT_ID = TvContract.WatchNextPrograms.COLUMN_CONTENT_ID;
        public static final String COLUMN_INTENT_URI = TvContract.WatchNextPrograms.COLUMN_INTENT_URI;
        public static final int WATCH_NEXT_TYPE_CONTINUE = TvContract.WatchNextPrograms.WATCH_NEXT_TYPE_CONTINUE;
        public static final int WATCH_NEXT_TYPE_NEXT = TvContract.WatchNextPrograms.WATCH_NEXT_TYPE_NEXT;
        public static final int WATCH_NEXT_TYPE_NEW = TvContract.WatchNextPrograms.WATCH_NEXT_TYPE_NEW;
        public static final int WATCH_NEXT_TYPE_WATCHLIST = TvContract.WatchNextPrograms.WATCH_NEXT_TYPE_WATCHLIST;
    }
}
