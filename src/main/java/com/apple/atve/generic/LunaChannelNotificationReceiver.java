/*
 * Schedules refresh runs of the home-screen channel worker and the Watch Next worker through
 * WorkManager. Each worker has one unique periodic work name and one unique one-time work name.
 * Program-initialise and screen-on broadcasts enqueue one-time refreshes of both rows. A
 * hidden-program broadcast enqueues a separate, non-unique run of the matching worker, which
 * carries the program id in its input data under that worker's delete key. The static setup
 * methods can be called from outside a broadcast to replace a periodic schedule or to ask for an
 * immediate refresh.
 */
package com.apple.atve.generic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.tv.TvContract;

import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.apple.atve.logger.Log;

import java.util.concurrent.TimeUnit;

/**
 * Schedules the home-screen channel and Watch Next workers, and turns the TV system's broadcasts
 * (programs to initialise, a program the user hid) and the screen coming on into worker runs.
 */
public class LunaChannelNotificationReceiver extends BroadcastReceiver {

    private static final String TAG                          = "LunaChannelReceiver";
    /**
     * WorkManager keeps at most one schedule per unique name. Periodic and one-time work use
     * separate names, so a one-time refresh can coexist with the periodic schedule instead of
     * replacing it.
     */
    private static final String HOME_SCREEN_PERIODIC_WORK    = "HomeScreenChannelPeriodicWork";
    private static final String HOME_SCREEN_ONE_TIME_WORK    = "HomeScreenChannelOneTimeWork";
    private static final String WATCH_NEXT_PERIODIC_WORK     = "WatchNextPeriodicWork";
    private static final String WATCH_NEXT_ONE_TIME_WORK     = "WatchNextOneTimeWork";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.d(TAG, "onReceive: " + action);

        // Screen-on broadcasts only arrive through the runtime registration in
        // registerScreenEvents, because the platform does not deliver them to manifest receivers.
        if (TvContract.ACTION_INITIALIZE_PROGRAMS.equals(action) || Intent.ACTION_SCREEN_ON.equals(action)) {
            setupHomeScreenOneTimeRequest(context);
            setupWatchNextOneTimeRequest(context);
        } else if (TvContract.ACTION_PREVIEW_PROGRAM_BROWSABLE_DISABLED.equals(action)) {
            // A broadcast without the id extra yields -1, which is handed to the worker unchanged.
            long programId = intent.getLongExtra(TvContract.EXTRA_PREVIEW_PROGRAM_ID, -1);
            enqueueDelete(context, LunaHomeScreenChannelWorker.class, LunaHomeScreenChannelWorker.DELETE_PROGRAM_ID_ARG, programId);
        } else if (TvContract.ACTION_WATCH_NEXT_PROGRAM_BROWSABLE_DISABLED.equals(action)) {
            long programId = intent.getLongExtra(TvContract.EXTRA_WATCH_NEXT_PROGRAM_ID, -1);
            enqueueDelete(context, LunaWatchNextChannelWorker.class, LunaWatchNextChannelWorker.DELETE_PROGRAM_ID_ARG, programId);
        }
    }

    /**
     * Registers this receiver for the screen coming on, which refreshes both rows.
     */
    public void registerScreenEvents(Context context) {
        context.registerReceiver(this, new IntentFilter(Intent.ACTION_SCREEN_ON));
    }

    /**
     * A later call replaces the schedule (the worker calls this with the server's max-age) without
     * stopping a run in progress.
     */
    public static void setupHomeScreenChannelPeriodicRequest(Context context, long startSeconds, long intervalSeconds) {
        setupPeriodicRequest(context, LunaHomeScreenChannelWorker.class, HOME_SCREEN_PERIODIC_WORK, startSeconds, intervalSeconds);
    }

    public static void setupWatchNextPeriodicRequest(Context context, long startSeconds, long intervalSeconds) {
        setupPeriodicRequest(context, LunaWatchNextChannelWorker.class, WATCH_NEXT_PERIODIC_WORK, startSeconds, intervalSeconds);
    }

    /**
     * A run already waiting is kept, so repeated calls do not stack runs.
     */
    public static void setupHomeScreenOneTimeRequest(Context context) {
        setupOneTimeRequest(context, LunaHomeScreenChannelWorker.class, HOME_SCREEN_ONE_TIME_WORK);
    }

    public static void setupWatchNextOneTimeRequest(Context context) {
        setupOneTimeRequest(context, LunaWatchNextChannelWorker.class, WATCH_NEXT_ONE_TIME_WORK);
    }

    private static void setupPeriodicRequest(Context context, Class<? extends ListenableWorker> worker, String name,
                                             long startSeconds, long intervalSeconds) {
        Log.d(TAG, name + ": start in " + startSeconds + " s, then every " + intervalSeconds + " s");
        // The interval is the repeat period and the initial delay applies only to the first run.
        // WorkManager raises periodic intervals below its 15-minute minimum, so an intervalSeconds
        // of 300 still repeats every 15 minutes.
        PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(worker, intervalSeconds, TimeUnit.SECONDS)
                .setInitialDelay(startSeconds, TimeUnit.SECONDS)
                .build();
        // When no schedule has this name yet, a new one is created. Otherwise UPDATE swaps in the
        // new timing for the existing one.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(name, ExistingPeriodicWorkPolicy.UPDATE, request);
    }

    private static void setupOneTimeRequest(Context context, Class<? extends ListenableWorker> worker, String name) {
        Log.d(TAG, name + ": run now");
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(worker).build();
        // KEEP discards the new request while a run with this name is still pending or running, so
        // a screen-on during a refresh adds nothing. Once the earlier run finishes, the next call
        // enqueues afresh.
        WorkManager.getInstance(context).enqueueUniqueWork(name, ExistingWorkPolicy.KEEP, request);
    }

    /**
     * Each hidden program gets its own run, so none is dropped.
     */
    private static void enqueueDelete(Context context, Class<? extends ListenableWorker> worker, String argName, long programId) {
        Log.d(TAG, worker.getSimpleName() + ": delete program " + programId);
        // The input data is how the worker learns which program to delete. The key is the worker's
        // own constant, so the worker and this receiver agree on the name.
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(worker)
                .setInputData(new Data.Builder().putLong(argName, programId).build())
                .build();
        WorkManager.getInstance(context).enqueue(request);
    }
}
