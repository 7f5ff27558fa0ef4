/*
 * Connects a modified GL surface view's render callbacks, and Android activity and HDMI lifecycle
 * events, to the native luna engine through Native. The first surface creation starts the engine
 * with the surface size, display dpi, refresh rate and any "args" extras from a pending deep-link
 * intent; later creations only call surfaceRestored. Lifecycle events set an activity state and an
 * HDMI flag, and updateWindowVisibility turns these into a window state, posting maximize, unfocus
 * or minimize events once launched. Before launch the window state is only stored, and
 * onSurfaceCreated replays it. mLaunched, mWindowState and mDeepLinkIntent are written under the
 * instance lock.
 */
package com.apple.atve.luna;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.opengl.ModdedGLSurfaceView;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.apple.atve.logger.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class LunaRenderer implements ModdedGLSurfaceView.Renderer {
    private static final String TAG = "ModdedGLSurfaceView.Render";

    /**
     * Called from onDrawFrame on every FRAME_RESULT_FRAME_DRAWN result, and the renderer keeps the
     * reference, so an implementation that must act only once has to guard itself.
     */
    public interface FirstFrameDrawnCallback {
        void onFirstFrameDrawn();
    }

    /**
     * Called at most once: onDrawFrame drops the reference right after calling it on
     * FRAME_RESULT_APP_TERMINATED.
     */
    public interface LunaTerminatedCallback {
        void onLunaTerminatedCallback();
    }

    public enum StateEvent {
        STATE_EVENT_ACTIVITY_CREATED,
        STATE_EVENT_ACTIVITY_RUNNING,
        STATE_EVENT_ACTIVITY_PAUSED,
        STATE_EVENT_ACTIVITY_RESUMED,
        STATE_EVENT_ACTIVITY_DESTROYED,
        STATE_EVENT_ACTIVITY_STOPPED,
        STATE_EVENT_HDMI_CONNECTED,
        STATE_EVENT_HDMI_DISCONNECTED,
        STATE_EVENT_ACTIVITY_SURFACE_DESTROYED
    }

	/**
	 * Only RUNNING and LOST_FOCUS can give a visible or unfocused window; every other value gives
	 * NOT_VISIBLE in updateWindowVisibility.
	 */
	private enum ActivityState {
		ACTIVITY_STATE_UNINITIALIZED,
		ACTIVITY_STATE_CREATED,
		ACTIVITY_STATE_PAUSED,
		ACTIVITY_STATE_RUNNING,
		ACTIVITY_STATE_STOPPED,
		ACTIVITY_STATE_DESTROYED,
		ACTIVITY_STATE_SURFACE_DESTROYED,
		ACTIVITY_STATE_LOST_FOCUS,
	}

	/**
	 * Each value maps to one LUNA_EVENT_WINDOW_* code; the field holding it is the last state
	 * posted, or queued for replay at launch.
	 */
	private enum WindowState {
		WINDOW_STATE_NOT_VISIBLE,
		WINDOW_STATE_VISIBLE,
		WINDOW_STATE_NO_FOCUS,
	}

    /**
     * Captured once at construction; its metrics and refresh rate are read again on each surface
     * creation and change.
     */
    private Display mDisplay;
    /**
     * Becomes true only at the end of the first onSurfaceCreated, and chooses between initLuna and
     * surfaceRestored. It also decides whether window events and deep links go to the engine now
     * or wait for launch.
     */
    private boolean mLaunched;
    /**
     * Starts false and is reset on ACTIVITY_CREATED, so the window stays NOT_VISIBLE until an
     * HDMI_CONNECTED event arrives.
     */
    private boolean mHdmiConnected = false;
    WindowState mWindowState;
    ActivityState mActivityState = ActivityState.ACTIVITY_STATE_UNINITIALIZED;
    /**
     * Read only when the engine is first started, so it must be set before the first surface
     * creation; if it is never set, initLuna receives null.
     */
    private String mPath;

    /**
     * Pending single-use intent: executeDeepLink clears it, and its "args" extras are read only at
     * launch.
     */
    private Intent mDeepLinkIntent;
    private FirstFrameDrawnCallback firstFrameDrawnCallback;
    private LunaTerminatedCallback mLunaTerminatedCallback;

    public LunaRenderer(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        mDisplay = wm.getDefaultDisplay();

        mLaunched = false;
        mWindowState = WindowState.WINDOW_STATE_NOT_VISIBLE;
        mDeepLinkIntent = null;
        firstFrameDrawnCallback = null;
        mLunaTerminatedCallback = null;
    }

	/** Returns whether the luna engine has been launched. */
	public boolean isLaunched() {
		return mLaunched;
	}

    /**
     * Registers a callback that is notified each time a frame has been drawn.
     */
    public void registerFirstFrameDrawnCallback(FirstFrameDrawnCallback callback) {
        firstFrameDrawnCallback = callback;
    }

    public void registerLunaTerminatedCallback(LunaTerminatedCallback callback) {
        mLunaTerminatedCallback = callback;
    }

    /**
     * Synchronized with the launch block in onSurfaceCreated. An intent set before launch is
     * delivered there, and one set afterwards is delivered here at once. A newer intent replaces
     * an older one that has not yet been delivered.
     */
    public synchronized void setDeepLinkIntent(Intent intent) {
        mDeepLinkIntent = intent;
        if (mLaunched) {
            executeDeepLink();
        }
    }

    public void setPath(String path) {
        mPath = path;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config, int width, int height) {
        // Stays null unless the pending intent carries a String[] extra under "args".
        String[] arguments = null;
        Log.d(TAG, "LunaRenderer::onSurfaceCreated()");

        if (!mLaunched) {
            DisplayMetrics metrics = new DisplayMetrics();
            // Truncated to an int, for example 59.94 Hz becomes 59.
            int refreshRate = (int) mDisplay.getRefreshRate();
            mDisplay.getMetrics(metrics);

            Log.d(TAG, "xdpi: " + metrics.xdpi + "ydpi: " + metrics.ydpi);

            if (mDeepLinkIntent != null) {
                Bundle bundle = mDeepLinkIntent.getExtras();
                if (bundle != null) {
                    arguments = bundle.getStringArray("args");
                    Log.d("launch", "Forwarding intent extra arguments to the engine");
                }
            }

            Native.initLuna(mPath,
                    width, height, (int) metrics.xdpi, (int) metrics.ydpi, refreshRate, arguments);

            Log.setLunaInitialized(true);
        } else {
            Log.d(TAG, "surfaceRestored");
            // A recreated surface only tells the running engine to restore; the engine is not
            // started again.
            Native.surfaceRestored();
        }

        // Checking and setting mLaunched under the same lock as setDeepLinkIntent and
        // updateWindowVisibility means a window change or intent that arrives during launch is
        // replayed here or handled by its caller once mLaunched is true, and never dropped.
        synchronized (this) {
            if (mLaunched == false) {
                // At start, the window state is defaulted to NOT_VISIBLE
                switch (mWindowState) {
                // Replays the window state recorded before launch; NOT_VISIBLE posts nothing.
                case WINDOW_STATE_VISIBLE:
                    Log.d(TAG, "post window MAXIMIZED event at launch");
                    Native.postLunaEvent(Native.LUNA_EVENT_WINDOW_MAXIMIZED);
                    break;
                case WINDOW_STATE_NO_FOCUS:
                    Log.d(TAG, "post window UNFOCUSED event at launch");
                    Native.postLunaEvent(Native.LUNA_EVENT_WINDOW_UNFOCUSED);
                    break;
                case WINDOW_STATE_NOT_VISIBLE:
                    break;
                }

                // Runs before mLaunched is set, so an intent stored before launch is delivered
                // exactly once, here.
                executeDeepLink();

                mLaunched = true;
            }
        }
    }

    public Intent getDeepLinkIntent() {
        return mDeepLinkIntent;
    }

    public void executeDeepLink() {
        if (mDeepLinkIntent != null) {
            Uri uri = mDeepLinkIntent.getData();
            if (uri != null) {
                String uriStr = uri.toString();
                Log.d("Deeplink", "Receiving Deep Link URI from command: " + uriStr);

                try {
                    uriStr = URLDecoder.decode(uriStr, StandardCharsets.UTF_8.name());
                } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                    Log.d("Deeplink","executeDeepLink: " + e);
                }

                Log.d("Deeplink", "Sending Deep Link URI to Native: " + uriStr);
                Native.deepLink(uriStr);
            }
            // Single shot intent
            mDeepLinkIntent = null;
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        Log.d(TAG, "Surface Changed width:" + width + " height:" + height);

        DisplayMetrics metrics = new DisplayMetrics();
        mDisplay.getMetrics(metrics);
        // Passes the new size with the display's current dpi; the launch state is left unchanged.
        Native.surfaceDimensionsChanged(width, height,
                (int) metrics.xdpi, (int) metrics.ydpi);
    }

    @Override
    public boolean onDrawFrame(GL10 gl) {
        int result = Native.drawFrame();
        if (result == Native.FRAME_RESULT_FRAME_DRAWN) {
            if (firstFrameDrawnCallback != null) {
                firstFrameDrawnCallback.onFirstFrameDrawn();
            }
            return true;
        } else if (result == Native.FRAME_RESULT_APP_TERMINATED) {
            try {
                if (mLunaTerminatedCallback != null) {
                    mLunaTerminatedCallback.onLunaTerminatedCallback();
                    mLunaTerminatedCallback = null;
                }

                // After termination, each later call sleeps 5 seconds before returning false,
                // which slows the draw loop; an interruption is ignored.
                Thread.sleep(5000);
            } catch (java.lang.InterruptedException e) {
            }
        }
        return false;
    }

	/** Checks the current activity/HDMI state and issues changes in luna window visibility. */
	private void updateWindowVisibility() {
		// With HDMI disconnected the result is always NOT_VISIBLE. With HDMI connected, RUNNING
		// gives VISIBLE, LOST_FOCUS gives NO_FOCUS, and everything else gives NOT_VISIBLE. For
		// example, HDMI connected followed by a PAUSED event gives NO_FOCUS, which posts
		// UNFOCUSED.
		final WindowState newWindowState;
		if (!mHdmiConnected) {
			// If we have no HDMI connection, hide the luna window
			newWindowState = WindowState.WINDOW_STATE_NOT_VISIBLE;
		} else {
			// If we have an HDMI connection, the window state depends on the activity
			if (mActivityState.equals(ActivityState.ACTIVITY_STATE_RUNNING)) {
				newWindowState = WindowState.WINDOW_STATE_VISIBLE;
			} else if (mActivityState.equals(ActivityState.ACTIVITY_STATE_LOST_FOCUS)) {
				newWindowState = WindowState.WINDOW_STATE_NO_FOCUS;
			} else {
				newWindowState = WindowState.WINDOW_STATE_NOT_VISIBLE;
			}
		}

        Log.d(TAG, "updateWindowVisibility: " + newWindowState + " (state:" + mActivityState.name() + ", HDMI:"+ mHdmiConnected + ")");
		// Don't do anything if the window state did not change
		if (mWindowState == newWindowState) {
			return;
		}

        synchronized (this) {
			mWindowState = newWindowState;

			// Don't do anything until we've launched the luna engine
            if (mLaunched == false)
            {
				// Before launch the new state is only stored, and onSurfaceCreated posts it.
				return;
			}

			switch (mWindowState) {
			case WINDOW_STATE_VISIBLE:
                Log.d(TAG, "post window MAXIMIZED event");
				Native.postLunaEvent(Native.LUNA_EVENT_WINDOW_MAXIMIZED);
				break;
			case WINDOW_STATE_NO_FOCUS:
                Log.d(TAG, "post window UNFOCUS event");
				Native.postLunaEvent(Native.LUNA_EVENT_WINDOW_UNFOCUSED);
				break;
			case WINDOW_STATE_NOT_VISIBLE:
                Log.d(TAG, "post window MINIMIZED event");
				Native.postLunaEvent(Native.LUNA_EVENT_WINDOW_MINIMIZED);
				break;
			}
		}
	}

	/**
	 * Most events update state and then recompute visibility. CREATED only resets the activity
	 * state and clears the HDMI flag, without posting anything. STOPPED first recomputes
	 * visibility, which may post MINIMIZED, and then posts ACTIVITY_STOP. DESTROYED posts
	 * ACTIVITY_DESTROY without recomputing visibility. STOPPED and DESTROYED post even before
	 * launch.
	 */
	public void onStateEvent(StateEvent event) {
		switch (event) {
		case STATE_EVENT_ACTIVITY_CREATED:
            mActivityState = ActivityState.ACTIVITY_STATE_CREATED;
            mHdmiConnected = false;
            break;
        case STATE_EVENT_ACTIVITY_RUNNING:
			mActivityState = ActivityState.ACTIVITY_STATE_RUNNING;
			updateWindowVisibility();
			break;
        case STATE_EVENT_ACTIVITY_RESUMED:
            mActivityState = ActivityState.ACTIVITY_STATE_RUNNING;
            updateWindowVisibility();
            break;
		case STATE_EVENT_ACTIVITY_PAUSED:
			mActivityState = ActivityState.ACTIVITY_STATE_LOST_FOCUS;
			updateWindowVisibility();
			break;
		case STATE_EVENT_ACTIVITY_STOPPED:
			mActivityState = ActivityState.ACTIVITY_STATE_STOPPED;
			updateWindowVisibility();
			Native.postLunaEvent(Native.LUNA_EVENT_ACTIVITY_STOP);
            break;
        case STATE_EVENT_ACTIVITY_DESTROYED:
			mActivityState = ActivityState.ACTIVITY_STATE_DESTROYED;
			Native.postLunaEvent(Native.LUNA_EVENT_ACTIVITY_DESTROY);
            break;
        case STATE_EVENT_ACTIVITY_SURFACE_DESTROYED:
			mActivityState = ActivityState.ACTIVITY_STATE_SURFACE_DESTROYED;
			updateWindowVisibility();
			break;
		case STATE_EVENT_HDMI_CONNECTED:
			mHdmiConnected = true;
			updateWindowVisibility();
			break;
		case STATE_EVENT_HDMI_DISCONNECTED:
			mHdmiConnected = false;
			updateWindowVisibility();
			break;
		}
	}
}
