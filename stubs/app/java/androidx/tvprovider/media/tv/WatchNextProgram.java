/*
 * Replacement for androidx.tvprovider (not served by the registries here): a Watch Next program row
 * as the Watch Next worker builds, reads and copies it, kept as
 * android.media.tv.TvContract.WatchNextPrograms content values.
 */
package androidx.tvprovider.media.tv;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.media.tv.TvContract.WatchNextPrograms;
import android.net.Uri;

public final class WatchNextProgram {

    /**
     * The columns this class reads and writes.
     */
    public static final String[] PROJECTION = {
            WatchNextPrograms._ID,
            WatchNextPrograms.COLUMN_BROWSABLE,
            WatchNextPrograms.COLUMN_CONTENT_ID,
            WatchNextPrograms.COLUMN_WATCH_NEXT_TYPE,
            WatchNextPrograms.COLUMN_DURATION_MILLIS,
            WatchNextPrograms.COLUMN_LAST_PLAYBACK_POSITION_MILLIS,
            WatchNextPrograms.COLUMN_TYPE,
            WatchNextPrograms.COLUMN_LAST_ENGAGEMENT_TIME_UTC_MILLIS,
            WatchNextPrograms.COLUMN_TITLE,
            WatchNextPrograms.COLUMN_EPISODE_TITLE,
            WatchNextPrograms.COLUMN_SEASON_DISPLAY_NUMBER,
            WatchNextPrograms.COLUMN_EPISODE_DISPLAY_NUMBER,
            WatchNextPrograms.COLUMN_POSTER_ART_ASPECT_RATIO,
            WatchNextPrograms.COLUMN_POSTER_ART_URI,
            WatchNextPrograms.COLUMN_INTENT_URI,
            WatchNextPrograms.COLUMN_LIVE
    };

    private final ContentValues mValues;

    private WatchNextProgram(ContentValues values) {
        mValues = values;
    }

    public static WatchNextProgram fromCursor(Cursor cursor) {
        ContentValues values = new ContentValues();
        DatabaseUtils.cursorRowToContentValues(cursor, values);
        return new WatchNextProgram(values);
    }

    public long getId() {
        // A row without an _id value makes getAsLong give null here, and unboxing it throws
        // NullPointerException, whereas the androidx class returns -1 for a missing id.
        return mValues.getAsLong(WatchNextPrograms._ID);
    }

    public String getContentId() {
        return mValues.getAsString(WatchNextPrograms.COLUMN_CONTENT_ID);
    }

    public Uri getIntentUri() {
        String intentUri = mValues.getAsString(WatchNextPrograms.COLUMN_INTENT_URI);
        return (intentUri == null) ? null : Uri.parse(intentUri);
    }

    /**
     * A row without the column counts as browsable, the provider's default.
     */
    public boolean isBrowsable() {
        return !Integer.valueOf(0).equals(mValues.getAsInteger(WatchNextPrograms.COLUMN_BROWSABLE));
    }

    /**
     * The row id is left out: the provider gives it, and an update names it in the URI.
     */
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues(mValues);
        values.remove(WatchNextPrograms._ID);
        return values;
    }

    @Override
    public String toString() {
        return "WatchNextProgram{" + mValues + "}";
    }

    public static final class Builder {
        private final ContentValues mValues;

        public Builder() {
            mValues = new ContentValues();
        }

        /**
         * Starts from a copy of the program's values, so the fields not set again keep them.
         */
        public Builder(WatchNextProgram other) {
            mValues = new ContentValues(other.mValues);
        }

        public Builder setContentId(String contentId) {
            mValues.put(WatchNextPrograms.COLUMN_CONTENT_ID, contentId);
            return this;
        }

        public Builder setWatchNextType(int watchNextType) {
            mValues.put(WatchNextPrograms.COLUMN_WATCH_NEXT_TYPE, watchNextType);
            return this;
        }

        public Builder setDurationMillis(int durationMillis) {
            mValues.put(WatchNextPrograms.COLUMN_DURATION_MILLIS, durationMillis);
            return this;
        }

        public Builder setLastPlaybackPositionMillis(int lastPlaybackPositionMillis) {
            mValues.put(WatchNextPrograms.COLUMN_LAST_PLAYBACK_POSITION_MILLIS, lastPlaybackPositionMillis);
            return this;
        }

        public Builder setType(int type) {
            mValues.put(WatchNextPrograms.COLUMN_TYPE, type);
            return this;
        }

        public Builder setLastEngagementTimeUtcMillis(long lastEngagementTimeUtcMillis) {
            mValues.put(WatchNextPrograms.COLUMN_LAST_ENGAGEMENT_TIME_UTC_MILLIS, lastEngagementTimeUtcMillis);
            return this;
        }

        public Builder setTitle(String title) {
            mValues.put(WatchNextPrograms.COLUMN_TITLE, title);
            return this;
        }

        public Builder setEpisodeTitle(String episodeTitle) {
            mValues.put(WatchNextPrograms.COLUMN_EPISODE_TITLE, episodeTitle);
            return this;
        }

        public Builder setSeasonNumber(int seasonNumber) {
            mValues.put(WatchNextPrograms.COLUMN_SEASON_DISPLAY_NUMBER, String.valueOf(seasonNumber));
            return this;
        }

        public Builder setEpisodeNumber(int episodeNumber) {
            mValues.put(WatchNextPrograms.COLUMN_EPISODE_DISPLAY_NUMBER, String.valueOf(episodeNumber));
            return this;
        }

        public Builder setPosterArtAspectRatio(int aspectRatio) {
            mValues.put(WatchNextPrograms.COLUMN_POSTER_ART_ASPECT_RATIO, aspectRatio);
            return this;
        }

        public Builder setPosterArtUri(Uri posterArtUri) {
            // A null Uri throws NullPointerException here, whereas the androidx builder stores
            // null in the column.
            mValues.put(WatchNextPrograms.COLUMN_POSTER_ART_URI, posterArtUri.toString());
            return this;
        }

        public Builder setIntentUri(Uri intentUri) {
            // As with the poster art, a null Uri throws here instead of leaving the column null as
            // androidx does.
            mValues.put(WatchNextPrograms.COLUMN_INTENT_URI, intentUri.toString());
            return this;
        }

        public Builder setLive(boolean live) {
            mValues.put(WatchNextPrograms.COLUMN_LIVE, live ? 1 : 0);
            return this;
        }

        public WatchNextProgram build() {
            return new WatchNextProgram(new ContentValues(mValues));
        }
    }
}
