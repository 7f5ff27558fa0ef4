/*
 * Keeps a TV home-screen preview channel in step with the program list from
 * LunaHomeScreenDataProcessor, and saves its own bookkeeping as JSON so that it survives restarts.
 * doWork lets one run at a time through a static single-permit semaphore. It reloads the stored
 * state from file when no displayed programs are held in memory, then either refreshes the channel
 * or deletes the one program whose id arrived in the input data. A refresh creates the channel if
 * no id is stored, removes programs the system marks non-browsable, replaces every previously
 * inserted program with the current list minus excluded ids, and schedules the next run.
 */
package com.apple.atve.generic;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import androidx.tvprovider.media.tv.Channel;
import androidx.tvprovider.media.tv.ChannelLogoUtils;
import androidx.tvprovider.media.tv.PreviewProgram;
import androidx.tvprovider.media.tv.TvContractCompat;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.apple.atve.logger.Log;
import com.google.gson.Gson;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/*------------------------------------------------------------------*//**
@ingroup APPLE_TV

@file LunaHomeScreenChannelWorker

@brief This file contains the impl class for the Luna Home Screen Channel Support.

*//*-------------------------------------------------------------------*/

public class LunaHomeScreenChannelWorker extends Worker {

    /* ===============================================================================================================
       PRIVATE CONSTANTS
       =============================================================================================================== */

    private static final String TAG = "LunaHomeScreenWorker";


    /**
     * Internal provider id stamped on the channel row when it is created.
     */
    private static final String DEFAULT_CHANNEL_ID = "HOME_SCREEN_DEFAULT_CHANNEL_ID";

    /**
     * App link set on the channel itself, used when the channel rather than one of its programs is
     * opened.
     */
    private static final String APPLETV_DEEPLINK = "https://tv.apple.com/Watch-Now";

    /**
     * File that s_jsonDataFile writes the Gson form of s_homeScreenDataStore to and reads it back
     * from.
     */
    private static final String HOME_SCREEN_FILENAME = "homescreen.json";

/* ===============================================================================================================
   STORED DATA AND PUBLIC CONSTANTS
   =============================================================================================================== */

    private static class HomeScreenStoredData {
        /**
         * Content ids (entry.getId() values) the user has hidden; updateDefaultChannel skips them,
         * so a refresh does not bring them back.
         */
        private HashSet<String> m_excludedPrograms;
        /**
         * Maps the provider row id of each inserted preview program to the content id it was built
         * from. A hide request that carries a row id can then be turned into an exclusion, and the
         * next refresh knows which rows to delete.
         */
        private HashMap<Long, String> m_displayedPrograms;
        /**
         * Provider id of the channel. It is null until createDefaultChannel succeeds or a saved
         * value is read from file, and doWork treats null as the signal to create the channel.
         */
        private Long m_channelId;

        /**
         * Starts with empty collections so the in-memory store can be used before any file has
         * been read.
         */
        public HomeScreenStoredData() {
            m_excludedPrograms = new HashSet<String>();
            m_displayedPrograms = new HashMap<Long, String>();
        }
    }

    /**
     * Input-data key whose long value is the preview program row id to delete; when the key is
     * absent doWork reads -1 and takes the refresh path instead.
     */
    public static final String DELETE_PROGRAM_ID_ARG = "";

    /* ===============================================================================================================
       VARIABLES
       =============================================================================================================== */
    public static HomeScreenStoredData s_homeScreenDataStore = new HomeScreenStoredData();
    /**
     * Supplies the program list, channel display name and max age used by updateDefaultChannel and
     * doWork.
     */
    private LunaHomeScreenDataProcessor m_homeScreenDataProcessor;
    /**
     * Single-permit semaphore shared by every worker instance, so only one doWork reads or changes
     * the static store and the file at a time.
     */
    private static java.util.concurrent.Semaphore s_lock = new java.util.concurrent.Semaphore(1);
    /**
     * Refreshed at the start of each updateDefaultChannel and passed to the processor when
     * fetching programs.
     */
    private UserData m_userData;
    /**
     * Shared helper that performs the actual file reads and writes for HOME_SCREEN_FILENAME.
     */
    private static JsonDataFile s_jsonDataFile = new JsonDataFile();

    /* ===============================================================================================================
       PUBLIC METHODS
       =============================================================================================================== */

    public LunaHomeScreenChannelWorker(Context context,
                                       WorkerParameters workerParameters) {
        super(context, workerParameters);
        m_userData = new UserData(context);
        m_homeScreenDataProcessor = new LunaHomeScreenDataProcessor(context);
    }


    @Override
    public Result doWork() {

        Log.d(TAG, "doWork TIME_STAMP: " + new java.text.SimpleDateFormat("yyyy.MM.dd.HH.mm.ss").format(new java.util.Date()));
        Log.d(TAG, "The current Android API level is: " + android.os.Build.VERSION.SDK_INT);

        // Preview channels need API 26; on older devices the job reports success so it ends
        // without doing anything or failing.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
            Log.d(TAG, "HomeScreen channel is not supported on Android versions below Android O (API level 26)");
            return Result.success();
        }

        try
        {
            // The permit is taken inside the try so the finally releases it on every path,
            // including exceptions thrown by the steps below.
            s_lock.acquireUninterruptibly();

            // An empty displayed map is taken to mean the store has not been loaded yet in this
            // process; a successful read replaces the whole store object, channel id included.
            if (s_homeScreenDataStore.m_displayedPrograms.isEmpty() == true) {
                if (true == readHomeScreenDataFromFile(getApplicationContext())) {
                    Log.d(TAG, "doWork() - HomeScreen data read from file: " + HOME_SCREEN_FILENAME);
                } else {
                    Log.d(TAG, "doWork() - HomeScreen data NOT read from file: " + HOME_SCREEN_FILENAME);
                }
            }

            // -1 is returned when the key is absent, which marks a scheduled refresh rather than a
            // hide request.
            long entryId = getInputData().getLong(DELETE_PROGRAM_ID_ARG, -1);
            if (entryId == -1) {
                // No channel id in memory or in the file, so a new channel is inserted before any
                // programs are added to it.
                if (s_homeScreenDataStore.m_channelId == null){
                    Log.d(TAG, "Channel ID not found in File");
                    createDefaultChannel(getApplicationContext());
                }

                // Runs before the refresh so that programs the user removed through the system UI
                // are added to the exclusion list before the new list is filtered.
                removeChannelNonBrowsablePrograms();

                updateDefaultChannel(getApplicationContext());

                // The next run is spaced by the data's max age, raised to at least 900 seconds,
                // the shortest period WorkManager accepts for periodic work; for example a max age
                // of 300 or 0 becomes 900, while 3600 stays 3600.
                long periodicityInSeconds = m_homeScreenDataProcessor.getMaxAge();
                Log.d(TAG, "periodicityInSeconds: " +periodicityInSeconds);
                if (periodicityInSeconds < 15 * 60) {
                    periodicityInSeconds = 15 * 60;
                    Log.d(TAG, "Using default periodicity for the next Home Screen Periodic request.");
                }

                // Reschedules the periodic refresh, passing the clamped value for both intervals.
                LunaChannelNotificationReceiver.setupHomeScreenChannelPeriodicRequest(getApplicationContext(), periodicityInSeconds, periodicityInSeconds);
            } else {
                /* When a program is hidden on the HomeScreen: entryId has the preview program id */
                deleteProgramId(getApplicationContext(), entryId);
            }
        }
        catch(Exception e)
        {
            // Any failure is only logged; the method still returns success, so WorkManager does
            // not retry this run.
            Log.e(TAG, "Exception in doWork(): " + e);
        }
        finally
        {
            // Releases the permit so the next queued worker can proceed.
            s_lock.release();
        }

        return Result.success();
    }


    /* ===============================================================================================================
       PRIVATE METHODS
       =============================================================================================================== */

    private void createDefaultChannel(Context context) {


        // Describes a preview-type channel row tagged with DEFAULT_CHANNEL_ID and carrying the
        // channel-level app link.
        Channel.Builder builder = new Channel.Builder();
        builder
              .setType(TvContractCompat.Channels.TYPE_PREVIEW)
                /* The App can use this to look up which channel to update. */
                .setInternalProviderId(DEFAULT_CHANNEL_ID)
                /* The deep link to be open when clicking on this channel from TvProvider.
                   The link can be opened by intent.toUri(Intent.URI_INTENT_SCHEME) */
                .setAppLinkIntentUri(Uri.parse(APPLETV_DEEPLINK));

        // The provider returns the new row's URI, whose last segment is the channel id.
        Uri uri = context.getContentResolver().insert(TvContractCompat.Channels.CONTENT_URI, builder.build().toContentValues());

        // On failure m_channelId stays null and nothing is saved, so the next doWork tries to
        // create the channel again.
        if (uri == null || uri.equals(Uri.EMPTY)) {
            Log.e(TAG, "FAILED TO CREATE HOMESCREEN CHANNEL");
        } else {
            s_homeScreenDataStore.m_channelId = ContentUris.parseId(uri);
            Log.e(TAG, "m_channelId is: " + s_homeScreenDataStore.m_channelId.toString());

            // The icon resource is looked up by name at runtime, and its bitmap is stored as the
            // channel logo.
            int iconResId = context.getResources().getIdentifier("appletv_homescreen_channel_icon", "mipmap", context.getPackageName());
            Bitmap iconBitmap = BitmapFactory.decodeResource(context.getResources(), iconResId);

            ChannelLogoUtils.storeChannelLogo(context, s_homeScreenDataStore.m_channelId, iconBitmap);

            // Asks the system to show the new channel on the home screen.
            TvContractCompat.requestChannelBrowsable(context, s_homeScreenDataStore.m_channelId);

            // Saving the new id means later runs reuse this channel instead of inserting another
            // one.
            if (true == writeHomeScreenDataToFile(context)){
                Log.d(TAG, "createDefaultChannel() - HomeScreen data written to the file: " + HOME_SCREEN_FILENAME);
            } else {
                Log.e(TAG, "createDefaultChannel() - HomeScreen data NOT written to the file: " + HOME_SCREEN_FILENAME);
            }
        }
    }

    /**
     * Fetches the current program list, renames the channel, deletes all previously inserted rows
     * and inserts one preview program per non-excluded entry. It records each new row id and then
     * saves the store.
     */
    private void updateDefaultChannel(Context context) {

        Log.d(TAG, "updateDefaultChannel called ");

        // Refreshed before the fetch because the processor builds its list from this user data.
        m_userData.update();

        List<LunaHomeScreenDataProcessor.HomeScreenProgram> programs = m_homeScreenDataProcessor.getPrograms(m_userData);

        // A null list stops the refresh before anything is deleted, so the programs already on
        // screen stay in place.
        if (programs == null) {
            Log.d(TAG, "The list of programs returned is 0");
            return;
        }

        String channelDisplayName = m_homeScreenDataProcessor.getChannelDisplayName();
        Log.d(TAG, "Channel Display name is: " + channelDisplayName);

        Channel.Builder builder = new Channel.Builder().setDisplayName(channelDisplayName);

        // Only the display name is written, since the builder sets no other fields on this update.
        context.getContentResolver().update(
                TvContractCompat.buildChannelUri(s_homeScreenDataStore.m_channelId),
                builder.build().toContentValues(),
                null,
                null
        );

        Log.d(TAG, "Total programs: " + programs.size());

        /* We are assuming that the programs that were added prior to this dump to be stale */
        cleanDisplayedPrograms(context);

        // Each entry is checked against the exclusion set by its raw id, while the row's content
        // id gets the home-screen prefix shared with LunaWatchNextChannelWorker.
        for (LunaHomeScreenDataProcessor.HomeScreenProgram entry: programs) {
            if (s_homeScreenDataStore.m_excludedPrograms.contains(entry.getId()) == false) {
                PreviewProgram previewProgram =
                        new PreviewProgram.Builder()
                                .setChannelId(s_homeScreenDataStore.m_channelId)

                                /* The contentId uniquely identifies the program */
                                .setContentId(LunaWatchNextChannelWorker.PLAY_NEXT_CONTENT_ID_PREFIX_SOURCE_HOME_SCREEN_CHANNEL + entry.getId())

                                .setTitle(entry.getTitle())

                                /* Image Uri can be “http” or “https” address, “content” or “android.resource” scheme URI.
                                And the image file should be one of “png”, “jpg”, “gif” formats. */
                                .setPosterArtUri(Uri.parse(entry.getArtURI()))

                                /* The deep link to be open when clicking on this program from TvProvider.
                                   The link can be opened by intent.toUri(Intent.URI_INTENT_SCHEME) */
                                .setIntentUri(Uri.parse(entry.getIntentURI()))

                                .setType(entry.getType())
                                .build();


                // Inserted through the application context; the returned URI carries the new row
                // id.
                Uri uri = getApplicationContext().getContentResolver().insert(TvContractCompat.PreviewPrograms.CONTENT_URI, previewProgram.toContentValues());
                if (uri != null && !uri.equals(Uri.EMPTY))
                {
                    Long previewProgramId = ContentUris.parseId(uri);
                    // Only rows that were actually inserted are recorded, so
                    // cleanDisplayedPrograms and deleteProgramId later act on real rows only.
                    s_homeScreenDataStore.m_displayedPrograms.put(previewProgramId, entry.getId());
                    Log.d(TAG, entry.getTitle() + " (" + previewProgramId + "/" + entry.getId() + ") + : Added to DISPLAYED List and Home Screen");
                }
                else
                {
                    Log.d(TAG, "Program added to HomeScreen channel FAILED: " + entry.getTitle() + "/" + entry.getId());
                }

                Log.d(TAG, "Inserting HomeScreen PreviewPrograms: " + previewProgram.toString());
            }
        }

        // Saves the new displayed map together with the exclusions and channel id.
        if (true == writeHomeScreenDataToFile(context)){
            Log.d(TAG, "updateDefaultChannel() - HomeScreen data written to the file: " + HOME_SCREEN_FILENAME);
        } else {
            Log.d(TAG, "updateDefaultChannel() - HomeScreen data NOT written to the file: " + HOME_SCREEN_FILENAME);
        }
    }

    /**
     * Deletes every row recorded in the displayed map from the provider and then empties the map.
     * Rows the map does not list are left in the channel.
     */
    private void cleanDisplayedPrograms(Context context) {
        for (Long programId : s_homeScreenDataStore.m_displayedPrograms.keySet()) {
            Log.d(TAG, "DELETED - programId (" + programId + ")/Value(" + s_homeScreenDataStore.m_displayedPrograms.get(programId) + ")");
            context.getContentResolver().delete(TvContractCompat.buildPreviewProgramUri(programId), null, null);
        }

        s_homeScreenDataStore.m_displayedPrograms.clear();
        if (s_homeScreenDataStore.m_displayedPrograms.isEmpty() == true) {
            Log.d(TAG, "Cleared the programs displayed");
        }
    }

    /**
     * Always deletes the given row from the provider. Only when the id is found in the displayed
     * map does its content id become an exclusion and the store get saved. For example, if row 42
     * maps to content id "abc", "abc" is excluded and 42 is dropped from the map. An unknown id is
     * just deleted.
     */
    private void deleteProgramId(Context context, Long programId) {
        context.getContentResolver().delete(TvContractCompat.buildPreviewProgramUri(programId), null, null);

        if (s_homeScreenDataStore.m_displayedPrograms.containsKey(programId) == true) {
            String contentId = s_homeScreenDataStore.m_displayedPrograms.get(programId);
            s_homeScreenDataStore.m_excludedPrograms.add(contentId);
            s_homeScreenDataStore.m_displayedPrograms.remove(programId);

            if (true == writeHomeScreenDataToFile(context)){
                Log.d(TAG, "deleteProgramId() - HomeScreen data written to file: " + HOME_SCREEN_FILENAME);
            } else {
                Log.d(TAG, "deleteProgramId() - HomeScreen data NOT written to file: " + HOME_SCREEN_FILENAME);
            }
        }
    }

    /**
     * Queries every preview program in the stored channel and passes each one the system has
     * marked non-browsable to deleteProgramId, which excludes it from later refreshes.
     */
    private void removeChannelNonBrowsablePrograms() {
        Log.d(TAG, "Removing non-browsable programs in HomeScreen default channel.");
        Cursor cursor = null;
        try {
            cursor = getApplicationContext().getContentResolver().query(TvContractCompat.buildPreviewProgramsUriForChannel(s_homeScreenDataStore.m_channelId),
                    null, null, null, null);

            if (cursor != null)
            {
                cursor.move(-1);
                while (cursor.moveToNext()) {
                    PreviewProgram program = PreviewProgram.fromCursor(cursor);
                    if (!program.isBrowsable())
                    {
                        Log.d(TAG, "Found program that is not browsable, deleting program: " + program.toString());
                        deleteProgramId(getApplicationContext(), program.getId());
                    }
                }
            }
        }
        catch(Exception e) {
            // Query or parsing failures are logged and the refresh continues without this cleanup.
            Log.e(TAG, "Exception in removeChannelNonBrowsablePrograms(): " + e);
        }
        finally {
            // The cursor is closed whether or not the loop finished.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Serializes the whole store with Gson and writes it out. It returns false only on
     * IOException; other exceptions reach the catch in doWork.
     */
    private boolean writeHomeScreenDataToFile(Context context){

        boolean status = true;

        try {
            Gson gson = new Gson();
            String jsonString = gson.toJson(s_homeScreenDataStore);
            s_jsonDataFile.writeJsonToFile(context, jsonString, HOME_SCREEN_FILENAME);
        }
        catch (IOException e) {
            Log.d(TAG, "Failed to write to file: " + HOME_SCREEN_FILENAME);
            Log.e(TAG, "Exception in writeHomeScreenDataToFile: " + e);
            status = false;
        }

        return status;
    }

    /**
     * Replaces the static store with the object decoded from the file and returns true. It returns
     * false, leaving the store unchanged, when the file is missing, empty or unreadable.
     */
    private boolean readHomeScreenDataFromFile(Context context){

        boolean status = true;

        try {
            String fileData = s_jsonDataFile.readJsonFromFile(context, HOME_SCREEN_FILENAME);
            // An empty file is treated like a missing one.
            if (fileData == null || fileData.isEmpty()) {
                return false;
            } else {
                Gson gson = new Gson();
                // The decoded object replaces the static reference outright, so any in-memory
                // state that was not saved is lost.
                s_homeScreenDataStore = gson.fromJson(fileData, HomeScreenStoredData.class);
                Log.d(TAG, "Excluded programs read from the file and updated\n");
                for (String contentId : s_homeScreenDataStore.m_excludedPrograms) {
                    Log.d(TAG, "READ - ContentId (" + contentId + ")");
                }
                Log.d(TAG, "Displayed programs read from the file and updated\n");
                for (Long programId : s_homeScreenDataStore.m_displayedPrograms.keySet()) {
                    Log.d(TAG, "READ - programId (" + programId + ")/contentId(" + s_homeScreenDataStore.m_displayedPrograms.get(programId) + ")");
                }
                Log.d(TAG, "Channel ID Read from File: " + s_homeScreenDataStore.m_channelId);
            }
        }
        catch (FileNotFoundException e) {
            Log.d(TAG, "File NOT found: " + HOME_SCREEN_FILENAME + ". New file will be created.");
            status = false;
        }
        catch (IOException e) {
            Log.d(TAG, "Failed to read file: " + HOME_SCREEN_FILENAME);
            Log.e(TAG, "Exception in readHomeScreenDataFromFile: " + e);
            status = false;
        }

        return status;
    }
}
