package com.apple.atve.generic;

import android.content.Context;
import android.net.Uri;

import androidx.tvprovider.media.tv.TvContractCompat;

import com.apple.atve.logger.Log;
import com.google.gson.Gson;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Fetches the user's Watch Next shelf from the content server and deletes items from it.
 */
public class LunaWatchNextDataProcessor extends LunaChannelDataProcessor {

    private static final String TAG             = "LunaWatchNextDataProcessor";
    private static final String WATCH_NEXT_PATH = "/v1/watchnext";

    /**
     * ETag of the last shelf received. It is sent back as If-None-Match, so the server answers 304
     * while the shelf is unchanged. Static because the worker makes a new processor on each run.
     * Forgotten when the worker clears the rows, which no longer stand for that shelf.
     */
    private static String s_eTag = null;

    static void forgetETag() {
        s_eTag = null;
    }

    /**
     * A Watch Next entry as the worker writes it into its row.
     */
    public static class WatchNextProgram {
        String  mId;
        int     mContext;
        int     mDuration;
        int     mLastPlaybackPositionMillis;
        int     mProgramType;
        long    lastEngagementUTCMillis;
        String  mTitle;
        String  mEpisodeTitle;
        Integer mSeasonNumber;
        Integer mEpisodeNumber;
        Uri     mArtURI;
        Uri     mIntentURI;
        boolean mIsLive;
    }

    public LunaWatchNextDataProcessor(Context context) {
        super(context);
    }

    /**
     * Requests the Watch Next shelf, sending the last ETag received.
     *
     * @return the shelf's programs keyed by content id, or null when the request fails or the
     * server answers 304 (see getHttpResponseCode).
     */
    public HashMap<String, WatchNextProgram> getPrograms(UserData userData) {
        HashMap<String, String> queryParameters = getQueryParameters(userData);
        HashMap<String, String> headers = getQueryHeaders(userData);
        if (s_eTag != null) {
            headers.put("If-None-Match", s_eTag);
        }

        Log.d(TAG, "Sending UTS query for the Watch Next shelf");
        m_lunaHttp.sendHttpRequest("GET", "https://" + HOST + WATCH_NEXT_PATH, queryParameters, headers, 5000, 5000);

        JSONObject body = m_lunaHttp.getHttpResponseBodyJson();
        if (body == null) {
            Log.d(TAG, "No Watch Next shelf received");
            return null;
        }
        s_eTag = m_lunaHttp.getHttpResponseHeaderField("ETag");

        ParserSchema.Shelf shelf = new Gson().fromJson(body.toString(), ParserSchema.class).getData().getShelf();

        HashMap<String, WatchNextProgram> programs = new HashMap<String, WatchNextProgram>();
        for (ParserSchema.Items item : shelf.getItems()) {
            WatchNextProgram program = new WatchNextProgram();
            program.mId = item.getProgramId();
            program.mContext = getWatchNextType(item.getContext());
            program.mDuration = item.getDuration() * 1000;
            ParserSchema.Playable playable = item.getPlayable();
            if (playable != null && playable.getPlayEvent() != null) {
                program.mLastPlaybackPositionMillis = playable.getPlayEvent().getPlayCursorInSeconds() * 1000;
            }
            program.mProgramType = LunaHomeScreenDataProcessor.getProgramType(item.getType());
            program.lastEngagementUTCMillis = (item.getTimestamp() != null) ? item.getTimestamp() : 0;
            // An episode's own title is the episode title; the program is titled by its show.
            if (item.getShowTitle() != null) {
                program.mTitle = item.getShowTitle();
                program.mEpisodeTitle = item.getTitle();
            } else {
                program.mTitle = item.getTitle();
            }
            program.mSeasonNumber = item.getSeasonNumber();
            program.mEpisodeNumber = item.getEpisodeNumber();
            program.mArtURI = Uri.parse(item.getImage().getShelfImage().getUrl());
            program.mIntentURI = Uri.parse(item.getUrl());
            program.mIsLive = "Live".equals(item.getType());
            programs.put(program.mId, program);
        }

        Log.d(TAG, "Watch Next programs received: " + programs.size());
        return programs;
    }

    /**
     * Asks the server to remove the item from the user's Watch Next shelf.
     */
    public void deleteProgram(UserData userData, String canonicalId) {
        HashMap<String, String> queryParameters = getQueryParameters(userData);
        queryParameters.put("id", canonicalId);

        Log.d(TAG, "Deleting from the Watch Next shelf: " + canonicalId);
        m_lunaHttp.sendHttpRequest("DELETE", "https://" + HOST + WATCH_NEXT_PATH, queryParameters, getQueryHeaders(userData), 5000, 5000);
        Log.d(TAG, "Delete of " + canonicalId + " answered " + getHttpResponseCode());
        m_lunaHttp.disconnect();
    }

    /**
     * Maps an item's context to a TvContractCompat.WatchNextPrograms type. Unknown contexts are
     * watchlist entries.
     */
    private static int getWatchNextType(String context) {
        if ("continue".equals(context)) {
            return TvContractCompat.WatchNextPrograms.WATCH_NEXT_TYPE_CONTINUE;
        } else if ("next".equals(context)) {
            return TvContractCompat.WatchNextPrograms.WATCH_NEXT_TYPE_NEXT;
        } else if ("new".equals(context)) {
            return TvContractCompat.WatchNextPrograms.WATCH_NEXT_TYPE_NEW;
        }
        return TvContractCompat.WatchNextPrograms.WATCH_NEXT_TYPE_WATCHLIST;
    }
}
