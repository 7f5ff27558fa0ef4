/*
 * A WorkManager worker that syncs the TV Watch Next row with the server list provided by
 * LunaWatchNextDataProcessor. doWork picks a mode from its input data. A row id means that program
 * is deleted from the server and the row. Without one, a signed-in user gets non-browsable rows
 * removed, then the server list is fetched and reconciled by content id (update matches, delete
 * the rest except home-screen-channel entries, insert what is left), and the periodic request is
 * rescheduled from the server's max age. A signed-out user gets every row cleared except
 * home-screen-channel entries.
 */
package com.apple.atve.generic;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import androidx.tvprovider.media.tv.PreviewChannelHelper;
import androidx.tvprovider.media.tv.TvContractCompat;
import androidx.tvprovider.media.tv.TvContractCompat.WatchNextPrograms;
import androidx.tvprovider.media.tv.WatchNextProgram;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.apple.atve.logger.Log;

import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class LunaWatchNextChannelWorker extends Worker {

    private static final String TAG = "LunaWatchNextWorker";
    /**
     * Content id prefix for programs added from the Home Screen Channel; such rows are kept when
     * missing from the server list and are never deleted on the server.
     */
    protected static final String PLAY_NEXT_CONTENT_ID_PREFIX_SOURCE_HOME_SCREEN_CHANNEL = "SOURCE_HOME_SCREEN_CHANNEL_";
    /**
     * Input-data key under which a Watch Next row id to delete is passed; if it is absent, doWork
     * reads the default -1.
     */
    public static final String DELETE_PROGRAM_ID_ARG = "";

    private UserData mUserData;
    private PreviewChannelHelper mPreviewChannelHelper = null;

    public LunaWatchNextChannelWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
        mPreviewChannelHelper = new PreviewChannelHelper(context);
        mUserData = new UserData(context);
    }

    /**
     * Inserts each entry as a new row, using the value's mId as the content id; entries with a
     * blank mId are skipped and the map keys are not used.
     */
    private void addPrograms(HashMap<String,LunaWatchNextDataProcessor.WatchNextProgram> newPrograms) {
        Log.d(TAG, "Adding new programs to Watch Next, number of programs to be added: " + newPrograms.size());
        for (Map.Entry<String,LunaWatchNextDataProcessor.WatchNextProgram> entry :  newPrograms.entrySet()) {
            LunaWatchNextDataProcessor.WatchNextProgram entryInfo = entry.getValue();
            if (entryInfo.mId == null || entryInfo.mId.trim().isEmpty()) {
                Log.e(TAG, "Cannot add program with empty mId");
                continue;
            }
            WatchNextProgram program = buildWatchNextProgram(entryInfo, null);
            mPreviewChannelHelper.publishWatchNextProgram(program);
            Log.d(TAG, "Inserting WatchNextProgram: " + program.toString());
        }
    }

    @Override
    public ListenableWorker.Result doWork() {
        Log.d(TAG,"doWork TIME_STAMP: " + new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss").format(new Date()));

        // -1 means no delete request, so a full sync runs instead.
        long idToDelete = getInputData().getLong(DELETE_PROGRAM_ID_ARG, -1);
        Log.d(TAG, "idToDelete: " + idToDelete);

        if (idToDelete == -1) {
            // Refreshes the user data so the sign-in check and the later server calls see current
            // values.
            mUserData.update();
            if (mUserData.isUserSignedIn()) {
                Log.d(TAG, "User Signed In");
                // Runs before the fetch, so programs deleted on the server here are already gone
                // from the list fetched next.
                removeChannelNonBrowsablePrograms();
                LunaWatchNextDataProcessor dataProcessor = new LunaWatchNextDataProcessor(getApplicationContext());
                HashMap<String, LunaWatchNextDataProcessor.WatchNextProgram> updatedPrograms;
                updatedPrograms= dataProcessor.getPrograms(mUserData);

                // HTTP 304 indicate no change in server data since last update
                if (dataProcessor.getHttpResponseCode() != HttpURLConnection.HTTP_NOT_MODIFIED) {
                    // Update programs
                    updatePrograms(updatedPrograms);
                } else {
                    Log.d(TAG, "Server data is not modified, skip updating the programs");
                }

                // Reset the periodicity of the update
                long periodicityInSeconds = dataProcessor.getMaxAge();
                Log.d(TAG, "periodicityInSeconds: " + periodicityInSeconds);
                // Floors the interval at 900 seconds (15 minutes, WorkManager's minimum period): a
                // max age of 300 or 0 becomes 900, while 3600 is kept.
                if (periodicityInSeconds < 900) {
                    Log.d(TAG, "Using default periodicity for the next Watch Next Periodic request.");
                    periodicityInSeconds = 900;
                }
                LunaChannelNotificationReceiver.setupWatchNextPeriodicRequest(getApplicationContext(),
                        periodicityInSeconds, periodicityInSeconds);
            } else {
                Log.d(TAG, "User Not Signed In");
                // Row entries are removed locally only; nothing is deleted on the server on this
                // path.
                clearAllWatchNextPrograms();
            }
        } else {
            deleteProgram(idToDelete);
        }


        // Returns success on every path, including when the helpers caught exceptions, so
        // WorkManager is not asked to retry.
        return ListenableWorker.Result.success();
    }

    /**
     * Walks the existing rows once. A row whose content id is a key in newPrograms is updated in
     * place and removed from the map. A row missing from the map is deleted unless it has the
     * home-screen prefix. Whatever remains in the map is then inserted. The caller's map is
     * changed, and rows with a blank content id are left alone.
     */
    private void updatePrograms(HashMap<String, LunaWatchNextDataProcessor.WatchNextProgram> newPrograms) {
        Cursor cursor = null;
        Log.d(TAG, "updatePrograms().  Number of programs to update: " + newPrograms.size());
        try {
            cursor = getApplicationContext().getContentResolver().query(
                    WatchNextPrograms.CONTENT_URI, WatchNextProgram.PROJECTION, null, null, null);
            if (cursor != null) {
                cursor.move(-1);
                while (cursor.moveToNext()) {
                    WatchNextProgram program = WatchNextProgram.fromCursor(cursor);
                    long programId = program.getId();
                    Log.d(TAG, "Program id:" + programId);
                    String canonicalId = program.getContentId();
                    if (canonicalId == null || canonicalId.trim().isEmpty()) {
                        continue;
                    }
                    Log.d(TAG, "Canonical id: " + canonicalId);

                    // Matching depends on the map being keyed by content id, the same value
                    // buildWatchNextProgram writes from mId.
                    if (newPrograms.containsKey(canonicalId)) {
                        LunaWatchNextDataProcessor.WatchNextProgram newProgramInfo = newPrograms.get(canonicalId);
                        Log.d(TAG, "Program is found in updated list.  Updating program with url: " + program.getIntentUri().toString());
                        // Starting from the existing program keeps any row fields that
                        // buildWatchNextProgram does not set.
                        WatchNextProgram updatedProgram = buildWatchNextProgram(newProgramInfo, program);
                        int result = getApplicationContext().getContentResolver().update(
                                TvContractCompat.buildWatchNextProgramUri(program.getId()),
                                updatedProgram.toContentValues(), null, null);
                        if (result < 1) {
                            Log.d(TAG, "Could not update program with id: " + program.getIntentUri().toString());
                        } else {
                            Log.d(TAG, "Updated WatchNextProgram: " + updatedProgram.toString());
                        }
                        // Removing the match leaves only programs with no existing row, which are
                        // added after the loop.
                        newPrograms.remove(canonicalId);
                    } else {
                        // indexOf equal to 0 means the content id starts with the prefix.
                        if (canonicalId.indexOf(PLAY_NEXT_CONTENT_ID_PREFIX_SOURCE_HOME_SCREEN_CHANNEL) == 0) {
                            Log.d(TAG, "Program is not found in updated list.  Program was added from the Home Screen Channel. Keeping program with url: " + program.getIntentUri().toString());
                        } else {
                            Log.d(TAG, "Program is not found in updated list.  Deleting program with url: " + program.getIntentUri().toString());
                            // Deletes only the row; the server copy is not touched here.
                            deleteProgramFromChannel(programId);
                        }
                    }
                }

                // add the remaining new programs
                if (newPrograms.size() > 0) {
                    Log.d(TAG, "Adding new programs found in the updated programs");
                    // Runs only after the whole cursor has been walked, so rows matched above are
                    // never inserted twice.
                    addPrograms(newPrograms);
                }
            } else {
                Log.d(TAG, "Cursor empty, cannot delete");
            }
        } catch (Exception e) {
            // An exception stops the remaining rows and the additions; the cursor is still closed
            // in finally.
            Log.e(TAG, "Exception in updatePrograms() ");
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Builds a program from the fetched data, starting from updatingProgram's values when it is
     * given. Poster art is always marked 16:9. Episode title, season and episode number are set
     * only for episode, season or series types; other types keep whatever updatingProgram had, or
     * leave them unset.
     */
    private WatchNextProgram buildWatchNextProgram(LunaWatchNextDataProcessor.WatchNextProgram programInfo, WatchNextProgram updatingProgram) {
        WatchNextProgram.Builder builder = (updatingProgram != null) ?
                new WatchNextProgram.Builder(updatingProgram) : new WatchNextProgram.Builder();
        builder.setContentId(programInfo.mId)
                .setWatchNextType(programInfo.mContext)
                .setDurationMillis(programInfo.mDuration)
                .setLastPlaybackPositionMillis(programInfo.mLastPlaybackPositionMillis)
                .setType(programInfo.mProgramType)
                .setLastEngagementTimeUtcMillis(programInfo.lastEngagementUTCMillis)
                .setTitle(programInfo.mTitle)
                .setPosterArtAspectRatio(TvContractCompat.PreviewProgramColumns.ASPECT_RATIO_16_9)
                .setPosterArtUri(programInfo.mArtURI)
                .setIntentUri(programInfo.mIntentURI)
                .setLive(programInfo.mIsLive);

        if (programInfo.mProgramType == TvContractCompat.PreviewPrograms.TYPE_TV_EPISODE ||
                programInfo.mProgramType == TvContractCompat.PreviewPrograms.TYPE_TV_SEASON ||
                programInfo.mProgramType == TvContractCompat.PreviewPrograms.TYPE_TV_SERIES) {
            builder.setEpisodeTitle(programInfo.mEpisodeTitle)
                    .setSeasonNumber(programInfo.mSeasonNumber)
                    .setEpisodeNumber(programInfo.mEpisodeNumber);
        }

        return builder.build();
    }

    /**
     * Looks for the row with the given id and stops at the first match. The program is deleted
     * from the server (unless it has the home-screen prefix) and then from the row, but only when
     * its content id is not blank. A match with a blank content id is left in place, and no match
     * does nothing.
     */
    private void deleteProgram(long programIdToDelete) {
        Cursor cursor = null;
        Log.d(TAG, "Program id of the program to delete " + programIdToDelete);
        try {
            cursor = getApplicationContext().getContentResolver().query(
                    WatchNextPrograms.CONTENT_URI, WatchNextProgram.PROJECTION,
                    null, null, null);
            if (cursor != null) {
                cursor.move(-1);
                while (cursor.moveToNext()) {
                    long currentId = cursor.getLong(cursor.getColumnIndex(WatchNextPrograms._ID));
                    Log.d(TAG, "Program id: " + currentId );
                    if (currentId != programIdToDelete) {
                        continue;
                    }
                    Log.d(TAG, "Found Program id match");
                    String canonicalId = cursor.getString(cursor.getColumnIndex(WatchNextPrograms.COLUMN_CONTENT_ID));
                    if (canonicalId != null && !canonicalId.trim().isEmpty()) {
                        deleteProgramFromServer(canonicalId);
                        deleteProgramFromChannel(currentId);
                    }
                    break;
                }
            } else {
                Log.d(TAG, "Cursor empty, cannot delete");
                return;
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception in deleteProgram() ");
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Deletes each row, except those whose content id starts with the home-screen prefix; rows
     * with a null or blank content id are deleted too. Nothing is sent to the server.
     */
    private void clearAllWatchNextPrograms() {
        Log.d(TAG, "Clearing programs added from Watch Next");
        // Called before any row is touched, even when the query below returns no cursor.
        LunaWatchNextDataProcessor.forgetETag();
        Cursor cursor = null;
        try {
            cursor = getApplicationContext().getContentResolver().query(
                    WatchNextPrograms.CONTENT_URI, WatchNextProgram.PROJECTION,
                    null, null, null);
            if (cursor != null) {
                cursor.move(-1);
                while (cursor.moveToNext()) {
                    long programId = cursor.getLong(cursor.getColumnIndex(WatchNextPrograms._ID));
                    Log.d(TAG, "Program id:" + programId);
                    // Defaults to deleting; only the home-screen prefix check below turns it off.
                    boolean deleteInWatchNext = true;
                    String canonicalId = cursor.getString(cursor.getColumnIndex(WatchNextPrograms.COLUMN_CONTENT_ID));
                    String intentUri =  cursor.getString(cursor.getColumnIndex(WatchNextPrograms.COLUMN_INTENT_URI));
                    if (canonicalId != null && !canonicalId.trim().isEmpty()) {
                        Log.d(TAG, "Canonical id: " + canonicalId);
                        if (canonicalId.indexOf(PLAY_NEXT_CONTENT_ID_PREFIX_SOURCE_HOME_SCREEN_CHANNEL) == 0) {
                            deleteInWatchNext = false;
                            if (intentUri != null) {
                                Log.d(TAG, "Program was added from the Home Screen Channel. Keeping program with url: " + intentUri);
                            }
                        }
                    }
                    if (deleteInWatchNext) {
                        deleteProgramFromChannel(programId);
                    }
                }
            } else {
                Log.d(TAG, "Cursor empty, cannot clear all programs");
                return;
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception in clearAllWatchNextPrograms()");
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Skips server deletion for home-screen-channel programs and creates a new processor for each
     * call; canonicalId must be non-null, which every caller checks first.
     */
    private void deleteProgramFromServer(String canonicalId) {
        Log.d(TAG, "Deleting from server.  Canonical id: " + canonicalId);
        if (canonicalId.indexOf(PLAY_NEXT_CONTENT_ID_PREFIX_SOURCE_HOME_SCREEN_CHANNEL) != 0) {
            // Do not delete the program from the server if the program is added from the
            // Home Screen Channel
            LunaWatchNextDataProcessor lunaWatchNextDataProcessor = new LunaWatchNextDataProcessor(
                    getApplicationContext());
            lunaWatchNextDataProcessor.deleteProgram(mUserData, canonicalId);
        }
    }

    /**
     * Reports success only when exactly one row was deleted; any other count is logged and the
     * caller goes on.
     */
    private void deleteProgramFromChannel(long id) {
        Uri uri = TvContractCompat.buildWatchNextProgramUri(id);
        int deleted = getApplicationContext().getContentResolver().delete(uri, null, null);
        if (deleted == 1) {
            Log.d(TAG, "Deletion successful, deleted Watch Next program with id: " + id);
        } else {
            Log.d(TAG, "Could not delete Watch Next program with id: " + id);
        }


    }

    /**
     * Each row that is not browsable is deleted from the row, and also from the server when its
     * content id is not blank and lacks the home-screen prefix. A null cursor does nothing.
     */
    private void removeChannelNonBrowsablePrograms() {
        Log.d(TAG, "Removing non-browsable programs in Watch Next channel");
        Cursor programsCursor = null;
        try {
            programsCursor = getApplicationContext().getContentResolver().query(WatchNextPrograms.CONTENT_URI,
                    WatchNextProgram.PROJECTION, null, null, null);
            if (programsCursor != null) {
                programsCursor.move(-1);
                while (programsCursor.moveToNext()) {
                    WatchNextProgram program = WatchNextProgram.fromCursor(programsCursor);
                    if (!program.isBrowsable()) {
                        String canonicalId = program.getContentId();
                        if (canonicalId != null && !canonicalId.trim().isEmpty()) {
                            deleteProgramFromServer(canonicalId);
                        }
                        deleteProgramFromChannel(program.getId());
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception in removeChannelNonBrowsablePrograms() ");
            e.printStackTrace();
        } finally {
            if (programsCursor != null) {
                programsCursor.close();
            }
        }
    }
}
