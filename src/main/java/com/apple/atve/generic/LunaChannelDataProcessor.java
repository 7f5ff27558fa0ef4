/*
 * Builds the query parameters and request headers for a content request to HOST, and defines the
 * Gson schema for the JSON reply. The constructor reads the app version from a local manifest and
 * picks manufacturer and maker strings from the package name. It rejects any package it does not
 * recognise. getQueryParameters and getQueryHeaders build their maps from UserData: the storefront
 * comes from the signed-in user, otherwise from a bag request, otherwise from a fixed default, and
 * sign-in cookies are added only when all four pieces are present. ParserSchema mirrors the reply
 * as nested data, shelf, items, images and playable objects.
 */
package com.apple.atve.generic;

import android.content.Context;
import android.os.Build;

import com.apple.atve.logger.Log;
import com.google.gson.annotations.SerializedName;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * The constructor is protected, so instances come only from subclasses or code in this package.
 */
public class LunaChannelDataProcessor {

    private static final String TAG                  = "LunaChannelDataProcessor";
    /**
     * Sent as the Host header of every content query; a JVM system property of this name overrides
     * the built-in default.
     */
    protected static final String HOST               = System.getProperty("com.apple.atve.channel.host", "uts-api.itunes.apple.com");
    /**
     * VUZE, VERSION, CALLER and PLATFORM are added to every query as the vz, v, caller and pfm
     * parameters.
     */
    protected static final String VUZE               = "true";
    protected static final String VERSION            = "64";
    protected static final String CALLER             = "vz";
    protected static final String PLATFORM           = "vz";
    /**
     * URL used by getStoreFrontFromBag; like HOST, it can be overridden by a system property.
     */
    protected static final String SERVER_BAG_URL     = System.getProperty("com.apple.atve.channel.bagUrl", "https://bag.itunes.apple.com/bag.xml");

    /**
     * One helper instance: getStoreFrontFromBag sends through it and then disconnects it, and
     * getMaxAge and getHttpResponseCode read from it.
     */
    protected LunaHttp m_lunaHttp;
    /**
     * Set once in the constructor from manifest.json; used in the built User-Agent and as
     * productVersion in the bag request.
     */
    protected String   m_applicationVersion;
    /**
     * The maker appears in the User-Agent string, while the manufacturer is sent as the mfr query
     * parameter.
     */
    protected String   m_maker;
    protected String   m_manufacturer;

    /**
     * Constructor used to set the application version, the HTTP helper and the
     * manufacturer and maker values used by the query builders.
     *
     * @param context: Context of the applications, used to read the manifest file and the package name
     */
    protected LunaChannelDataProcessor(Context context) {
        // Must be set before any User-Agent or bag query is built, since both read this field.
        m_applicationVersion = getApplicationVersion(context);
        m_lunaHttp = new LunaHttp();

        String packageName = context.getPackageName();
        Log.d(TAG, "Package Name: " + packageName);

        // indexOf == 0 works as a prefix test, so package names that extend either prefix also
        // match.
        if (packageName.indexOf("com.apple.atve.sony.appletv") == 0) {
            m_manufacturer = "Sony";
            m_maker = "Sony";
        } else if (packageName.indexOf("com.apple.atve.androidtv.appletv") == 0) {
            m_manufacturer = "AndroidTV";
            m_maker = "Google";
        } else {
            // Any other package makes construction fail, so every instance has its manufacturer
            // and maker set.
            throw new RuntimeException("Home Screen/Watch Next feature may not be supported on this package: " + packageName);
        }

        Log.d(TAG, "Manufacturer: " + m_manufacturer + " maker: " + m_maker);
    }

    /**
     * Get User Agent String from the Managed Shared settings.
     * If the user agent string is not set in the shared data then create a user agent string using the device-related
     * data and the application version.
     *
     * @param userData: the independent source of data containing all values required for the parser.
     * @return: String containing the User agent.
     */
    protected String getUserAgent(UserData userData) {
        String userAgent = userData.getUserAgent();

        // A non-empty value from UserData is used as is; only an empty string leads to building
        // one from Build fields.
        if (!userData.getUserAgent().isEmpty()) {
            Log.d(TAG, "User Agent from the shared data: " + userAgent);
        } else {
            // Spaces become underscores so the model stays one token; a model "Foo TV 2" becomes
            // "Foo_TV_2".
            final String model = Build.MODEL.trim().replaceAll(" ", "_");
            final String osVersion = Build.VERSION.RELEASE.trim();
            // Build.ID and the incremental version are joined with no separator, so "ABC1" and
            // "42" give "ABC142".
            final String firmwareVersion = Build.ID + Build.VERSION.INCREMENTAL.trim();

            Log.d(TAG, "Model: " + model);
            Log.d(TAG, "OS: " + osVersion);
            Log.d(TAG, "Firmware Version: " + firmwareVersion);

            // The result looks like "ATVE/1.2.3 Android/11 build/1.0.0 maker/M model/Foo_TV
            // FW/ABC142"; the build segment is a fixed string.
            userAgent =
                    "ATVE/" + m_applicationVersion + " " +
                            "Android/" + osVersion + " " +
                            "build/1.0.0 " +
                            "maker/" + m_maker + " " +
                            "model/" + model + " " +
                            "FW/" + firmwareVersion;

            Log.d(TAG, "User Agent from the manifest: " + userAgent);
        }

        return userAgent;
    }

    /**
     * Get StoreFront from Bag
     * @return String value of the storefront ID. If not found then return Null
     */
    public String getStoreFrontFromBag() {
        final String localTag = "getStoreFrontFromBag";
        // Stays null unless the response carries the storefront header.
        String storeFrontVal = null;
        String x_apple_store_front = null;

        HashMap<String, String> queryParameters = new HashMap<String, String>();
        HashMap<String, String> requestHeaders = new HashMap<String, String>();


        final String osVersion = Build.VERSION.RELEASE.trim();

        // Query Parameters
        queryParameters.put("os", "Android");
        queryParameters.put("osVersion", osVersion);
        queryParameters.put("deviceClass", "AndroidTV");
        queryParameters.put("product", "ATVE");
        queryParameters.put("productVersion", m_applicationVersion);
        queryParameters.put("profile", "ATVE");
        queryParameters.put("profileVersion", "1");
        queryParameters.put("format", "json");

        // Headers
        requestHeaders.put("Content-Type", "application/json");
        requestHeaders.put("Accept-Language", "en-us");
        requestHeaders.put("host", "bag.itunes.apple.com");

        Log.d(TAG, "Sending UTS query for " + localTag);

        m_lunaHttp.sendHttpRequest("GET", SERVER_BAG_URL, queryParameters, requestHeaders, 5000, 5000);
        // Read before the disconnect call that follows; a null result means the header was not
        // available.
        x_apple_store_front = m_lunaHttp.getHttpResponseHeaderField("x-set-apple-store-front");

        m_lunaHttp.disconnect();

        if (x_apple_store_front != null) {
            // Keeps the text before the first '-' or ','; for example, "12345-1,29" gives "12345".
            storeFrontVal = x_apple_store_front.split("[-,]")[0];
            Log.d(TAG, localTag + ":  StoreFront value (x-set-apple-store-front) is: " + storeFrontVal);
        } else {
            Log.d(TAG, localTag + ": No storeFront match found for (x-set-apple-store-front)");
        }

        return storeFrontVal;
    }

    /**
     * Method to build the query HashMap containing the query parameters.
     * Use the shared settings to fill the extra parameters information.
     *
     * @return: HashMap<String, String> containing the query parameters.
     */
    protected HashMap<String, String> getQueryParameters(UserData userData) {
        // An empty string means the storefront is not yet chosen. Three sources are tried in
        // order: the signed-in user, the bag request, then this default.
        String storeFrontVal = "";
        String defaultStoreFrontVal = "143441";

        HashMap<String, String> queryParameters = new HashMap<String, String>();

        // Check if the store is set from the user shared data values
        if (userData != null && userData.isUserSignedIn()) {
            // Same split as the bag header, so "12345-1,29" becomes "12345". An empty stored ID
            // yields an empty string, which falls through to the bag lookup.
            storeFrontVal = userData.getStoreFrontID().split("[-,]")[0];
            Log.d(TAG, "storeFront ID:" + storeFrontVal);
        }

        // Store Front
        if (storeFrontVal.isEmpty())
        {
            // Each call that reaches this point sends a bag request through the shared helper.
            String storeFrontFromBag = getStoreFrontFromBag();
            if (storeFrontFromBag != null) {
                storeFrontVal = storeFrontFromBag;
                Log.d(TAG, "StoreFront received from Bag :" + storeFrontVal);
            }
            else
            {
                // Used only when neither the user data nor the bag supplied a storefront.
                storeFrontVal = defaultStoreFrontVal;
                Log.d(TAG, "StoreFront set to default value " + storeFrontVal);
            }
        }

        // Restrictions
        UserData.UserDataRestrictions restrictions = (userData != null) ? userData.getRestrictions() : null;
        // Ratings parameters are sent only when restrictions exist and are enabled; otherwise mr
        // and tvr are absent from the map.
        if (restrictions != null) {
            if (restrictions.isEnabled()) {
                final String country = restrictions.getCountryCode();
                // Format is country:value. For example, country "US" with values 3 and 4 gives mr
                // "US:3" and tvr "US:4".
                final String mr = country + ":" + String.valueOf(restrictions.getMr());
                final String tvr = country + ":" + String.valueOf(restrictions.getTvr());
                queryParameters.put("mr", mr);
                queryParameters.put("tvr", tvr);
            }
        }

        // Locale
        String locale = Locale.getDefault().toLanguageTag();
        if (locale == null) {
            locale = "en-US";
            Log.d(TAG, "Locale default value used : " + locale);
        } else {
            Log.d(TAG, "Locale read from the device : " + locale);
        }

        // Query
        queryParameters.put("caller", CALLER);
        queryParameters.put("v", VERSION);
        queryParameters.put("pfm", PLATFORM);
        queryParameters.put("vz", VUZE);
        queryParameters.put("locale", locale);
        queryParameters.put("mfr", m_manufacturer);
        queryParameters.put("sf", storeFrontVal);

        Log.d(TAG, "Query Parameters: " + Arrays.asList(queryParameters));

        return queryParameters;
    }

    /**
     * Method to build the headers HashMap containing the request properties.
     * Use the shared settings to fill the extra headers information.
     *
     * @return: HashMap<String, String> containing the request headers.
     */
    protected HashMap<String, String> getQueryHeaders(UserData userData) {
        // userData is used without a null check in this method, so callers must pass a non-null
        // value.
        HashMap<String, String> headers = new HashMap<String, String>();
        String cookieValue = "";
        headers.put("Content-Type", "application/json");
        headers.put("Host", HOST);
        // Taken from getUserAgent, so a User-Agent stored in UserData is used when it is
        // non-empty.
        headers.put("User-Agent", getUserAgent(userData));

        // Check if user is signed in
        if (userData.isUserSignedIn()) {
            Log.d(TAG, "User signed In");
            String pldfltcid = userData.getPldfltcid();
            String mzAtSsl = userData.getMzAtSsl();
            String mzAt0 = userData.getMzAt0();
            String dsid = userData.getDirectoryServiceID();

            // All four values are required. If any is empty, neither the cookie nor X-Dsid is
            // added, and the request goes out without them; the missing names are only logged.
            if (!pldfltcid.isEmpty() && !mzAtSsl.isEmpty() && !mzAt0.isEmpty() && !dsid.isEmpty()) {
                // Cookie shape is "pldfltcid=P;mz_at_ssl-D=S;mz_at0-D=Z", where D is the dsid
                // built into two cookie names.
                cookieValue += "pldfltcid=" + pldfltcid + ";";
                cookieValue += "mz_at_ssl-" + dsid + "=" + mzAtSsl + ";";
                cookieValue += "mz_at0-" + dsid + "=" + mzAt0;

                headers.put("cookie", cookieValue);
                headers.put("X-Dsid", dsid);
            } else {
                String missingItems = "";

                if (pldfltcid.isEmpty())
                    missingItems += "pldfltcid ";
                if (mzAtSsl.isEmpty())
                    missingItems += "mzAtSsl ";
                if (mzAt0.isEmpty())
                    missingItems += "mzAt0 ";
                if (dsid.isEmpty())
                    missingItems += "dsid ";

                Log.d(TAG, "Cannot send personalised query. Some items are missing");
                Log.d(TAG, "Missing items are : " + missingItems);
            }
        }

        return headers;
    }

    /**
     * Method to get the current app version listed in manifest.json.
     * If the version is NOT found, it is set to 1.0.0
     *
     * @param context: context from which we can retrieve the main path
     */
    String getApplicationVersion(Context context)
    {
        // This default is returned when the file is missing, the version key is absent or empty,
        // the value has no dot, or any exception is thrown.
        String manifestVersion = "1.0.0";
        String manifestFilePath = "";

        try {
            manifestFilePath = context.getFilesDir().getAbsolutePath() + File.separator + "app" + File.separator + "manifest.json";
            Log.d(TAG, "Manifest File Path: " + manifestFilePath);

            File manifest = new File(manifestFilePath);
            if (!manifest.exists()) {
                Log.e(TAG, "Manifest file not found. App version returned is: " + manifestVersion);
                return manifestVersion;
            }

            Log.d(TAG, "Found manifest file");

            FileReader fileReader = new FileReader(manifest.getAbsolutePath());
            BufferedReader bufferedReader = new BufferedReader(fileReader);
            // Only the first line is read, so the manifest JSON must fit on one line; empty or
            // malformed content throws and is caught below.
            String manifestContent = bufferedReader.readLine();
            bufferedReader.close();

            Log.d(TAG, "Manifest file content is: " + manifestContent);

            JSONObject json = new JSONObject(manifestContent);
            String manifestAppVersion = json.optString("version", "");

            if (manifestAppVersion == null || manifestAppVersion.length() == 0) {
                Log.e(TAG, "Application version not found in the manifest file. App version returned is: " + manifestVersion);
                return manifestVersion;
            }

            Log.d(TAG, "App build version is: " + manifestAppVersion);

            int lastDotIndex = manifestAppVersion.lastIndexOf(".");
            if (lastDotIndex != -1) {
                manifestVersion = manifestAppVersion.substring(0, lastDotIndex).trim();
            } else {
                Log.e(TAG, "Unexpected format for version in the manifest file");
            }

        } catch (Exception e) {
            // Any failure falls through to the return below with the default version still set.
            e.printStackTrace();
        }

        Log.d(TAG, "App version is: " + manifestVersion);

        return manifestVersion;
    }

    /**
     * Delegates to the shared LunaHttp helper.
     */
    public long getMaxAge()
    {
        return m_lunaHttp.getMaxAge();
    }

    /**
     * Returns 0 when reading the code throws IOException, so 0 means the status is unknown rather
     * than a real HTTP code.
     */
    public int getHttpResponseCode()
    {
        int responseCode = 0;
        try {
            responseCode = m_lunaHttp.getConnection().getResponseCode();
            Log.d(TAG, "Http Response Code is: " + responseCode);
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        return responseCode;
    }

    /**
     * Internal class designed to hold the parsed JSON data
     * It also provide the getters method to retrieve the values
     */
    protected class ParserSchema {

        @SerializedName("data")
        private DataObject m_data;

        public DataObject getData()
        {
            return m_data;
        }

        public class PlayEvent
        {
            /**
             * Boxed Integer, so a cursor missing from the JSON stays null rather than 0.
             */
            @SerializedName("playCursorInSeconds")
            Integer m_playCursorInSeconds;

            public Integer getPlayCursorInSeconds()
            {
                return m_playCursorInSeconds;
            }

        }

        public class Playable
        {
            @SerializedName("playEvent")
            PlayEvent m_playEvent;

            /**
             * Primitive boolean, so a missing key parses as false.
             */
            @SerializedName("isEntitledToPlayOnDevice")
            boolean m_isEntitledToPlayOnDevice;

            public PlayEvent getPlayEvent()
            {
                return m_playEvent;
            }

            public boolean isEntitledToPlayOnDevice()
            {
                return m_isEntitledToPlayOnDevice;
            }
        }

        public class ShelfImage
        {
            @SerializedName("url")
            private String  m_url;

            /**
             * Height and width are boxed and stay null when the JSON omits them.
             */
            @SerializedName("height")
            private Integer m_height;

            @SerializedName("width")
            private Integer m_width;

            public String getUrl()
            {
                return m_url;
            }

            public Integer getHeight()
            {
                return m_height;
            }

            public Integer getWidth()
            {
                return m_width;
            }
        }

        public class Image
        {
            @SerializedName("shelfImage")
            private ShelfImage m_shelfImage;

            public ShelfImage getShelfImage()
            {
                return m_shelfImage;
            }
        }

        public class Items
        {
            @SerializedName("id")
            private String  m_programId;

            @SerializedName("context")
            private String  m_context;

            /**
             * Primitive int, so a missing duration reads as 0, unlike the boxed season, episode
             * and timestamp fields, which stay null.
             */
            @SerializedName("duration")
            private int     m_duration;

            @SerializedName("title")
            private String  m_title;
            @SerializedName("type")
            private String  m_type;
            @SerializedName("showTitle")
            private String  m_showTitle;
            @SerializedName("showId")
            private String  m_showId;

            @SerializedName("seasonNumber")
            private Integer m_seasonNumber;
            @SerializedName("episodeNumber")
            private Integer m_episodeNumber;

            @SerializedName("timestamp")
            private Long    m_timeStamp;

            @SerializedName("url")
            private String  m_url;

            /**
             * The JSON key "images" holds a single Image object, not a list, and getImage returns
             * it.
             */
            @SerializedName("images")
            private Image   m_images;


            @SerializedName("playable")
            private Playable m_playable;

            public Image getImage()
            {
                return m_images;
            }

            public String getProgramId()
            {
                return m_programId;
            }

            public String getContext()
            {
                return m_context;
            }

            public int getDuration()
            {
                return m_duration;
            }

            public String getTitle()
            {
                return m_title;
            }

            public String getType() {
                return m_type;
            }

            public String getShowId()
            {
                return m_showId;
            }

            public String getShowTitle()
            {
                return m_showTitle;
            }

            public Integer getSeasonNumber()
            {
                return m_seasonNumber;
            }

            public Integer getEpisodeNumber() {
                return m_episodeNumber;
            }

            public String getUrl()
            {
                return m_url;
            }

            public Playable getPlayable()
            {
                return m_playable;
            }
            
            public Long getTimestamp()
            {
                return m_timeStamp;
            }
        }

        public class Shelf
        {
            @SerializedName("title")
            private String  m_title;

            @SerializedName("nextToken")
            private String  m_nextToken;

            /**
             * Null when the JSON has no items key, so callers must check it before iterating.
             */
            @SerializedName("items")
            private List<Items> m_items;

            public List<Items> getItems()
            {
                return m_items;
            }

            public String getNextToken()
            {
                return m_nextToken;
            }
            
            public String getTitle()
            {
                return m_title;
            }

        }

        public class DataObject
        {
            /**
             * data.shelf.items is the path from ParserSchema down to the item list.
             */
            @SerializedName("shelf")
            private Shelf m_shelf;

            public Shelf getShelf()
            {
                return m_shelf;
            }
        }

     }
}
