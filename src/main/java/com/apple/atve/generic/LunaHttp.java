/*
 * Wraps a single HttpsURLConnection for one request at a time. sendHttpRequest builds the URL,
 * opens the connection, sets the method, headers, timeouts and no redirects, and sends the request
 * by reading the status code. The other methods then read the body, headers or max-age from that
 * stored connection. Each sendHttpRequest with a supported method replaces the stored connection,
 * so the readers see only the latest request, and before any request they return null or 0. Errors
 * are logged or printed rather than thrown.
 */
package com.apple.atve.generic;

import android.text.TextUtils;

import com.apple.atve.logger.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class LunaHttp {

    /**
     * Methods are matched after upper-casing; anything else makes sendHttpRequest log and return
     * without opening a connection.
     */
    private static final List<String> VALID_HTTP_METHODS = Arrays.asList("GET", "POST", "HEAD", "OPTIONS", "PUT", "DELETE", "TRACE");

    /**
     * Connection of the most recent request; it stays null until sendHttpRequest opens one.
     */
    private HttpsURLConnection mHttpURLConnection;

    public LunaHttp() {
        mHttpURLConnection = null;
    }

    /**
     * Sends one request and logs its outcome; results are read afterwards through the getters.
     */
    public void sendHttpRequest(String httpMethod, String serverUrl, HashMap<String, String> queryParams,
                                HashMap<String, String> headerParams, int connectTimeout, int readTimeout) {

        Log.d("LunaHttp", "sendHttpRequest()");

        String queryString;

        try {
            URL url;

            if (VALID_HTTP_METHODS.contains(httpMethod.toUpperCase())) {
                // When parameters are given they are encoded by makeQueryString and appended after
                // "?"; for example {"q":"tv"} turns serverUrl into serverUrl?q=tv.
                if (queryParams != null && !queryParams.isEmpty()) {
                    queryString = makeQueryString(queryParams);
                    url = new URL(serverUrl + "?" + queryString);
                } else {
                    url = new URL(serverUrl);
                }
            } else {
                Log.d("LunaHTTP", "Unsupported HTTP method: " + httpMethod);
                return;
            }

            mHttpURLConnection = (HttpsURLConnection) url.openConnection();
            mHttpURLConnection.setRequestMethod(httpMethod.toUpperCase());

            if (headerParams != null) {
                for (Map.Entry<String,String> entry :  headerParams.entrySet()) {
                    mHttpURLConnection.setRequestProperty(entry.getKey(), entry.getValue());
                }
            }

            mHttpURLConnection.setConnectTimeout(connectTimeout);
            mHttpURLConnection.setReadTimeout(readTimeout);

            // Disable HTTP redirects
            mHttpURLConnection.setInstanceFollowRedirects(false);

            // Reading the status code sends the request, and the connection keeps the response for
            // the later getter calls.
            int responseCode = mHttpURLConnection.getResponseCode();

            // Check the response code
            if (responseCode >= HttpURLConnection.HTTP_OK && responseCode < HttpURLConnection.HTTP_MULT_CHOICE) {

                Log.d("LunaHTTP", "HTTP request successful");

            } else if (responseCode == HttpURLConnection.HTTP_NOT_MODIFIED) {

                Log.d("LunaHttp", "HTTP response not modified");

            } else {

                // We receive an error from the server
                Log.d("LunaHTTP", "HTTP request failed with error: " +
                        readInputStream(mHttpURLConnection.getErrorStream()));
            }
        } catch (IOException e) {
            // Only IOException is caught here; the stored connection may already have been
            // replaced even when the request failed.
            e.printStackTrace();
        }
    }

    /**
     * Reads the whole stream line by line and appends "\n" after each line, so the result always
     * ends with a newline; a null stream yields "".
     */
    private String readInputStream(InputStream inputStream) throws IOException {

        // The error stream is null when the server sent no body
        if (inputStream == null) {
            return "";
        }

        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        StringBuilder response = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            response.append(line).append("\n");
        }
        reader.close();
        return response.toString();
    }

    /**
     * URL-encodes each key and value as UTF-8, joins them as key=value pairs separated by '&' and
     * drops the trailing '&'. For example {"q":"a b"} gives "q=a+b". Pair order follows HashMap
     * iteration, and an empty map gives "".
     */
    protected String makeQueryString(HashMap<String, String> queryParams) throws UnsupportedEncodingException {
        StringBuilder queryString = new StringBuilder();

        try {
            for (Map.Entry<String,String> entry : queryParams.entrySet()) {
                String key = URLEncoder.encode(entry.getKey(),"UTF-8");
                String value = URLEncoder.encode(entry.getValue(),"UTF-8");
                queryString.append(key)
                        .append("=")
                        .append(value)
                        .append("&");
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        String result = queryString.toString();
        if (result.length() > 0) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    /**
     * Parses the body as a JSON object only for 2xx responses; 304, error statuses and parse
     * failures all return null.
     */
    public JSONObject getHttpResponseBodyJson() {
        try {
            if (mHttpURLConnection == null) {
                Log.d("LunaHTTP","getConnectionHeaderField No active HTTP connection is setup");
                return null;
            }

            int responseCode = mHttpURLConnection.getResponseCode();

            if (responseCode >= HttpURLConnection.HTTP_OK && responseCode < HttpURLConnection.HTTP_MULT_CHOICE) {
                // Read the response body as a string
                String response = readInputStream(mHttpURLConnection.getInputStream());

                // Convert the response string to a JSON object
                return new JSONObject(response);
            } else if (responseCode == HttpURLConnection.HTTP_NOT_MODIFIED)
            {
                Log.d("LunaHttp", "HTTP response not modified");
            } else {

                // We receive an error from the server
                Log.d("LunaHTTP", "HTTP request failed with error: " +
                        readInputStream(mHttpURLConnection.getErrorStream()));
            }
        } catch (Exception e) {
            // A body that is not a JSON object lands here, and the method returns null.
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Builds one "Name: v1, v2" line per header from the stored connection; it returns null if no
     * connection exists.
     */
    public String getHttpResponseHeaders() {

        Log.d("LunaHttp", "getHttpResponseHeaders()");

        if (mHttpURLConnection == null) {
            Log.d("LunaHttp", "getHttpResponseHeaders No active HTTP connection is setup");
            return null;
        }

        StringBuilder response = new StringBuilder();
        Map<String, List<String>> headers = null;
        try {
            headers = mHttpURLConnection.getHeaderFields();
            for(Map.Entry<String, List<String>> entry : headers.entrySet()) {
                // HttpURLConnection reports the status line under a null key, which is skipped.
                if (entry.getKey() == null)
                    continue;

                response.append(entry.getKey())
                        .append(": ");

                List<String> headerValues = entry.getValue();
                Iterator<String> it = headerValues.iterator();
                if (it.hasNext()) {
                    response.append(it.next());
                    while (it.hasNext()) {
                        response.append(", ")
                                .append(it.next());
                    }
                }

                response.append("\n");

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return response.toString();
    }

    /**
     * Returns the named header of the last response, or null when there is no connection, the
     * header is absent or the lookup fails.
     */
    public String getHttpResponseHeaderField(String headerFieldName) {

        try {
            if (mHttpURLConnection == null) {
                Log.d("LunaHttp","getHttpResponseHeaderField No active HTTP connection is setup");
                return null;
            }

            return mHttpURLConnection.getHeaderField(headerFieldName);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Extracts the number after "max-age=" in Cache-Control. For example "public, max-age=600"
     * gives 600, while a missing header or a value with no max-age gives 0.
     */
    public long getMaxAge() {
        long result = 0;
        try {

            if (mHttpURLConnection == null) {
                Log.d("LunaHttp","getMaxAge No active HTTP connection is setup");
                return 0;
            }

            String cacheControl = getHttpResponseHeaderField("Cache-Control");
            if (TextUtils.isEmpty(cacheControl)) {
                Log.d("LunaHttp","getMaxAge Value for Cache-Control header is empty or null");
                return 0;
            }

            // The lookbehind keeps "max-age=" out of the match, so group 0 holds just the digits.
            Pattern pattern = Pattern.compile("(?<=max-age=)\\d+");
            Matcher matcher = pattern.matcher(cacheControl);
            if (matcher.find()) {
                // Digit runs too large for an int throw NumberFormatException, which is caught and
                // leaves the result at 0.
                result = Integer.parseInt(matcher.group(0));
            } else {
                Log.d("LunaHttp","No Match");
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns the raw stored connection, which is null before the first request.
     */
    public HttpURLConnection getConnection() {

        Log.d("LunaHttp", "getConnection");

        return mHttpURLConnection;
    }

    public void connect() {

        Log.d("LunaHttp", "connect()");
        try {

            if (mHttpURLConnection == null) {
                Log.d("LunaHttp","connect No active HTTP connection is setup");
                return;
            }

            // Opens the connection explicitly; the status read in sendHttpRequest already does
            // this for requests sent through it.
            mHttpURLConnection.connect();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Disconnects but keeps the reference, so later getters still see a non-null connection.
     */
    public void disconnect() {

        Log.d("LunaHttp", "disconnect()");

        try {

            if (mHttpURLConnection == null) {
                Log.d("LunaHttp","disconnect No active HTTP connection is setup");
                return;
            }

            mHttpURLConnection.disconnect();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
