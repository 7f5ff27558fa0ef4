package com.apple.atve.generic;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.tv.TvContract;
import android.net.Uri;

import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.apple.atve.host.AndroidKeyStoreStandIn;
import com.apple.atve.host.ContentServer;
import com.apple.atve.host.TvProviderStandIn;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * What the channel tests share: the local content server with its file's data, an empty TV
 * provider, WorkManager running work at once, a new home-screen store (static, so it outlives a
 * test) and a signed-in user entry written as the engine writes it.
 */
abstract class ChannelTestBase {
    static final String SIGNED_IN_USER =
            "{\"signedIn\":true,\"storefrontId\":\"143444-2,8\",\"pldfltcid\":\"p1\",\"mzAtSsl\":\"s1\",\"mzAt0\":\"z1\",\"dsid\":\"42\"}";

    Context context;
    ContentServer server;

    @Before
    public void setUpHost() throws Exception {
        server = ContentServer.start();
        server.reset();
        AndroidKeyStoreStandIn.install();
        context = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(TvProviderStandIn.class, TvContract.AUTHORITY);
        WorkManagerTestInitHelper.initializeTestWorkManager(context);
        newHomeScreenStore();
        writeUser(SIGNED_IN_USER);
    }

    /** Empties the home-screen worker's static store, as a new process starts. */
    void newHomeScreenStore() throws Exception {
        Field store = LunaHomeScreenChannelWorker.class.getField("s_homeScreenDataStore");
        Constructor<?> newStore = store.getType().getDeclaredConstructor();
        newStore.setAccessible(true);
        store.set(null, newStore.newInstance());
    }

    void writeUser(String json) {
        new LunaSecureStorage(context).set("userData", json);
    }

    /** One column of every row under the URI, in row order. */
    List<String> column(Uri uri, String column) {
        List<String> values = new ArrayList<>();
        try (Cursor cursor = context.getContentResolver().query(uri, new String[] {column}, null, null, null)) {
            while (cursor.moveToNext()) {
                values.add(cursor.getString(0));
            }
        }
        return values;
    }

    /** The id of the row under the URI with that content id. */
    long rowId(Uri uri, String contentId) {
        String[] columns = {TvContract.BaseTvColumns._ID, TvContract.PreviewPrograms.COLUMN_CONTENT_ID};
        try (Cursor cursor = context.getContentResolver().query(uri, columns, null, null, null)) {
            while (cursor.moveToNext()) {
                if (contentId.equals(cursor.getString(1))) {
                    return cursor.getLong(0);
                }
            }
        }
        throw new AssertionError("No row with content id " + contentId);
    }

    void setColumn(Uri rowUri, String column, int value) {
        ContentValues values = new ContentValues();
        values.put(column, value);
        context.getContentResolver().update(rowUri, values, null, null);
    }

    long periodicIntervalSeconds(String uniqueWorkName) throws Exception {
        return WorkManager.getInstance(context).getWorkInfosForUniqueWork(uniqueWorkName).get().get(0)
                .getPeriodicityInfo().getRepeatIntervalMillis() / 1000;
    }
}
