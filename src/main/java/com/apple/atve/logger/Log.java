package com.apple.atve.logger;

/**
 * The app's log. Each line goes to android.util.Log under the given tag.
 */
public class Log {
    /**
     * Set once the engine has been initialised; log lines written before that come from the
     * Java side alone.
     */
    private static volatile boolean sLunaInitialized = false;

    public static void setLunaInitialized(boolean initialized) {
        sLunaInitialized = initialized;
    }

    public static int d(String tag, String msg) {
        return android.util.Log.d(tag, msg);
    }

    public static int i(String tag, String msg) {
        return android.util.Log.i(tag, msg);
    }

    public static int w(String tag, String msg) {
        return android.util.Log.w(tag, msg);
    }

    public static int e(String tag, String msg) {
        return android.util.Log.e(tag, msg);
    }
}
