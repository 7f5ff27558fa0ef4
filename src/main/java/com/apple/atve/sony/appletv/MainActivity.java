/*
 * Hosts the app's only screen: it shows a splash, probes the device's decoders and reports their
 * limits to the native layer, then waits for AppInstaller to report a finished install before
 * building the GL view that the shared renderer draws into. When App.state is already
 * STATE_RUNNING, as after the activity is recreated, it skips the installer and rebuilds the GL
 * view directly. Lifecycle callbacks are forwarded to the renderer as state events, while a
 * separate secure SurfaceView carries video and is registered with the native media layer while
 * its surface exists. The renderer's terminate callback sets mIsTerminating and finishes the
 * activity, which makes later lifecycle steps skip their usual work and onDestroy kill the
 * process.
 */
package com.apple.atve.sony.appletv;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.opengl.ModdedGLSurfaceView;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeProvider;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.apple.atve.device.BaseBroadcastReceiver;
import com.apple.atve.generic.LunaAccessibilityNodeProvider;
import com.apple.atve.generic.LunaChannelNotificationReceiver;
import com.apple.atve.generic.LunaOnTouchListener;
import com.apple.atve.generic.LunaSecureStorage;
import com.apple.atve.generic.LunaVoiceView;
import com.apple.atve.generic.PlayerHelper;
import com.apple.atve.lifecycle.BaseActivity;
import com.apple.atve.lifecycle.VideoShutDownThread;
import com.apple.atve.logger.Log;
import com.apple.atve.luna.AppInstaller;
import com.apple.atve.luna.LunaRenderer;
import com.apple.atve.luna.Native;

import java.io.File;

public class MainActivity extends BaseActivity
        implements AppInstaller.Listener,
        SurfaceHolder.Callback,
        LunaRenderer.LunaTerminatedCallback,
        LunaRenderer.FirstFrameDrawnCallback,
        BaseBroadcastReceiver.LunaKeyPressCallback {
    /**
     * Static so one install survives activity recreation; onCreate builds it only when null, and
     * onStatusChanged clears it once the install ends in success or error.
     */
    private static AppInstaller mAppInstaller;
    /**
     * Static like the installer, so a recreated activity does not handle a state already seen
     * again; onStatusChanged acts only when the reported state differs from this.
     */
    private static AppInstaller.State mLastState = AppInstaller.State.STATE_INVALID;
    private ModdedGLSurfaceView mGlView;
    private SurfaceView mVideoSurfaceView;

    private TextView mStatusText;
    private final int mSplashScreenId = R.id.splashScreen;
    private SonyDeviceProperties mLunaDeviceProperties = null;
    private LunaVoiceView mLunaVoiceView = null;
    /**
     * Set on the UI thread by terminate; once true, onResume, onPause and onStop skip their
     * renderer events, and onDestroy kills the process.
     */
    private boolean mIsTerminating = false;
    /**
     * Recorded in onPause, only when the screensaver is not active, from whether the audio track
     * was playing; onResume uses it to decide whether to restart playback.
     */
    private boolean mIsVideoAudioPlaying = false;
    private PlayerHelper mPlayerHelper;
    private SonyBroadcastReceiver mEventReceiver = null;
    /**
     * A new thread is created in each onPause; onResume and onDestroy call terminate on it.
     */
    private VideoShutDownThread mVideoPauseThread;
    private LunaAccessibilityNodeProvider mLunaAXNodeProvider;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("Lifecycle", "onCreate");

        App app = App.getApplication();
        // Hands the launching intent to the renderer; onNewIntent replaces it for later intents.
        app.renderer.setDeepLinkIntent(getIntent());
        app.renderer.registerLunaTerminatedCallback(this);

        setContentView(R.layout.activity_main);
        // showSplashScreen also registers this activity for the first-frame callback, which later
        // hides the splash.
        showSplashScreen();

        mVideoSurfaceView = findViewById(R.id.videoSurfaceView);
        // A secure surface keeps the video out of screenshots and off non-secure displays.
        mVideoSurfaceView.setSecure(true);
        mVideoSurfaceView.getHolder().addCallback(this);
        mPlayerHelper = PlayerHelper.getInstance(mVideoSurfaceView, this);

        mLunaDeviceProperties = new SonyDeviceProperties(this);
        // mLunaDeviceProperties must exist before updateSupportedCodecs below, which reads bitrate
        // limits and quirks from it; onDestroy unregisters it by passing null.
        Native.registerDeviceProperties(mLunaDeviceProperties);
        // STATE_RUNNING means an earlier activity already installed and launched the app, so only
        // the GL view is rebuilt, and the renderer kept in App carries over.
        if (app.state.equals(App.State.STATE_RUNNING)) {
            // Just restart app
            runOnUiThread(new Runnable() {
                public void run() {
                    Log.d("Lifecycle", "onCreate: restore app");
                    setupLunaComposition();
                }
            });
        } else {
            // start from scratch
            Log.d("Lifecycle", "onCreate: create app");
            // Set only on the fresh-start path; on the restore path it stays null.
            mStatusText = findViewById(R.id.statusTextView);

            if (app.state.equals(App.State.STATE_UNINITIALISED)) {
                System.out.println("First instance of MainActivity");
            }
            Native.registerSecureStorage(new LunaSecureStorage(this));

            updateSupportedCodecs();

            // An installer still held from an earlier activity is reused rather than restarted;
            // only the first creation clears old folders from external storage and installs into
            // the internal files directory.
            if (mAppInstaller == null) {
                AppInstaller.removeOldAppFolders(ContextCompat.getExternalFilesDirs(this, null));
                File [] installPaths = {getFilesDir()};
                mAppInstaller = new AppInstaller(this, installPaths);
                app.state = App.State.STATE_UPDATING_APP;
            }
            // Installer progress arrives in onStatusChanged, which removes the listener once the
            // install finishes.
            mAppInstaller.addListener(this);
        }
        app.renderer.onStateEvent(LunaRenderer.StateEvent.STATE_EVENT_ACTIVITY_CREATED);

        Context appContext = getApplicationContext();

        SonyChangeDisplayCaps changeDisplayCaps = new SonyChangeDisplayCaps(appContext, mLunaDeviceProperties);
        mEventReceiver = new SonyBroadcastReceiver(mLunaDeviceProperties, appContext, changeDisplayCaps);

        mEventReceiver.registerLunaKeyPresscallback(this);
        IntentFilter hdmiAudioPlugFilter = new IntentFilter(AudioManager.ACTION_HDMI_AUDIO_PLUG);
        // For a sticky broadcast such as the HDMI audio plug, registerReceiver returns the last
        // sticky intent, or null if none was ever sent.
        Intent intent = registerReceiver(mEventReceiver, hdmiAudioPlugFilter);

        // If no initial hdmi audio broadcast, assume no HDMI attached, inject
        if (intent == null) {
            Log.d("caps", "Device does not appear to have HDMI");
            Intent newintent = new Intent();
            newintent.setAction(AudioManager.ACTION_HDMI_AUDIO_PLUG);
            newintent.putExtra(AudioManager.EXTRA_AUDIO_PLUG_STATE, 0);
            mEventReceiver.onReceive(this, newintent);
        }

        // Screensaver start and stop go to the same receiver that onPause and onResume query
        // through getIsScreenSaverActive.
        IntentFilter dreamingFilter = new IntentFilter(Intent.ACTION_DREAMING_STARTED);
        registerReceiver(mEventReceiver, dreamingFilter);

        dreamingFilter = new IntentFilter(Intent.ACTION_DREAMING_STOPPED);
        registerReceiver(mEventReceiver, dreamingFilter);

        IntentFilter airPlayEventFilter = new IntentFilter(SonyBroadcastReceiver.SONY_ACTION_STATE_CHANGE);
        registerReceiver(mEventReceiver, airPlayEventFilter);

        // Both channel requests first run 5 seconds after startup and then every 15*60 = 900
        // seconds, i.e. 15 minutes.
        long startSeconds = 5;
        long intervalSeconds = 15*60;
        LunaChannelNotificationReceiver.setupHomeScreenChannelPeriodicRequest(getApplicationContext(), startSeconds, intervalSeconds);
        LunaChannelNotificationReceiver.setupWatchNextPeriodicRequest(getApplicationContext(), startSeconds, intervalSeconds);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d("Lifecycle", "onStart");
        // mGlView exists only after setupLunaComposition, so before the install finishes there is
        // nothing to resume.
        if (mGlView != null)
            mGlView.onResume();

        App.getApplication().renderer.onStateEvent(LunaRenderer.StateEvent.STATE_EVENT_ACTIVITY_RUNNING);

        // Text-to-speech is registered on each start and dropped in onStop, so a new LunaVoiceView
        // is built each time the activity becomes visible.
        registerTextToSpeech();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("Lifecycle", "onResume");
        
        // Once terminate has run the activity is finishing, so no renderer event or playback
        // restart is sent.
        if (mIsTerminating) return;
        
        mPlayerHelper.setMediaSessionActive(true);
        App.getApplication().renderer.onStateEvent(LunaRenderer.StateEvent.STATE_EVENT_ACTIVITY_RESUMED);

        if(mLunaAXNodeProvider != null)
            mLunaAXNodeProvider.onResumeOccurred();

        // Cancel audio/video pause or shutdown thread(s)
        if(mVideoPauseThread != null ) {
            Log.d("VideoShutDownThread", "Manually terminating thread");
            mVideoPauseThread.terminate();
        }

        // Example: audio was playing at the last pause and the track is now PLAYSTATE_PAUSED, so a
        // play event is injected; if the screensaver is still active, playback stays paused and
        // the accessibility reset below is skipped as well.
        if (mIsVideoAudioPlaying) {
            if (mEventReceiver.getIsScreenSaverActive()) {
                Log.d("Lifecycle", "Screensaver active in onResume.");
                return;
            }
            if (mPlayerHelper.getAudioTrackPlayState() == AudioTrack.PLAYSTATE_PAUSED) {
                injectPlayEvent();
            }
        }

        if(mLunaAXNodeProvider != null)
            mLunaAXNodeProvider.resetVirtualViewId();
    }

    @Override
    protected void onPause() {
        Log.d("Lifecycle", "onPause");
        // One-time channel updates are queued on every pause, on top of the periodic ones set up
        // in onCreate.
        LunaChannelNotificationReceiver.setupWatchNextOneTimeRequest(getApplicationContext());
        LunaChannelNotificationReceiver.setupHomeScreenOneTimeRequest(getApplicationContext());

        // While the screensaver is active the flag is left unchanged, keeping the value from the
        // previous pause.
        if (!mEventReceiver.getIsScreenSaverActive()) {
            Log.d("Lifecycle", "Screensaver active in onPause.");
            mIsVideoAudioPlaying = false;
            if (mPlayerHelper.getAudioTrackPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                mIsVideoAudioPlaying = true;
            }
        }
        if(mLunaVoiceView != null)
            mLunaVoiceView.androidCancel();
        // A terminating activity skips the renderer event and the shutdown thread, but still calls
        // super.onPause, which Android requires.
        if (mIsTerminating) {
            super.onPause();
            return;
        }

        App.getApplication().renderer.onStateEvent(LunaRenderer.StateEvent.STATE_EVENT_ACTIVITY_PAUSED);
        mVideoPauseThread = new VideoShutDownThread(this, mPlayerHelper);
        
        // The flag is consumed here: it is passed to this pause's thread and reset on the
        // receiver, so it affects only one pause.
        if(mEventReceiver.getIsAnotherAppUsingFairplay()) {
            Log.d("Lifecycle", "Calling setIsAnotherAppUsingFairplay function in VideoShutDownThread class");
            mVideoPauseThread.setIsAnotherAppUsingFairplay();
            mEventReceiver.setIsAnotherAppUsingFairplay(false);
        }

        mVideoPauseThread.start();
        super.onPause();
    }

    @Override
    protected void onStop() {
        Log.d("Lifecycle", "onStop");
        mPlayerHelper = PlayerHelper.getInstance(mVideoSurfaceView, this);
        mPlayerHelper.setMediaSessionActive(false);

        if (mIsTerminating) {
            super.onStop();
            return;
        }

        App.getApplication().renderer.onStateEvent(LunaRenderer.StateEvent.STATE_EVENT_ACTIVITY_STOPPED);
        // Pairs with mGlView.onResume in onStart.
        if (mGlView != null)
            mGlView.onPause();

        unregisterTextToSpeech();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        Log.d("Lifecycle", "onDestroy");

        if(mVideoPauseThread != null ) {
            mVideoPauseThread.terminate();
        }
        // All four registerReceiver calls in onCreate used this one receiver, so a single
        // unregister removes every filter.
        unregisterReceiver(mEventReceiver);

        // Clears the device properties registered with the native layer in onCreate.
        Native.registerDeviceProperties(null);

        App.getApplication().renderer.onStateEvent(LunaRenderer.StateEvent.STATE_EVENT_ACTIVITY_DESTROYED);

        super.onDestroy();
        // The process is killed only after super.onDestroy, so the activity's own teardown runs
        // first; the next launch then starts a new App whose state is STATE_UNINITIALISED.
        if (mIsTerminating) {
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Log.d("Lifecycle", "onRestart");
    }

    @Override
    public void onLunaTerminatedCallback() {
        terminate();
    }
    /**
     * Posts to the UI thread so mIsTerminating is written on the thread that runs the lifecycle
     * callbacks reading it, before finish starts them.
     */
    public void terminate() {
        Log.d("Lifecycle", "terminate()");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mIsTerminating = true;
                finish();
            }
        });
    }

    public void surfaceCreated(SurfaceHolder holder) {
        Log.d("Lifecycle", "Created videoSurface");
        // The callback is added only to the video holder, and this check ignores any other holder.
        if (holder == mVideoSurfaceView.getHolder()) {
            Log.d("Lifecycle", "Lifecycle: Found videoSurface - activity state " + getLifecycle().getCurrentState().toString());
            // Gives the native media layer the surface and player helper; surfaceDestroyed clears
            // both with null.
            Native.mediaRegisterVideo(holder.getSurface(), mPlayerHelper);
            // Called on every surfaceCreated, so it runs again each time the video surface is
            // recreated.
            mLunaDeviceProperties.registerNetworkConnectivityReceiver();
        }
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        if (holder == mVideoSurfaceView.getHolder()) {
            Log.d("Lifecycle", "Destroyed videoSurface");
            App.getApplication().renderer.onStateEvent(LunaRenderer.StateEvent.STATE_EVENT_ACTIVITY_SURFACE_DESTROYED);
            Native.mediaRegisterVideo(null, null);
        }
    }

    public void surfaceChanged(SurfaceHolder holder, int f, int w, int h) {
        Log.d("Lifecycle", "VideoSurface changed");
    }

    private void listProfileLevels(MediaCodecInfo.CodecCapabilities caps, String codecName) {

        for (MediaCodecInfo.CodecProfileLevel level : caps.profileLevels) {
            Log.d("caps", String.format("%s support profile %X, level %X", codecName, level.profile, level.level));
        }
    }

    /**
     * Example: with supportedLevel 0, any listed entry for the profile matches, since level
     * constants are positive; a higher value would require at least that level.
     */
    private boolean isProfileLevelSupported(MediaCodecInfo.CodecCapabilities caps, int supportedProfile, int supportedLevel) {

        for (MediaCodecInfo.CodecProfileLevel level : caps.profileLevels) {
            if (level.profile == supportedProfile && level.level >= supportedLevel )
                return true;
        }
        return false;
    }

    private boolean isProfileSupported(MediaCodecInfo.CodecCapabilities caps, int supportedProfile) {

        for (MediaCodecInfo.CodecProfileLevel level : caps.profileLevels) {
            if (level.profile == supportedProfile )
                return true;
        }
        return false;
    }

    /**
     * Builds one DecoderCaps from every decoder on the device and sends it to the native layer;
     * flags accumulate with OR across codecs, and each max size keeps the largest pixel area seen.
     */
    private void updateSupportedCodecs() {
        MediaCodecList mediaList = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
        MediaCodecInfo[] codecs = mediaList.getCodecInfos();

        Native.DecoderCaps caps = new Native.DecoderCaps();
        // Starting from no flags and zero sizes means a codec type absent from the device leaves
        // its flag clear and its size at 0x0.
        caps.flags = Native.DECODER_CAP_FLAGS_SUPPORTS_NONE;
        caps.avcMaxWidth = 0;
        caps.avcMaxHeight = 0;
        caps.hevcMaxWidth = 0;
        caps.hevcMaxHeight = 0;
        caps.videoBitrateLimitAvg = mLunaDeviceProperties.getVideoBitrateLimitAvg();
        caps.videoBitrateLimitPeak = mLunaDeviceProperties.getVideoBitrateLimitPeak();
        caps.maxVideoBuffer = mLunaDeviceProperties.getMaxVideoBuffer();

        Log.d("caps", "Supported codecs:");

        for (MediaCodecInfo codec : codecs) {

            // Only decoding capability is reported, so encoders are skipped.
            if (codec.isEncoder()) continue;
            
            String types[] = codec.getSupportedTypes();
            for (String type : types) {
                
                if (type.equalsIgnoreCase(MediaFormat.MIMETYPE_VIDEO_HEVC)) {
                    MediaCodecInfo.CodecCapabilities codecCaps = codec.getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_HEVC);

                    listProfileLevels(codecCaps, MediaFormat.MIMETYPE_VIDEO_HEVC);

                    // HEVC counts as supported only with the Main10 profile; a decoder listing
                    // only 8-bit Main is logged as NOT supported.
                    if (!isProfileLevelSupported(codecCaps,MediaCodecInfo.CodecProfileLevel.HEVCProfileMain10,0)) {
                        Log.d("caps", codecCaps.getMimeType() + " NOT supported");
                    } else {
                        caps.flags |= Native.DECODER_CAP_FLAGS_SUPPORTS_VIDEO_HEVC;
                        MediaCodecInfo.VideoCapabilities vidCaps = codecCaps.getVideoCapabilities();
                        int width = vidCaps.getSupportedWidths().getUpper();
                        int height = vidCaps.getSupportedHeights().getUpper();
                        // Example: a 3840x2160 decoder (8294400 pixels) replaces an earlier
                        // 1920x1080 one (2073600 pixels), but not the other way round.
                        if (caps.hevcMaxWidth * caps.hevcMaxHeight < width * height) {
                            caps.hevcMaxWidth = width;
                            caps.hevcMaxHeight = height;

                        }
                        Log.d("caps", codecCaps.getMimeType() + " supported (" + width + "x" + height + ")");
                    }

                    // HDR10 is checked on its own, so its flag can be set even when the Main10
                    // check above failed.
                    if (isProfileLevelSupported(codecCaps,MediaCodecInfo.CodecProfileLevel.HEVCProfileMain10HDR10,0)) {
                        Log.d("caps", "HEVC HDR10 supported");
                        caps.flags |= Native.DECODER_CAP_FLAGS_SUPPORTS_VIDEO_HDR10;
                    }

                } else if (type.equalsIgnoreCase(MediaFormat.MIMETYPE_VIDEO_DOLBY_VISION)) {
                    MediaCodecInfo.CodecCapabilities  codecCaps = codec.getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_DOLBY_VISION);

                    listProfileLevels(codecCaps, MediaFormat.MIMETYPE_VIDEO_DOLBY_VISION);

                    // The MIMETYPE_VIDEO_DOLBY_VISION flag is set only for the DvheStn profile,
                    // and no size is recorded for it.
                    if (isProfileSupported(codecCaps, MediaCodecInfo.CodecProfileLevel.DolbyVisionProfileDvheStn))  {
                        caps.flags |= Native.DECODER_CAP_FLAGS_SUPPORTS_VIDEO_DOLBY_VISION;
                        Log.d("caps", codecCaps.getMimeType() + " supported");
                    } else {
                        Log.d("caps", codecCaps.getMimeType() + " NOT supported");
                    }


                } else if (type.equalsIgnoreCase(MediaFormat.MIMETYPE_VIDEO_AVC)) {
                    MediaCodecInfo.CodecCapabilities codecCaps = codec.getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC);
                    MediaCodecInfo.VideoCapabilities vidCaps = codecCaps.getVideoCapabilities();
                    int width = vidCaps.getSupportedWidths().getUpper();
                    int height = vidCaps.getSupportedHeights().getUpper();
                    // Example: a decoder reporting 4096x2304 is stored as 1920x1080, while one
                    // reporting 1280x720 is stored as is.
                    if (caps.avcMaxWidth * caps.avcMaxHeight < width * height) {
                        // AVC is capped at 1920x1080
                        caps.avcMaxWidth = Math.min(width,1920);
                        caps.avcMaxHeight = Math.min(height,1080);
                    }
                    caps.flags |= Native.DECODER_CAP_FLAGS_SUPPORTS_VIDEO_AVC;
                    Log.d("caps", codecCaps.getMimeType() + " supported (" + width + "x" + height + ")");

                } else if (type.equalsIgnoreCase(MediaFormat.MIMETYPE_AUDIO_AAC)) {
                    caps.flags |= Native.DECODER_CAP_FLAGS_SUPPORTS_AUDIO_AAC;


                } else if (type.equalsIgnoreCase(MediaFormat.MIMETYPE_AUDIO_AC3)) {
                    // Skip AC3 for device with Audio Quirks
                    if (!mLunaDeviceProperties.hasQuirk(SonyDeviceProperties.QUIRK_DISABLE_AC3_DECODING))
                        caps.flags |= Native.DECODER_CAP_FLAGS_SUPPORTS_AUDIO_AC3;

                } else if (type.equalsIgnoreCase(MediaFormat.MIMETYPE_AUDIO_EAC3)) {

                    // Any EAC3 decoder also sets the JOC flag; there is no separate capability
                    // check for it.
                    caps.flags |= Native.DECODER_CAP_FLAGS_SUPPORTS_AUDIO_EAC3;
                    caps.flags |= Native.DECODER_CAP_FLAGS_SUPPORTS_AUDIO_EAC3_JOC;
                }
            }
        }

        // The AVC and HEVC fields print the masked flag value rather than a boolean, so a
        // supported codec shows that flag's number and an unsupported one shows 0.
        Log.d("caps", String.format("MaxDecodeSize: - AVC: %s (%dx%d) HEVC: %s (%dx%d)",
                (caps.flags & Native.DECODER_CAP_FLAGS_SUPPORTS_VIDEO_AVC), caps.avcMaxWidth, caps.avcMaxHeight,
                (caps.flags & Native.DECODER_CAP_FLAGS_SUPPORTS_VIDEO_HEVC), caps.hevcMaxWidth, caps.hevcMaxHeight
        ));

        // Runs only on the fresh-start path of onCreate; the restore path keeps whatever caps were
        // sent before.
        Native.mediaDecoderCapsChanged(caps);
    }

    /**
     * Later launches that reuse this activity arrive here; only the renderer's deep link is
     * updated, and getIntent still returns the original intent.
     */
    protected void onNewIntent(Intent data) {
        Log.d("Lifecycle", "onNewIntent");
        super.onNewIntent(data);
        App.getApplication().renderer.setDeepLinkIntent(data);
    }

    /**
     * Called from onCreate on restore or from launchLuna after an install; builds a transparent GL
     * view layered above the video surface and attaches the shared renderer.
     */
    private void setupLunaComposition() {
        System.out.println("MainActivity::setupLunaComposition()");

        ViewGroup.LayoutParams glParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mGlView = new ModdedGLSurfaceView(this);

        // The same provider is given to the device properties, the native layer and the delegate
        // below, so all three share one instance.
        mLunaAXNodeProvider = new LunaAccessibilityNodeProvider(this, mGlView);
        mLunaDeviceProperties.registerAccessibilityNodeProvider(mLunaAXNodeProvider);

        mGlView.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            public AccessibilityNodeProvider getAccessibilityNodeProvider(View host) {
                return mLunaAXNodeProvider;
            }
        });
        Native.registerAXVirtualViews(mLunaAXNodeProvider);
        // OpenGL ES 2.0 with an 8-bit RGBA colour buffer, a 16-bit depth buffer and no stencil;
        // the alpha channel together with the transparent format lets video show through.
        mGlView.setEGLContextClientVersion(2);
        mGlView.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        // setRenderer must come after the EGL settings, because GLSurfaceView throws an
        // IllegalStateException if they are changed once a renderer is set.
        mGlView.setRenderer(App.getApplication().renderer);

        RelativeLayout viewGroup = findViewById(R.id.lunaRenderView);

        // Media-overlay ordering puts the GL surface above the video surface, while both stay
        // below the window itself.
        mGlView.setZOrderMediaOverlay(true);
        mGlView.getHolder().setFormat(PixelFormat.TRANSPARENT);
        viewGroup.addView(mGlView, -1, glParams);
        mGlView.setOnTouchListener(new LunaOnTouchListener());
        // The GL view is made focusable and given focus so that key events reach it.
        mGlView.setFocusableInTouchMode(true);
        mGlView.setFocusable(true);
        mGlView.requestFocus();
    }

    /**
     * View changes must run on the UI thread, so the splash is hidden there; hideSplashScreen then
     * unregisters this callback.
     */
    public void onFirstFrameDrawn() {
        runOnUiThread(new Runnable() {
           public void run() {
               hideSplashScreen();
           }
        });
    }

    private void launchLuna(String installed_version) {
        System.out.println("MainActivity::launchLuna()");
        // A null or empty version means nothing is installed, so no GL view is built and the
        // splash stays visible.
        if (installed_version != null && !installed_version.isEmpty()) {
            System.out.println("Launch app (" + installed_version + ")");
            App.getApplication().renderer.setPath(mAppInstaller.getStoragePath());
            setupLunaComposition();
        }
    }

// AppInstaller callback functions

    public void onStatusChanged(com.apple.atve.luna.AppInstaller.Status status) {
        // Repeated reports of the same state are ignored; because mLastState is static, this holds
        // across activity instances too.
        if (mLastState.equals(status.state) == false) {
            mLastState = status.state;
            switch(status.state) {
                case STATE_INVALID:
                    System.out.println("State Invalid");
                    break;
                case STATE_CHECKING_VERSION:
                    System.out.println("State Check Version");
                    break;
                case STATE_DELETING_PREVIOUS_APP:
                    System.out.println("State Deleting Previous App");
                    // fall through
                case STATE_DOWNLOADING_APP:
                    System.out.println("State Extract App");
                    break;
                // On error the installer is dropped and App.state becomes STATE_ERROR, so a later
                // onCreate takes the fresh-start path and builds a new installer.
                case STATE_ERROR:
                    mStatusText.setText("Error - try reinstalling Apple TV");
                    App.getApplication().state = App.State.STATE_ERROR;

                    mAppInstaller.removeListener();
                    mAppInstaller = null;
                    break;
                case STATE_NO_UPDATE_FOUND:
                case STATE_APP_UPDATED:
                    if (mStatusText != null)
                        mStatusText.setText("");

                    App app = App.getApplication();

                    String installed_version = mAppInstaller.getInstalledVersion();
                    // A finished check with no installed version is treated like an error: the
                    // installer is released and nothing is launched.
                    if (installed_version == null) {
                        app.state = App.State.STATE_ERROR;

                        mAppInstaller.removeListener();
                        mAppInstaller = null;
                    } else {
                        System.out.println("State DONE: " + mAppInstaller.getInstalledVersion());

                        // launchLuna reads the installer's storage path, so it must run before
                        // mAppInstaller is cleared below.
                        launchLuna(installed_version);
                        // STATE_RUNNING lets a recreated activity skip the installer and go
                        // straight to setupLunaComposition.
                        app.state = App.State.STATE_RUNNING;
                        mAppInstaller.removeListener();
                        mAppInstaller = null;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private void registerTextToSpeech() {

        mLunaVoiceView = new LunaVoiceView(this, getApplication().getApplicationContext().getPackageName());
        Native.registerTextToSpeech(mLunaVoiceView);
        mLunaDeviceProperties.updateAccessibilityStatus();
    }

    private void unregisterTextToSpeech() {
        // The native layer is cleared only when a voice view was registered.
        if(mLunaVoiceView != null) {
            mLunaVoiceView = null;
            Native.registerTextToSpeech(null);
        }
    }

    private void showSplashScreen() {
        RelativeLayout layout = findViewById(mSplashScreenId);
        // Null-checked because hideSplashScreen removes the layout from its parent, after which
        // findViewById no longer finds it.
        if (layout != null) layout.setVisibility(View.VISIBLE);
        App.getApplication().renderer.registerFirstFrameDrawnCallback(this);
    }
    private void hideSplashScreen() {
        RelativeLayout layout = findViewById(mSplashScreenId);
        if (layout != null) {
            layout.setVisibility(View.GONE);
            ViewGroup parent = (ViewGroup) layout.getParent();
            // Removing the layout, not just hiding it, takes it out of the view hierarchy for
            // good.
            parent.removeView(layout);
        }
        App.getApplication().renderer.registerFirstFrameDrawnCallback(null);
    }

    /**
     * The callback is accepted and ignored; nothing is done on recovery from dreaming.
     */
    @Override
    public void recoverFromDreamingCallback(){
        return;
    }
}
