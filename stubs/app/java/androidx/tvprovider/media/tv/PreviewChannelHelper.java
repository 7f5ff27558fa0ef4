/*
 * Replacement for androidx.tvprovider (not served by the registries here): publishes a Watch Next
 * program by inserting it at android.media.tv.TvContract.WatchNextPrograms.CONTENT_URI.
 */
package androidx.tvprovider.media.tv;

import android.content.ContentUris;
import android.content.Context;
import android.media.tv.TvContract;
import android.net.Uri;

public class PreviewChannelHelper {

    private final Context mContext;

    public PreviewChannelHelper(Context context) {
        mContext = context;
    }

    /**
     * Returns the new row id, or -1 when the provider inserted nothing.
     */
    public long publishWatchNextProgram(WatchNextProgram program) {
        Uri uri = mContext.getContentResolver().insert(TvContract.WatchNextPrograms.CONTENT_URI, program.toContentValues());
        return (uri == null) ? -1 : ContentUris.parseId(uri);
    }
}
