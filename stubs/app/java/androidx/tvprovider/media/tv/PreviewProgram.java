/*
 * Replacement for androidx.tvprovider (not served by the registries here): a preview program row as
 * the home-screen worker builds and reads it, kept as android.media.tv.TvContract.PreviewPrograms
 * content values.
 */
package androidx.tvprovider.media.tv;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.media.tv.TvContract;
import android.net.Uri;

public final class PreviewProgram {

    private final ContentValues mValues;

    private PreviewProgram(ContentValues values) {
        mValues = values;
    }

    public static PreviewProgram fromCursor(Cursor cursor) {
        ContentValues values = new ContentValues();
        DatabaseUtils.cursorRowToContentValues(cursor, values);
        return new PreviewProgram(values);
    }

    public long getId() {
        // A row without an id throws NullPointerException here, whereas androidx returns -1.
        return mValues.getAsLong(TvContract.PreviewPrograms._ID);
    }

    /**
     * A row without the column counts as browsable, the provider's default.
     */
    public boolean isBrowsable() {
        return !Integer.valueOf(0).equals(mValues.getAsInteger(TvContract.PreviewPrograms.COLUMN_BROWSABLE));
    }

    public ContentValues toContentValues() {
        return new ContentValues(mValues);
    }

    @Override
    public String toString() {
        return "PreviewProgram{" + mValues + "}";
    }

    public static final class Builder {
        private final ContentValues mValues = new ContentValues();

        public Builder setChannelId(long channelId) {
            mValues.put(TvContract.PreviewPrograms.COLUMN_CHANNEL_ID, channelId);
            return this;
        }

        public Builder setContentId(String contentId) {
            mValues.put(TvContract.PreviewPrograms.COLUMN_CONTENT_ID, contentId);
            return this;
        }

        public Builder setTitle(String title) {
            mValues.put(TvContract.PreviewPrograms.COLUMN_TITLE, title);
            return this;
        }

        /**
         * Here and in setIntentUri, a null URI throws NullPointerException, unlike androidx, which
         * stores null.
         */
        public Builder setPosterArtUri(Uri posterArtUri) {
            mValues.put(TvContract.PreviewPrograms.COLUMN_POSTER_ART_URI, posterArtUri.toString());
            return this;
        }

        public Builder setIntentUri(Uri intentUri) {
            mValues.put(TvContract.PreviewPrograms.COLUMN_INTENT_URI, intentUri.toString());
            return this;
        }

        public Builder setType(int type) {
            mValues.put(TvContract.PreviewPrograms.COLUMN_TYPE, type);
            return this;
        }

        public PreviewProgram build() {
            return new PreviewProgram(new ContentValues(mValues));
        }
    }
}
