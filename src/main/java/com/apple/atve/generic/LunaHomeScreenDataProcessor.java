/*
 * Fetches the home-screen shelf and turns each shelf item into a HomeScreenProgram for the preview
 * channel. getPrograms builds the query parameters and headers from the user's data, sends a GET
 * to the shelf path, and reads the JSON body back from the shared HTTP helper. It then maps the
 * body through Gson into the ParserSchema shelf. The shelf title is kept for
 * getChannelDisplayName, so that value only makes sense after a successful getPrograms.
 * getProgramType is also used by the Watch Next processor.
 */
package com.apple.atve.generic;

import android.content.Context;

import androidx.tvprovider.media.tv.TvContractCompat;

import com.apple.atve.logger.Log;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Fetches the home-screen shelf from the content server and turns its items into the programs of
 * the home-screen preview channel.
 */
public class LunaHomeScreenDataProcessor extends LunaChannelDataProcessor {

    private static final String TAG              = "LunaHomeScreenDataProcessor";
    /**
     * Appended to the base class HOST to form the https URL of the request.
     */
    private static final String HOME_SCREEN_PATH = "/v1/homescreen";

    /**
     * Overwritten by each successful getPrograms and left untouched by a failed one, so after a
     * failure it still holds the previous shelf's title.
     */
    private String m_channelDisplayName;

    /**
     * A read-only value object; its package-private constructor means only code in this package
     * creates one.
     */
    public static class HomeScreenProgram {
        private String m_id;
        private String m_title;
        private String m_artURI;
        private String m_intentURI;
        private int    m_type;

        HomeScreenProgram(String id, String title, String artURI, String intentURI, int type) {
            m_id = id;
            m_title = title;
            m_artURI = artURI;
            m_intentURI = intentURI;
            m_type = type;
        }

        public String getId() {
            return m_id;
        }

        public String getTitle() {
            return m_title;
        }

        public String getArtURI() {
            return m_artURI;
        }

        public String getIntentURI() {
            return m_intentURI;
        }

        public int getType() {
            return m_type;
        }
    }

    public LunaHomeScreenDataProcessor(Context context) {
        super(context);
    }

    /**
     * Requests the home-screen shelf. The shelf's title becomes the channel display name.
     *
     * @return the shelf's programs in server order, or null when the request fails.
     */
    public List<HomeScreenProgram> getPrograms(UserData userData) {
        HashMap<String, String> queryParameters = getQueryParameters(userData);
        HashMap<String, String> headers = getQueryHeaders(userData);

        Log.d(TAG, "Sending UTS query for the home screen shelf");
        // The response is not returned here; the body is read afterwards from m_lunaHttp, so the
        // read must follow this call on the same helper.
        m_lunaHttp.sendHttpRequest("GET", "https://" + HOST + HOME_SCREEN_PATH, queryParameters, headers, 5000, 5000);

        JSONObject body = m_lunaHttp.getHttpResponseBodyJson();
        if (body == null) {
            Log.e(TAG, "No home screen shelf received");
            return null;
        }

        // The JSONObject is turned back into a string so Gson can map it onto ParserSchema. This
        // assumes the body has data.shelf; the null check above covers only a missing body.
        ParserSchema.Shelf shelf = new Gson().fromJson(body.toString(), ParserSchema.class).getData().getShelf();
        m_channelDisplayName = shelf.getTitle();

        List<HomeScreenProgram> programs = new ArrayList<HomeScreenProgram>();
        // A shelf with no items gives an empty list rather than null, so callers can tell an empty
        // shelf apart from a failed request.
        for (ParserSchema.Items item : shelf.getItems()) {
            programs.add(new HomeScreenProgram(item.getProgramId(), item.getTitle(),
                    item.getImage().getShelfImage().getUrl(), item.getUrl(), getProgramType(item.getType())));
        }

        Log.d(TAG, "Home screen programs received: " + programs.size());
        return programs;
    }

    /**
     * The title of the last shelf received, null before one is received.
     */
    public String getChannelDisplayName() {
        return m_channelDisplayName;
    }

    /**
     * Maps an item's type to a TvContractCompat.PreviewPrograms type. Unknown types are clips.
     */
    static int getProgramType(String type) {
        // The match is exact and case-sensitive, so "Episode" gives TYPE_TV_EPISODE, while
        // "episode" or a null type falls through to TYPE_CLIP.
        if ("Movie".equals(type)) {
            return TvContractCompat.PreviewPrograms.TYPE_MOVIE;
        } else if ("Episode".equals(type)) {
            return TvContractCompat.PreviewPrograms.TYPE_TV_EPISODE;
        } else if ("Season".equals(type)) {
            return TvContractCompat.PreviewPrograms.TYPE_TV_SEASON;
        } else if ("Show".equals(type)) {
            return TvContractCompat.PreviewPrograms.TYPE_TV_SERIES;
        } else if ("Live".equals(type)) {
            return TvContractCompat.PreviewPrograms.TYPE_EVENT;
        }
        return TvContractCompat.PreviewPrograms.TYPE_CLIP;
    }
}
