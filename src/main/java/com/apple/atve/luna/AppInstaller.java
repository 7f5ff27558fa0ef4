/*
 * Installs the JavaScript app bundled in the APK's app.zip asset into a storage directory and
 * reports progress to a single listener. The constructor picks the storage directory, reads the
 * installed version from version.txt and compares it with the APK's last update time. On a
 * mismatch it starts a VersionCheckTask; otherwise it records that no update was found. The task
 * runs extractApp on a background thread and publishes TaskProgress updates, which
 * onProgressUpdate copies into the shared mLastStatus; onTaskCompleted records the final state.
 * version.txt is deleted before extraction and rewritten only after extraction succeeds, so an
 * interrupted install reads as "no installed version" on the next start.
 */
package com.apple.atve.luna;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.AsyncTask;

import com.apple.atve.logger.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

public class AppInstaller {
    public static final String APP_INSTALLER_TAG = "AppInstaller";
    /**
     * Stays an empty string; it is only passed to the task's execute call, and doInBackground
     * never reads its parameters.
     */
    private String mCheckVersionUrl;
    /**
     * Canonical path of the chosen storage directory. It can stay null if every canonical path
     * lookup throws.
     */
    private String mStoragePath;
    /**
     * Contents of version.txt from the chosen directory, or null when that file or app/main.js is
     * missing. After a successful install it is replaced by mNewVersion.
     */
    private String mCurrentVersion;
    /**
     * APK version string taken from the first progress update of the task.
     */
    private String mNewVersion;
    private Listener mListener;
    /**
     * A single Status instance that is mutated in place and handed to the listener on every
     * notification. A listener that keeps it sees later changes.
     */
    private Status mLastStatus;

    public enum State {
        STATE_INVALID,
        STATE_CHECKING_VERSION,
        STATE_DELETING_PREVIOUS_APP,
        STATE_DOWNLOADING_APP,
        STATE_APP_UPDATED,
        STATE_NO_UPDATE_FOUND,
        STATE_ERROR,
    }

    protected class VersionInfo {
        String version;
        String url;
    }

    protected class AppUpdateResult {
        AppUpdateResult(String inError, String inVersion, String inUrl) {
            error = inError;
        }

        public String error;
    }

    /**
     * progress is a percentage and state is the last reported State.
     */
    public class Status {
        public State state;
        public int progress;
    }

    public interface Listener {
        void onStatusChanged(Status status);
    }

    // Removes the installed app files from each of the given directories.
    public static void removeOldAppFolders(File[] dirs) {
        // Null or missing directories are skipped. Removing version.txt alone is enough to make
        // checkAppInfo report no installed version.
        for (File dir : dirs) {
            if (dir != null && dir.exists()) {
                delete(new File(dir, "version.txt").getAbsolutePath());
                delete(new File(dir, "app").getAbsolutePath());
            }
        }
    }

    public AppInstaller(Context context, File[] dirs) {
        mCheckVersionUrl = new String();
        mNewVersion = new String();
        mListener = null;
        mLastStatus = new Status();
        mLastStatus.state = State.STATE_INVALID;
        mLastStatus.progress = 0;
        mStoragePath = null;

        // Scans the directories in order and skips null or missing ones.
        for (File dir: dirs) {
            if (dir == null || !dir.exists()) {
                continue;
            }

            String canonicalPath = null;
            try {
                canonicalPath = dir.getCanonicalPath();
            } catch (IOException e) {
                Log.e(APP_INSTALLER_TAG, "Error Reading the canonical path of the file " + dir.getName() + " " + e);
            }
            Log.d(APP_INSTALLER_TAG, "External Storage: " + canonicalPath);

            AppInfo appInfo = checkAppInfo(dir);
            if (appInfo.version != null || appInfo.forceload) {
                String force_label = (appInfo.forceload) ? ("(forced)") : ("");
                Log.d(APP_INSTALLER_TAG, "Found app: '" + appInfo.version + "'" + force_label);
            }

            // The first existing directory becomes the storage path unless a later one has
            // forceload set, which overrides it. Example: with A existing and unflagged, and B
            // with forceload, A is chosen first, B then replaces it, and the loop stops.
            if (mStoragePath == null || appInfo.forceload) {
                mStoragePath = canonicalPath;
                mCurrentVersion = appInfo.version;
            }

            if (appInfo.forceload) {
                // Stop looking if forced is set. Use currently found directories for version and storage.
                break;
            }
        }

        // Falls back to the first directory when none exists, so an install can still create its
        // files there. dirs must hold at least one element here.
        if (mStoragePath == null) {
            try {
                mStoragePath = dirs[0].getCanonicalPath();
            } catch (IOException e) {
                Log.e(APP_INSTALLER_TAG, "Error Reading the canonical path of the first directory " + dirs[0].getName() + " " + e);
            }
        }
        String apkVersion = "";
        try {
            // The APK's last update time in milliseconds, as a decimal string, serves as the
            // version. It changes whenever the APK is installed or updated, which causes the
            // bundled app to be extracted again.
            long lastUpdateTime = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).lastUpdateTime;
            apkVersion = Long.toString(lastUpdateTime);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(APP_INSTALLER_TAG, "Error Reading APK Version " + e);
        }

        Log.d(APP_INSTALLER_TAG, "Apk app version: '" + apkVersion);

        // A null installed version never equals the APK string, so a first run or an interrupted
        // earlier install always starts extraction.
        if (!apkVersion.equals(mCurrentVersion)) {
            VersionCheckTask task = new VersionCheckTask(context, this, mStoragePath, apkVersion);
            task.execute(mCheckVersionUrl);
        } else {
            mLastStatus.progress = 100;
            mLastStatus.state = State.STATE_NO_UPDATE_FOUND;
        }
    }

    private class AppInfo {
        String version;
        boolean forceload;
        JSONObject jsonObject;
    }

    /**
     * Any read or parse failure leaves the defaults: forceload false and version null.
     */
    AppInfo checkAppInfo(File dir) {
        AppInfo appInfo = new AppInfo();

//		settings.json, readout the forceload flag
        File jsonSettingsFile = new File(dir, "settings.json");
        // The 1 MiB cap allows the whole file to be read into one buffer sized from its length.
        if(jsonSettingsFile.isFile() && jsonSettingsFile.length() <= 1024 * 1024){
            int size = (int) jsonSettingsFile.length();
            try {
                FileInputStream in = new FileInputStream(jsonSettingsFile);
                byte[] buffer = new byte[size];
                in.read(buffer);
                in.close();
                appInfo.jsonObject = new JSONObject( new String(buffer));
                // Requires a top-level "settings" object holding a boolean forceload. A missing
                // key throws, is caught, and leaves forceload false.
                appInfo.forceload =  appInfo.jsonObject.getJSONObject("settings").getBoolean("forceload");
            } catch (Exception e){
                System.out.println("read json exception: " + e.toString());
            }
        }

        File version_file = new File(dir, "version.txt");
        // The 32-byte cap fits a decimal long such as the millisecond timestamp that
        // doInBackground writes.
        if(version_file.isFile() && version_file.length() <= 32) {
            int size = (int) version_file.length();
            try {
                FileInputStream in = new FileInputStream(version_file);
                byte[] buffer = new byte[size];
                in.read(buffer);
                in.close();
                // The raw bytes are compared verbatim with the APK version string, so any extra
                // character, such as a trailing newline, triggers a reinstall.
                appInfo.version = new String(buffer);
            }catch (Exception e) {
                System.out.println("exception: " + e.toString());
            }
        }
        // A version without app/main.js counts as no installation, which makes the constructor
        // extract again.
        if (appInfo.version != null && !new File(dir, "app/main.js").exists()) {
            // No previously installed app found.
            appInfo.version = null;
        }
        return appInfo;
    }

    /**
     * Holds only one listener, and a new one replaces the previous. The new listener immediately
     * receives the current mLastStatus, so it need not wait for the next change.
     */
    public void addListener(Listener listener) {
        mListener = listener;
        //Force send a status update to new listener.
        mListener.onStatusChanged(mLastStatus);
    }
    public void removeListener() {
        mListener = null;
    }

    public String getInstalledVersion() {
        return mCurrentVersion;
    }

    public String getNewVersion() {
        return mNewVersion;
    }

    public String getStoragePath() {
        return mStoragePath;
    }

    private enum DownloadResult {
        DOWNLOAD_RESULT_NOT_FOUND,
        DOWNLOAD_RESULT_APP_DOWNLOADED,
        DOWNLOAD_RESULT_FAILED,
        DOWNLOAD_RESULT_FAILED_PARTIAL_INSTALL
    }

    /**
     * AsyncTask runs doInBackground on a worker thread and calls onProgressUpdate and
     * onPostExecute on the main thread. As a result, every change to the AppInstaller's status
     * happens on the main thread.
     */
    private class VersionCheckTask extends AsyncTask<String, TaskProgress, TaskResult> {
        private final int BUFFER_SIZE = 8192;

        public VersionCheckTask(Context context, AppInstaller facade,
                                String storagePath, String apkVersion) {
            super();
            mContext = context;
            mAssetManager = mContext.getAssets();
            mFacade = facade;
            // The trailing slash lets later code build paths by plain concatenation, for example
            // mStoragePath + "app/".
            mStoragePath = storagePath + "/";
            mApkVersion = apkVersion;
            mLastError = "";
        }

        @Override
        protected TaskResult doInBackground(String... params) {
            TaskProgress progress = new TaskProgress();
            progress.state = State.STATE_CHECKING_VERSION;
            progress.percent = 0;
            // Only this first update carries remoteVersion. Extraction updates leave it null, so
            // the facade keeps this value as the new version.
            progress.remoteVersion = mApkVersion;
            publishProgress(progress);

            System.out.println("Installing newer version: '"+ mApkVersion + ")");

            DownloadResult result = extractApp();
            // NOT_FOUND and FAILED fall through to the same result, so an empty or unopenable
            // asset leaves the existing install untouched. Only a failure after old files were
            // deleted reports STATE_ERROR.
            switch(result) {
                case DOWNLOAD_RESULT_NOT_FOUND:
					// Informs that the app.zip asset is empty.
                case DOWNLOAD_RESULT_FAILED:
					// Informs that an exception was found while trying to open the asset zip file
                    return new TaskResult(State.STATE_NO_UPDATE_FOUND, mLastError);
                case DOWNLOAD_RESULT_FAILED_PARTIAL_INSTALL:
                    return new TaskResult(State.STATE_ERROR, mLastError);
                default:
                // NOP
            }

            //Extraction done, now update version.txt.
            File versionFile = new File(mStoragePath + "/version.txt");
            FileOutputStream out;
            try {
                out = new FileOutputStream(versionFile);
                out.write(mApkVersion.getBytes());
                out.close();
            } catch (Exception e) {
                System.out.println("exception: " + e.toString());
            }

            return new TaskResult(State.STATE_APP_UPDATED, "");
        }

        ///////////////////////////////////////////////////////////////////////////////////////////////
		// Extracts the app.zip asset into the "app" folder of the storage path
        private DownloadResult extractApp() {
            // Returns NOT_FOUND for an empty asset, FAILED if the asset can't be opened, and
            // FAILED_PARTIAL_INSTALL if anything throws after the old files were deleted.
            // Otherwise it returns APP_DOWNLOADED; the start time is kept only for the log line
            // below.
            long time = System.currentTimeMillis();
            boolean previousInstalledLeftover = false;
            InputStream bundle = null;
            long percentComplete = 0;
            long assetSize = 0;

            /* Update progress */
            TaskProgress progress = new TaskProgress();
            progress.state = State.STATE_DELETING_PREVIOUS_APP;
            progress.percent = 0;
            mLastError = "";

            String zipFileLocation = "app.zip";
            String appSubDir = "app/";

            try {
				// Trying to open the asset "app.zip"
                bundle = mContext.getAssets().open(zipFileLocation);

                // The assets may be compressed according to the builder and thus the
				// available size is only an estimate of the zip file size
                long byteSize = bundle.available();
                // assetSize is the denominator for every percentage computed below.
                assetSize = byteSize;
                // Returning here keeps the current install intact and avoids a division by zero in
                // the percentage arithmetic.
                if (byteSize == 0) {
                    return DownloadResult.DOWNLOAD_RESULT_NOT_FOUND;
				}
                /* remove previous versions of the app; any failure from here on leaves a partial install */
                previousInstalledLeftover = true;
                // version.txt is deleted before the app folder, so a failure at any later step can
                // never leave a folder that still looks complete.
                delete(mStoragePath + "version.txt");
                String extractionDir = mStoragePath + appSubDir;
                delete(extractionDir);
				// Creates the required directory structure to be able to store the files to expand the zip
                createDir(extractionDir);

				// Updates progress to indicate that the app extraction is now in progress
                progress.state = State.STATE_DOWNLOADING_APP;
                publishProgress(progress);

				// Opens the asset app.zip within a ZipInputStream
                ZipInputStream zis = new ZipInputStream( bundle );
                ZipEntry ze = null;
                byte[] buffer = new byte[BUFFER_SIZE];
                long fileByteCounter = 0;
                int percentUpdate = 0;
                long compressedBytesDecompressedSoFar = 0;
                while( ( ze = zis.getNextEntry() ) != null ) {
                    // Rejects any entry whose canonical destination lies outside extractionDir,
                    // for example a name containing "../". The exception is caught below and
                    // reported as a partial install.
                    File newFile = new File(extractionDir, ze.getName());
                    String destinationFilePath = newFile.getCanonicalPath();
                    if (!destinationFilePath.startsWith(extractionDir)) {
                        zis.close();
                        throw new RuntimeException("Found Zip Path Traversal Vulnerability for asset " + ze.getName());
                    }
                    // Directory entries only create folders. File entries are written to
                    // extractionDir plus the entry name.
                    if(ze.isDirectory()) {
                        createDir(destinationFilePath);
                    } else {
						// Gets the size of this entry of the zip file, this is actually the compressed size
                        long fileCompressedSize = ze.getCompressedSize();

						// Calculate a compression factor for each entry, it assumes that all files
						// within the zip use the same algorithm, not sure if thats always the case.
						// The compression factor gives us what percentage is still compressed on the
						// app.zip to be decompressed.
                        float compressionRatio = (float)fileCompressedSize / (float)ze.getSize();

						// Filename of the entry within the ZIP
                        String currentFile = extractionDir + ze.getName();
                        // try-with-resources closes the output file, and the finally calls
                        // closeEntry even when a write throws.
                        try (FileOutputStream fos = new FileOutputStream(currentFile)) {
                            int bufferCount = 0;
                            fileByteCounter = 0;
                            int len;
                            while( (len = zis.read(buffer)) != -1 ) {
                                fileByteCounter += len;
                                fos.write(buffer, 0, len);
                                bufferCount++;
                                // Update progress every 16 blocks of data decompressed (each block is BUFFER_SIZE)
                                if( ( bufferCount % 16 ) == 0 ) {
                                    // Example: with assetSize 1,000,000, 200,000 compressed bytes
                                    // from earlier entries, a ratio of 0.4 and 16 buffers (131,072
                                    // bytes) read, decompressedBytes is 52,428 and the percentage
                                    // is 25.
                                    int decompressedBytes = (int)( ( (float) fileByteCounter * compressionRatio) );
                                    percentComplete = ((compressedBytesDecompressedSoFar + decompressedBytes) * 100) / assetSize;
                                    progress.percent = (int) percentComplete;
                                    // Publishes only when the percentage rounded down to an even
                                    // number exceeds the last published value. After 24 was
                                    // published, 25 rounds to 24 and is skipped, while 26 is
                                    // published.
                                    if( (((progress.percent - progress.percent%2) > percentUpdate) ) ) {
                                        percentUpdate = progress.percent;
                                        publishProgress(progress);
                                    }
                                }
                            }
                        } finally {
                            zis.closeEntry();
                        }
                    }
                    // Some compressed algorithms don't distribute the data evenly across entries,
					// for simplicity we will report just percentage per file, assuming this won't move
					// the progress bar backwards.
					compressedBytesDecompressedSoFar += ze.getCompressedSize();
					// After each entry, the percentage snaps to the cumulative compressed size and
					// replaces the estimate made inside the entry.
					percentComplete = ( compressedBytesDecompressedSoFar * 100) / assetSize ;
					progress.percent = (int)percentComplete;
                    if( (((progress.percent - progress.percent%2) > percentUpdate) ) ) {
                        percentUpdate = progress.percent;
						// publish every 2% change in percentage
                        publishProgress(progress);
                    }

                }
                // Closing zis also closes bundle. The finally block closes bundle as well, which
                // covers the early return and the failure paths.
                zis.close();
            } catch (Exception e) {
                Log.e(APP_INSTALLER_TAG, "exception: " + e);

                mLastError = "exception: " + e;
                // The flag separates a failure that left the old install intact from one that
                // happened after deletion had started.
                if (previousInstalledLeftover) {
                    return DownloadResult.DOWNLOAD_RESULT_FAILED_PARTIAL_INSTALL;
                }
                return DownloadResult.DOWNLOAD_RESULT_FAILED;
            } finally {
                if( bundle != null ) {
                    try { bundle.close(); }
                    catch (IOException ex) { }
                }
            }
            long end = System.currentTimeMillis();
            long timePassed = end - time;
            Log.d(APP_INSTALLER_TAG, "App extracted in " + timePassed + " ms");

            return DownloadResult.DOWNLOAD_RESULT_APP_DOWNLOADED;
        }

        ///////////////////////////////////////////////////////////////////////////////////////////
        // Support method to retrieve directories from AssetManager
        // current not in use, kept for reference
        private boolean copyFileOrDir(String path, String targetPath) {
            // An empty list from AssetManager.list means the path is a file, so it is copied
            // directly. Otherwise each child is copied recursively and the first failure stops the
            // walk.
            AssetManager assetManager = mAssetManager;
            String[] assets = null;
            try {
                assets = assetManager.list(path);
                if (assets.length == 0) {
                    return copyFile(path, targetPath);
                } else {
                    File dir = new File(targetPath);
                    if (!dir.exists())
                        dir.mkdir();
                    for (int i = 0; i < assets.length; ++i) {
                        if (!copyFileOrDir(path + "/" + assets[i], targetPath + "/" + assets[i]))
                            return false;
                    }
                }
            } catch (IOException ex) {
                System.out.println("I/O Exception " + ex.toString());
                return false;
            }
            return true;
        }

        ///////////////////////////////////////////////////////////////////////////////////////////////
        // Support method to retrieve file from AssetManager
        private boolean copyFile(String filename, String targetPath) {
            // Streams one asset to targetPath in BUFFER_SIZE chunks. Any exception returns false
            // and can leave a partial target file.
            AssetManager assetManager = mAssetManager;

            InputStream in = null;
            FileOutputStream out = null;
            try {
                in = assetManager.open(filename);
                out = new FileOutputStream(targetPath);

                byte[] buffer = new byte[BUFFER_SIZE];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                in.close();
                out.flush();
                out.close();
            } catch (Exception e) {
                System.out.println("Exception " + e.toString());
                return false;
            }
            return true;
        }

        ///////////////////////////////////////////////////////////////////////////////////////////////
        // Support method to create directories
        private void createDir(String dir) {
            File file = new File(dir);

            // An existing directory is accepted. A failed mkdirs is only logged, so a later
            // FileOutputStream into that folder throws and extractApp reports the failure.
            if (!file.isDirectory() && !file.mkdirs()) {
                Log.e(APP_INSTALLER_TAG, "Failed to create folder " + file.getName());
            }
        }

        @Override
        protected void onProgressUpdate(TaskProgress... progress) {
            super.onProgressUpdate(progress);
            // Only the first argument is used, and every publishProgress call in this task passes
            // exactly one object.
            mFacade.onProgressUpdate(progress[0]);
        }

        @Override
        protected void onPostExecute(TaskResult result) {
            mFacade.onTaskCompleted(result);
        }

        private Context mContext;
        private AssetManager mAssetManager;
        private AppInstaller mFacade;
        private String mStoragePath;
        private String mApkVersion;
        private String mLastError;
    }

    private class TaskProgress {
        public State state;
        public int percent;
        String remoteVersion;
    }

    private class TaskResult {
        TaskResult(State state, String error) {
            this.state = state;
            this.error = error;
        }

        public State state;
        public String error;
    }

    /**
     * Copies the progress into the shared mLastStatus. remoteVersion is null for extraction
     * updates, so mNewVersion keeps the value from the first update.
     */
    protected void onProgressUpdate(TaskProgress progress) {
        mLastStatus.state = progress.state;
        mLastStatus.progress = progress.percent;
        if (progress.remoteVersion != null) {
            mNewVersion = progress.remoteVersion;
        }
        if (mListener != null) {
            mListener.onStatusChanged(mLastStatus);
        }
    }
    /**
     * Only STATE_APP_UPDATED forces progress to 100 and promotes mNewVersion to the installed
     * version. The other states keep the last published percentage.
     */
    protected void onTaskCompleted( TaskResult result) {
        mLastStatus.state = result.state;

        switch(mLastStatus.state) {
            case STATE_APP_UPDATED:
                System.out.println("STATE_APP_UPDATED");
                mLastStatus.progress = 100;
                mCurrentVersion = mNewVersion;
                break;

            case STATE_NO_UPDATE_FOUND:
                System.out.println("STATE_NO_UPDATE_FOUND (" + mCurrentVersion);
                break;

            case STATE_ERROR:
                System.out.println("STATE_ERROR" );
                break;
            default:
                break;
        }

        if (mListener != null) {
            mListener.onStatusChanged(mLastStatus);
        }
    }

    // Deletes a file or directory, and any files or folders it contains.
    private static void delete(String path) {
        delete(new File(path));
    }
    /**
     * Deletes the children first because File.delete fails on a non-empty directory. Failures are
     * ignored, and a missing path is a no-op.
     */
    private static void delete(File file) {
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            for (File child : files) {
                delete(child);
            }
        }
        file.delete();
    }
}
