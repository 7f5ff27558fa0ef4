/*
 * Robolectric tests of start-up and engine hand-off. The first launch copies the web app into the
 * files directory and stamps version.txt with the package's lastUpdateTime. A matching stamp skips
 * the copy, and a failed copy ends in the error state. Once surfaces exist, the engine is started
 * and fed frames, deep links and window events, each checked through calls(name).
 */
package com.apple.atve.sony.appletv;

import static com.apple.atve.sony.appletv.AppHarness.calls;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.apple.atve.host.ShadowNative;
import com.apple.atve.luna.Native;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

/** Jobs 1 to 4: start and install, engine start and frames, deep links, window visibility. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = AppHarness.QUALIFIERS)
public class StartAndEngineTest {

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * The package's lastUpdateTime as a decimal string, the value version.txt must hold.
     */
    private static String apkStamp() throws Exception {
        android.content.Context context = RuntimeEnvironment.getApplication();
        return Long.toString(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).lastUpdateTime);
    }

    @Test
    public void startInstallsTheWebAppAndShowsTheSplash() throws Exception {
        AppHarness harness = AppHarness.launch();

        File files = harness.activity.getFilesDir();
        assertEquals(App.State.STATE_RUNNING, harness.app.state);
        assertTrue(new File(files, "app/main.js").isFile());
        // The file must hold exactly the stamp, with nothing after it, because read returns the
        // whole file.
        assertEquals(apkStamp(), read(new File(files, "version.txt")));
        assertEquals(View.VISIBLE, harness.activity.findViewById(R.id.splashScreen).getVisibility());
    }

    @Test
    public void aSecondStartWithTheSameStampSkipsExtraction() throws Exception {
        File files = RuntimeEnvironment.getApplication().getFilesDir();
        new File(files, "app").mkdirs();
        // A marker file and a matching stamp are written before launch. The marker surviving
        // unchanged proves extraction was skipped.
        Files.write(new File(files, "app/main.js").toPath(), "installed before".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(files, "version.txt").toPath(), apkStamp().getBytes(StandardCharsets.UTF_8));

        AppHarness harness = AppHarness.launch();

        assertEquals(App.State.STATE_RUNNING, harness.app.state);
        assertEquals("installed before", read(new File(files, "app/main.js")));
    }

    @Test
    public void anInstallThatFailsPartWayShowsTheErrorText() throws Exception {
        File files = RuntimeEnvironment.getApplication().getFilesDir();
        // Replacing the files directory with a plain file at the same path makes writes beneath it
        // fail. The app must then show STATE_ERROR and the status text.
        Files.delete(files.toPath());
        assertTrue(files.createNewFile());

        AppHarness harness = AppHarness.launch();

        assertEquals(App.State.STATE_ERROR, harness.app.state);
        assertTrue(((TextView) harness.activity.findViewById(R.id.statusTextView)).getText().toString()
                .startsWith("Error - try reinstalling"));
    }

    @Test
    public void theEngineStartsOnTheFirstSurfaceAndHidesTheSplashOnAFrame() throws Exception {
        // The args extra reaches initLuna as its last argument, printed as [-a, b].
        Intent intent = new Intent(Intent.ACTION_MAIN).putExtra("args", new String[] {"-a", "b"});
        AppHarness harness = AppHarness.launch(intent).withSurfaces();
        String path = harness.activity.getFilesDir().getCanonicalPath();

        assertEquals(Arrays.asList("initLuna(" + path + ", 1920, 1080, 160, 160, 60, [-a, b])"), calls("initLuna"));
        assertEquals(Arrays.asList("surfaceDimensionsChanged(1920, 1080, 160, 160)"), calls("surfaceDimensionsChanged"));
        // The splash is removed from the layout rather than hidden, so findViewById returns null.
        assertNull(harness.activity.findViewById(R.id.splashScreen));

        // A second surface must not restart the engine. initLuna stays at one call,
        // surfaceRestored is posted, and the 1280 by 720 size follows the first one.
        harness.app.renderer.onSurfaceCreated(null, null, 1280, 720);
        harness.app.renderer.onSurfaceChanged(null, 1280, 720);
        assertEquals(1, calls("initLuna").size());
        assertEquals(Arrays.asList("surfaceRestored()"), calls("surfaceRestored"));
        assertEquals("surfaceDimensionsChanged(1280, 720, 160, 160)", calls("surfaceDimensionsChanged").get(1));
    }

    @Test
    public void anEngineThatTerminatesFinishesTheActivity() throws Exception {
        AppHarness harness = AppHarness.launch().withSurfaces();
        ShadowNative.frameResult = Native.FRAME_RESULT_APP_TERMINATED;

        // onDrawFrame runs on its own thread. The thread is a daemon so a draw that never returns
        // cannot keep the JVM alive.
        Thread glThread = new Thread(() -> harness.app.renderer.onDrawFrame(null));
        glThread.setDaemon(true);
        glThread.start();

        AppHarness.waitFor(harness.activity::isFinishing);
    }

    @Test
    public void deepLinksReachTheEngineAtLaunchAndAtOnceLater() throws Exception {
        Intent launch = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.test/show?name=a%20b"));
        AppHarness harness = AppHarness.launch(launch);
        // No deep link is sent before the engine runs. The launch link is held until withSurfaces
        // and then delivered decoded, with %20 becoming a space.
        assertTrue(calls("deepLink").isEmpty());

        harness.withSurfaces();
        assertEquals(Arrays.asList("deepLink(https://example.test/show?name=a b)"), calls("deepLink"));

        harness.controller.newIntent(new Intent(Intent.ACTION_MAIN)
                .putExtra("com.apple.sony.sonySelect.deepLinkUri", "https%3A%2F%2Fexample.test%2Fmovie%3Fid%3D7+8"));
        assertEquals("deepLink(https://example.test/movie?id=7 8)", calls("deepLink").get(1));

        // Text with a broken escape, such as 100% or %zz, passes unchanged. When both are present,
        // the data URI is sent before the extra.
        harness.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.test/show?off=100%"))
                .putExtra("com.apple.sony.sonySelect.deepLinkUri", "id%zz"));
        assertEquals(Arrays.asList("deepLink(https://example.test/show?off=100%)", "deepLink(id%zz)"),
                calls("deepLink").subList(2, 4));
    }

    @Test
    public void windowEventsFollowTheActivityOnceTheEngineRuns() throws Exception {
        AppHarness harness = AppHarness.launch();
        assertTrue(calls("postLunaEvent").isEmpty());

        harness.withSurfaces();
        harness.controller.pause();
        harness.controller.resume();
        harness.controller.pause().stop().destroy();

        // Event 1 is posted when the engine starts on the already resumed activity, then pause and
        // resume alternate 4 and 1. The last three entries follow stop and destroy.
        assertEquals(Arrays.asList("postLunaEvent(1)", "postLunaEvent(4)", "postLunaEvent(1)", "postLunaEvent(4)",
                "postLunaEvent(0)", "postLunaEvent(2)", "postLunaEvent(3)"), calls("postLunaEvent"));
    }
}
