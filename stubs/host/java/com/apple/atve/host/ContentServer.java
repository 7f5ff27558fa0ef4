/*
 * Stand-in for the content server the channel workers query over HTTPS (a remote service, not part
 * of this project): a small working server on localhost that serves the home-screen and Watch Next
 * shelves from the data file contentserver.json, the store-front header of the bag request, a
 * Cache-Control max-age and an ETag on each shelf (304 when If-None-Match matches), and deletes
 * shelf items on request. Its key is the self-signed key store that runs use as their trust store.
 *
 * Paths: GET /bag.xml (header x-set-apple-store-front), GET /v1/<shelf> (body {"data": ...} in the
 * shape LunaChannelDataProcessor.ParserSchema reads), DELETE /v1/<shelf>?id=<item id>. The shelves
 * are homescreen and watchnext.
 */
package com.apple.atve.host;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ContentServer {
    /** The settings that point LunaChannelDataProcessor's server names at this server. */
    public static final String HOST_PROPERTY = "com.apple.atve.channel.host";
    public static final String BAG_URL_PROPERTY = "com.apple.atve.channel.bagUrl";

    private static ContentServer sInstance;

    private final HttpsServer mServer;
    private JsonObject mData;
    /** Grows with every change of the data, so an ETag names one state of a shelf. */
    private int mVersion;

    /**
     * Starts the server once per JVM and sets the two settings to it. Call it before anything
     * loads LunaChannelDataProcessor, which reads the settings once.
     */
    public static synchronized ContentServer start() {
        if (sInstance == null) {
            try {
                sInstance = new ContentServer();
            } catch (IOException | GeneralSecurityException e) {
                throw new IllegalStateException("Content server did not start", e);
            }
            String host = "localhost:" + sInstance.mServer.getAddress().getPort();
            System.setProperty(HOST_PROPERTY, host);
            System.setProperty(BAG_URL_PROPERTY, "https://" + host + "/bag.xml");
        }
        return sInstance;
    }

    private ContentServer() throws IOException, GeneralSecurityException {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        reset();
        mServer = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.setHttpsConfigurator(new HttpsConfigurator(ssl));
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    /** Serves the data file's data again. */
    public synchronized void reset() {
        InputStream in = ContentServer.class.getResourceAsStream("/contentserver.json");
        mData = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        mVersion++;
    }

    /** Adds an item (a JSON object) to a shelf, or replaces the item with the same id. */
    public synchronized void putItem(String shelf, String itemJson) {
        JsonObject item = JsonParser.parseString(itemJson).getAsJsonObject();
        removeItem(shelf, item.get("id").getAsString());
        items(shelf).add(item);
        mVersion++;
    }

    /** Removes an item from a shelf; false when the shelf holds no item with that id. */
    public synchronized boolean removeItem(String shelf, String id) {
        for (Iterator<JsonElement> it = items(shelf).iterator(); it.hasNext(); ) {
            if (id.equals(it.next().getAsJsonObject().get("id").getAsString())) {
                it.remove();
                mVersion++;
                return true;
            }
        }
        return false;
    }

    /** The ids of a shelf's items, in the served order. */
    public synchronized List<String> itemIds(String shelf) {
        List<String> ids = new ArrayList<>();
        for (JsonElement item : items(shelf)) {
            ids.add(item.getAsJsonObject().get("id").getAsString());
        }
        return ids;
    }

    private JsonObject shelf(String name) {
        return mData.getAsJsonObject("shelves").getAsJsonObject(name);
    }

    private JsonArray items(String shelf) {
        return shelf(shelf).getAsJsonObject("data").getAsJsonObject("shelf").getAsJsonArray("items");
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        String shelfName = path.startsWith("/v1/") ? path.substring(4) : null;
        JsonObject shelf = (shelfName != null) ? shelf(shelfName) : null;

        if (path.equals("/bag.xml") && method.equals("GET")) {
            exchange.getResponseHeaders().set("x-set-apple-store-front", mData.get("storefront").getAsString());
            send(exchange, 200, "{}");
        } else if (shelf != null && method.equals("GET")) {
            String eTag = "\"" + shelfName + "-" + mVersion + "\"";
            exchange.getResponseHeaders().set("Cache-Control", "max-age=" + shelf.get("maxAge").getAsLong());
            exchange.getResponseHeaders().set("ETag", eTag);
            if (eTag.equals(exchange.getRequestHeaders().getFirst("If-None-Match"))) {
                send(exchange, 304, null);
            } else {
                JsonObject body = new JsonObject();
                body.add("data", shelf.get("data"));
                send(exchange, 200, body.toString());
            }
        } else if (shelf != null && method.equals("DELETE")) {
            String id = queryParameter(exchange, "id");
            send(exchange, (id != null && removeItem(shelfName, id)) ? 204 : 404, null);
        } else {
            send(exchange, 404, null);
        }
    }

    private static String queryParameter(HttpExchange exchange, String name) {
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] keyValue = pair.split("=", 2);
                if (keyValue.length == 2 && URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8).equals(name)) {
                    return URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8);
                }
            }
        }
        return null;
    }

    private static void send(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = (body != null) ? body.getBytes(StandardCharsets.UTF_8) : new byte[0];
        if (body != null) {
            exchange.getResponseHeaders().set("Content-Type", "application/json");
        }
        exchange.sendResponseHeaders(code, (body != null) ? bytes.length : -1);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
        exchange.close();
    }
}
