package com.apple.atve.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.media.tv.TvContract;
import android.net.Uri;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.SurfaceView;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.apple.atve.sony.appletv.App;
import com.apple.atve.sony.appletv.MainActivity;
import com.apple.atve.sony.appletv.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDisplay;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The start. Android itself is Robolectric here, and this runner does the host's part only: it
 * launches App and MainActivity, creates the video surface, acts as the display's GL thread,
 * presses the remote keys it is given, leaves the app, and prints what the TV provider then holds.
 * The engine's calls are printed by its stand-in, ShadowNative, as "[engine]" lines.
 *
 * Input (-D): deepLink=URI, args=A,B (the "args" extras), keys=DPAD_RIGHT,DPAD_CENTER (KeyEvent
 * names), userData=FILE (what the engine writes into its secure storage on sign-in).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-television-mdpi")
public class RunApp {

    @Test
    public void run() throws Exception {
        AndroidKeyStoreStandIn.install();
        ContentServer.start();
        Robolectric.setupContentProvider(TvProviderStandIn.class, TvContract.AUTHORITY);
        shadowOf(ShadowDisplay.getDefaultDisplay()).setDisplayHdrCapabilities(Display.DEFAULT_DISPLAY, 1000f, 500f, 0f,
                Display.HdrCapabilities.HDR_TYPE_HDR10);

        Intent intent = new Intent(Intent.ACTION_MAIN);
        String deepLink = System.getProperty("deepLink", "");
        if (!deepLink.isEmpty()) {
            intent.setData(Uri.parse(deepLink));
        }
        String args = System.getProperty("args", "");
        if (!args.isEmpty()) {
            intent.putExtra("args", args.split(","));
        }

        host("launching App and MainActivity");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        MainActivity activity = controller.get();
        App app = App.getApplication();
        waitFor(() -> app.state == App.State.STATE_RUNNING || app.state == App.State.STATE_ERROR);
        File files = activity.getFilesDir();
        host("app state " + app.state + "; web app installed in " + new File(files, "app")
                + ", version.txt " + new String(Files.readAllBytes(new File(files, "version.txt").toPath()), StandardCharsets.UTF_8));

        SurfaceView video = activity.findViewById(R.id.videoSurfaceView);
        host("video surface created");
        activity.surfaceCreated(video.getHolder());

        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        host("GL surface created, " + metrics.widthPixels + "x" + metrics.heightPixels);
        // The renderer gets null for the GL and EGL config objects that a real GL thread passes,
        // and it runs on the test thread.
        app.renderer.onSurfaceCreated(null, null, metrics.widthPixels, metrics.heightPixels);
        app.renderer.onSurfaceChanged(null, metrics.widthPixels, metrics.heightPixels);
        for (int frame = 0; frame < 3; frame++) {
            // Only three frames are drawn, once, not the continuous loop a GL surface keeps up.
            app.renderer.onDrawFrame(null);
        }
        shadowOf(Looper.getMainLooper()).idle();
        host("splash " + (activity.findViewById(R.id.splashScreen) == null ? "hidden" : "shown"));

        String keys = System.getProperty("keys", "");
        for (String key : keys.isEmpty() ? new String[0] : keys.split(",")) {
            int keyCode = KeyEvent.keyCodeFromString("KEYCODE_" + key.trim());
            host("remote key " + key.trim() + " (" + keyCode + ")");
            // Each key goes down and up at once, with no time between the two events.
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        }

        String userData = System.getProperty("userData", "");
        if (!userData.isEmpty()) {
            host("engine stores the signed-in user from " + userData);
            ShadowNative.secureStorage.set("userData", new String(Files.readAllBytes(new File(userData).toPath()), StandardCharsets.UTF_8));
        }

        host("leaving the app");
        controller.pause().stop().destroy();
        WorkManager workManager = WorkManager.getInstance(app);
        waitFor(() -> isDone(workManager, "HomeScreenChannelOneTimeWork") && isDone(workManager, "WatchNextOneTimeWork"));

        ContentResolver resolver = app.getContentResolver();
        printRows(resolver, TvContract.Channels.CONTENT_URI, "channel", TvContract.Channels.COLUMN_DISPLAY_NAME);
        printRows(resolver, TvContract.PreviewPrograms.CONTENT_URI, "preview program", TvContract.PreviewPrograms.COLUMN_TITLE);
        printRows(resolver, TvContract.WatchNextPrograms.CONTENT_URI, "watch next", TvContract.WatchNextPrograms.COLUMN_TITLE);
    }

    /** True once the unique work has run. */
    private static boolean isDone(WorkManager workManager, String uniqueWorkName) {
        try {
            List<WorkInfo> infos = workManager.getWorkInfosForUniqueWork(uniqueWorkName).get();
            return !infos.isEmpty() && infos.get(0).getState().isFinished();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void printRows(ContentResolver resolver, Uri uri, String name, String titleColumn) {
        try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            while (cursor != null && cursor.moveToNext()) {
                host(name + " row " + cursor.getLong(cursor.getColumnIndexOrThrow("_id")) + ": "
                        + cursor.getString(cursor.getColumnIndexOrThrow(titleColumn)));
            }
        }
    }

    /** Idles the main looper until the condition holds, for 20 s at the most. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static void host(String line) {
        System.out.println("[host] " + line);
    }
}
