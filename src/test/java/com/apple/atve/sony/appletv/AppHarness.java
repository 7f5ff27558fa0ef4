package com.apple.atve.sony.appletv;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.tv.TvContract;
import android.os.Looper;
import android.view.Display;
import android.view.SurfaceView;

import androidx.work.testing.WorkManagerTestInitHelper;

import com.apple.atve.generic.PlayerHelper;
import com.apple.atve.host.AndroidKeyStoreStandIn;
import com.apple.atve.host.ContentServer;
import com.apple.atve.host.RunApp;
import com.apple.atve.host.ShadowNative;
import com.apple.atve.host.TvProviderStandIn;
import com.apple.atve.luna.AppInstaller;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Starts the app as the host does: a new process (the app's statics as a process starts them),
 * the stand-ins, MainActivity and the web-app install, then the surfaces.
 */
public class AppHarness {
    public static final int WIDTH = 1920;
    public static final int HEIGHT = 1080;
    public static final String QUALIFIERS = "w1920dp-h1080dp-land-television-mdpi";

    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    public final App app;

    private AppHarness(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        app = App.getApplication();
    }

    /** Resets what a new process would start without, and the host's stand-ins. */
    public static void newProcess() {
        ReflectionHelpers.setStaticField(MainActivity.class, "mAppInstaller", null);
        ReflectionHelpers.setStaticField(MainActivity.class, "mLastState", AppInstaller.State.STATE_INVALID);
        ReflectionHelpers.setStaticField(PlayerHelper.class, "sPlayerHelperSingleton", null);
        ShadowNative.reset();
        AndroidKeyStoreStandIn.install();
        ContentServer.start();
        Display display = ShadowDisplay.getDefaultDisplay();
        if (display.getHdrCapabilities() == null) {
            shadowOf(display).setDisplayHdrCapabilities(Display.DEFAULT_DISPLAY, 0f, 0f, 0f);
        }
        Robolectric.setupContentProvider(TvProviderStandIn.class, TvContract.AUTHORITY);
        WorkManagerTestInitHelper.initializeTestWorkManager(RuntimeEnvironment.getApplication());
    }

    /** Launches MainActivity in a new process and waits for the web-app install to end. */
    public static AppHarness launch(Intent intent) {
        newProcess();
        AppHarness harness = new AppHarness(intent);
        waitFor(() -> harness.app.state == App.State.STATE_RUNNING || harness.app.state == App.State.STATE_ERROR);
        return harness;
    }

    public static AppHarness launch() {
        return launch(new Intent(Intent.ACTION_MAIN));
    }

    /** The video surface and the GL surface come up, and the engine draws a frame. */
    public AppHarness withSurfaces() {
        SurfaceView video = activity.findViewById(R.id.videoSurfaceView);
        activity.surfaceCreated(video.getHolder());
        app.renderer.onSurfaceCreated(null, null, WIDTH, HEIGHT);
        app.renderer.onSurfaceChanged(null, WIDTH, HEIGHT);
        app.renderer.onDrawFrame(null);
        idle();
        return this;
    }

    /** The engine calls so far whose line starts with the given method name. */
    public static List<String> calls(String method) {
        List<String> calls = new ArrayList<>();
        for (String call : ShadowNative.calls()) {
            if (call.startsWith(method + "(")) calls.add(call);
        }
        return calls;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void waitFor(BooleanSupplier condition) {
        RunApp.waitFor(condition);
    }
}
