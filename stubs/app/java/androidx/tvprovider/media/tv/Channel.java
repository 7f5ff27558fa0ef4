/*
 * Replacement for androidx.tvprovider (not served by the registries here): a channel row as the
 * home-screen worker builds it, kept as android.media.tv.TvContract.Channels content values.
 */
package androidx.tvprovider.media.tv;

import android.content.ContentValues;
import android.media.tv.TvContract;
import android.net.Uri;

public final class Channel {

    private final ContentValues mValues;

    private Channel(ContentValues values) {
        mValues = values;
    }

    public ContentValues toContentValues() {
        return new ContentValues(mValues);
    }

    public static final class Builder {
        private final ContentValues mValues = new ContentValues();

        public Builder setType(String type) {
            mValues.put(TvContract.Channels.COLUMN_TYPE, type);
            return this;
        }

        public Builder setDisplayName(String displayName) {
            mValues.put(TvContract.Channels.COLUMN_DISPLAY_NAME, displayName);
            return this;
        }

        public Builder setInternalProviderId(String internalProviderId) {
            mValues.put(TvContract.Channels.COLUMN_INTERNAL_PROVIDER_ID, internalProviderId);
            return this;
        }

        /**
         * A null URI throws NullPointerException in this stub, unlike androidx, which stores a
         * null column.
         */
        public Builder setAppLinkIntentUri(Uri appLinkIntentUri) {
            mValues.put(TvContract.Channels.COLUMN_APP_LINK_INTENT_URI, appLinkIntentUri.toString());
            return this;
        }

        public Channel build() {
            return new Channel(new ContentValues(mValues));
        }
    }
}
