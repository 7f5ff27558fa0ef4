package com.apple.atve.generic;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.view.accessibility.AccessibilityManager;
import android.view.accessibility.CaptioningManager;

import androidx.core.content.ContextCompat;

import com.apple.atve.logger.Log;
import com.apple.atve.luna.DevicePropertiesInterface;
import com.apple.atve.luna.Native;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Locale;

public class LunaDeviceProperties implements DevicePropertiesInterface
{
    private Context      mContext                = null;

    private NetworkConnectivityReceiver mConnectivityBroadcastReceiver;
    private LunaAccessibilityNodeProvider mLunaAXNodeProvider = null;
    private AccessibilityManager mAccessibilityManager;

    /**
     * The profile defines basic capabilities and behaviour of the product.  It allows high-level
     * changes of various subsystems to affect the capabilities of the product as a whole.
     */
    public static class Profile
    {
        /**
         * All Profile values default to 0 and are returned unchanged by the getters below.
         */
        public int  mQuirkFlags                = 0;

        /**
         * Advise Media Stack to not exceed the stated average & peak video bitrates for
         * video streams.
         */
        public int  mVideoBitrateLimitAvg      = 0;
        public int  mVideoBitrateLimitPeak     = 0;

        public int  mMaxVideoBuffer            = 0;

        /**
         * Highest frame rate in units of frames-per-second.
         */
        public int  mHighestPlayableFrameRate  = 0;
    }

    /**
     * Constructor requires a context to be supplied.
     * @param context - application context
     */
    public LunaDeviceProperties(Context context)
    {
        mContext = context;
        // The receiver gets no broadcasts until registerNetworkConnectivityReceiver is called; the
        // constructor does not call it.
        mConnectivityBroadcastReceiver = new NetworkConnectivityReceiver();

        // Listeners are registered around an initial updateAccessibilityStatus so native gets the
        // current state at once. The node provider is still null here, so only native is told.
        registerCaptionListener(mContext);
        updateAccessibilityStatus();
        registerAccessibilityListener(mContext);
    }

    protected Context getContext()
    {
        return mContext;
    }

    /**
     * Obtains a system property by reflection on android.os.SystemProperties.
     * @param key - the name of the property requested
     * @return The value of the property or null if the property could not be retrieved.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public String getSystemProperty(String key)
    {
        String     retval = null;

        try
        {
            // SystemProperties is not in the public SDK, so it is reached by reflection. Any
            // failure in lookup or invocation yields null.
            Class<?>    systemPropertiesClass = Class.forName("android.os.SystemProperties");
            Class[]     paramTypes            = new Class[1];

            paramTypes[0] = String.class;

            //Use reflection to obtain the system property data.
            Method     getMethod = systemPropertiesClass.getMethod("get", paramTypes);
            Object[]   params    = new Object[1];

            params[0] = key;

            retval = (String)getMethod.invoke(null, params);
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }

        return retval;
    }

    /**
     * Returns the version of the software currently on this device.
     * On Android, this is equivalent to "Android " + Build.VERSION.RELEASE;
     */
    @Override
    public String getOsInfoValue()
    {
        String ret = "Android " + Build.VERSION.RELEASE;
        Log.d("LunaDeviceProperties", "getOsInfoValue:  " + ret);
        return ret;
    }

    /**
     * Returns the name of the end-user-visible name of the end product.
     */
    @Override
    public String getModelName()
    {
        String ret = Build.MODEL;
        Log.d("LunaDeviceProperties", "getModelName " + ret);
        return ret;
    }

    /**
     * @return - The model name, used as placeholder information for the model family.
     */
    public String    getModelFamily()
    {
        // Same value as getModelName.
        String ret = Build.MODEL;
        Log.d("LunaDeviceProperties", "getModelFamily " + ret);
        return ret;
    }

    /**
     * Returns the name of the company who manufactured this device.
     */
    @Override
    public String getVendorBrand()
    {
        String ret = Build.BRAND;
        Log.d("LunaDeviceProperties", "getVendorBrand " + ret);
        return ret;
    }

    /**
     * Returns the version of the firmware currently on this device,
     * read from the "ro.build.version.name" system property.
     */
    @Override
    public String    getFirmwareVersion()
    {
        // May be null when the reflective lookup fails.
        String ret = getSystemProperty("ro.build.version.name");
        Log.d("LunaDeviceProperties", "getFirmwareVersion " + ret);
        return ret;
    }

    /**
     * Returns a human readable string of the current country.
     */
    @Override
    public String getDeviceCountry()
    {
        // Country name in the default locale's language, e.g. 'United States' for en-US; empty
        // when the locale has no country.
        String ret = Locale.getDefault().getDisplayCountry();
        Log.d("LunaDeviceProperties", "getDeviceCountry " + ret);
        return ret;
    }

    /**
     * Returns the current system locale as an IETF language tag, such as "en-US".
     */
    @Override
    public String getSystemLocale()
    {
        String ret = Locale.getDefault().toLanguageTag();
        Log.d("LunaDeviceProperties", "getSystemLocale: " + ret);
        return ret;
    }

    /**
     * Returns the enablement status of captions on the device.
     */
    @Override
    public boolean    getCaptionStatus()
    {
        // Stays false when the captioning service is unavailable.
        boolean ret = false;
        if(mContext.getSystemService(Context.CAPTIONING_SERVICE)!=null)
        {
            CaptioningManager captioningManager = (CaptioningManager)mContext.getSystemService(Context.CAPTIONING_SERVICE);
            ret = captioningManager.isEnabled();
            Log.d("LunaDeviceProperties", "getCaptionStatus: " + captioningManager.isEnabled());
        }
        else
        {
            Log.d("LunaDeviceProperties", "getCaptionStatus: Cannot get system service: ");
        }
        return ret;
    }

    /**
     * Returns the current caption language.
     */
    @Override
    public String getCaptionLanguage()
    {
        // Three outcomes: the caption locale's language code ('en' from en-US), the default
        // locale's language when captions set no locale, or an empty string when the service is
        // unavailable.
        String ret = "";
        Locale locale = null;
        if(mContext.getSystemService(Context.CAPTIONING_SERVICE)!=null)
        {
            CaptioningManager captioningManager =
                    (CaptioningManager) mContext.getSystemService(Context.CAPTIONING_SERVICE);
            locale = captioningManager.getLocale();

            if( locale != null)
            {
                ret = locale.getLanguage();
                Log.d("LunaDeviceProperties", "getCaptionLanguage: " + ret);
            }
            else
            {
                ret = Locale.getDefault().getLanguage();
                Log.d("LunaDeviceProperties", "getCaptionLanguage: Cannot get locale, setting to default locale language: " + ret);
            }
        }
        else
        {
            Log.d("LunaDeviceProperties", "getCaptionLanguage: Cannot get system service: ");
        }
        return ret;
    }

    /**
     * Returns the version of the SDK currently on this device.
     * On Android, this is equivalent to Build.VERSION.SDK_INT.
     */
    @Override
    public int getSdkVersion()
    {
        int ret = Build.VERSION.SDK_INT;
        Log.d("LunaDeviceProperties", "getSdkVersion " + ret);
        return ret;
    }

    /**
     * Returns the current file path to store the user data.
     */
    @Override
    public String getDataPath()
    {
        return ContextCompat.getDataDir(mContext).toString();
    }

    /**
     * Notifies native and the node provider of the current accessibility enablement.
     */
    public void updateAccessibilityStatus() {
        try {
            boolean result = false;
            AccessibilityManager manager = (AccessibilityManager)mContext.getSystemService(Context.ACCESSIBILITY_SERVICE);
            if (manager != null && manager.isEnabled()) {
                result = true;
                List<AccessibilityServiceInfo> enabledServices = manager.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK);
                // Accessibility counts as off only when exactly one service is enabled, it gives
                // generic feedback and its ID contains the string checked below. That service
                // alone does not enable the screen reader path.
                if (enabledServices.size() == 1 && enabledServices.get(0).feedbackType == AccessibilityServiceInfo.FEEDBACK_GENERIC) {
                    String serviceId = enabledServices.get(0).getId();
                    Log.d("LunaDeviceProperties", "updateAccessibilityStatus(): FEEDBACK_GENERIC Service ID: " + serviceId);
                    if (serviceId.contains("com.iwedia.ledmanager")) {
                        result = false;
                        Log.d("LunaDeviceProperties", "updateAccessibilityStatus(): Disabling accessibility");

                    }
                }

            }
            // Reached with false when the manager is missing or disabled. An exception before this
            // line skips both notifications.
            Native.onScreenReaderStatusChanged(result);
            if(mLunaAXNodeProvider != null)
                mLunaAXNodeProvider.updateAccessibilityStatus(result);

        } catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Returns the current network connection status in human readable format.
     * @return - A String specifying current reported network connection type.
     */
    @Override
    public String getNetworkConnectionType()
    {
        Log.d("LunaDeviceProperties", "getNetworkConnectionType");
        return mConnectivityBroadcastReceiver.getNetworkConnectionType(mContext);
    }

    public void registerAccessibilityNodeProvider(LunaAccessibilityNodeProvider lunaAXNodeProvider) {
        mLunaAXNodeProvider = lunaAXNodeProvider;

    }

    /** Notify native of captioning changes */
    private void registerCaptionListener (Context context) {
        // Requires a non-null captioning service; a null one throws here and aborts construction.
        CaptioningManager captioningManager =
                (CaptioningManager) context.getSystemService(Context.CAPTIONING_SERVICE);
        captioningManager.addCaptioningChangeListener(new CaptioningManager.CaptioningChangeListener() {

        @Override
        public void onEnabledChanged(boolean enabled) {
            Log.d("LunaDeviceProperties", "Caption Enablement Changed");
            Native.onCaptionStatusChanged(enabled);
        }

        @Override
        public void onLocaleChanged(Locale locale) {
            // A null locale means captions follow the system locale, so its language is sent
            // instead.
            if (locale != null) {
                Log.d("LunaDeviceProperties", "Caption Locale Changed to: " + locale.getLanguage());
                Native.onCaptionLanguageChanged(locale.getLanguage());
            } else {
                //default locale
                Locale defaultLocale = Locale.getDefault();
                Log.d("LunaDeviceProperties", "Caption Locale Changed to Default: " + defaultLocale.getLanguage());
                Native.onCaptionLanguageChanged(defaultLocale.getLanguage());
            }
        }
    });
}

    /** Notify native of Accessibility Changes **/
    private void registerAccessibilityListener (Context context) {
        mAccessibilityManager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        mAccessibilityManager.addAccessibilityStateChangeListener(new AccessibilityManager.AccessibilityStateChangeListener() {
            // This path passes the raw enabled flag without the single-service check in
            // updateAccessibilityStatus. It resets virtual view IDs on the provider instead of
            // calling its updateAccessibilityStatus.
            @Override
            public void onAccessibilityStateChanged(boolean enabled) {
                Native.onScreenReaderStatusChanged(enabled);
                if(mLunaAXNodeProvider != null){
                    mLunaAXNodeProvider.resetVirtualViewId();
                }
            }
        });
    }

    public void registerNetworkConnectivityReceiver()
    {
        IntentFilter filter = new IntentFilter();
        filter.addAction(android.net.ConnectivityManager.CONNECTIVITY_ACTION);
        mContext.registerReceiver(mConnectivityBroadcastReceiver, filter);
    }

    /**
     * Certificate retrieval for the Media Stack; not provided here.
     *
     * @return always 0.
     */
    @Override
    public int GetCertificates(byte[] certData, int[] certDataSize)
    {
        // certData and certDataSize are left unwritten.
        return 0;
    }

    /**
     * Data signing for the Media Stack; not provided here.
     *
     * @return always 0.
     */
    @Override
    public int SignData(byte[] dataToSign,
                        int signatureNeeded,
                        byte[] signedData,
                        int[] bytesWritten)
    {
        // signedData and bytesWritten are left unwritten.
        return 0;
    }


    @Override
    public boolean hasQuirk(int quirkFlag)
    {
        // Bitwise test against the profile flags: with flags 0x3, QUIRK_DISABLE_DOLBY_VISION (0x2)
        // returns true. OR-ing quirks tests them together and returns true if any is set.
        return (quirkFlag & mProfile.mQuirkFlags) != 0;
    }

    /**
     * Each quirk is a distinct bit, so several can be combined in mQuirkFlags.
     */
    public static final int  QUIRK_DISABLE_AC3_DECODING = 0x00000001;
    public static final int  QUIRK_DISABLE_DOLBY_VISION = 0x00000002;

    /**
     * Fetches the current video bitrate limit average to set by the media stack.
     *
     * @return The limit that the media stack should enforce, as defined at Profile creation.
     */
    @Override
    public int getVideoBitrateLimitAvg() {
        return mProfile.mVideoBitrateLimitAvg;
    }

    /**
     * Fetches the current video bitrate limit peak to set by the media stack.
     *
     * @return The limit that the media stack should enforce, as defined at Profile creation.
     */
    @Override
    public int getVideoBitrateLimitPeak() {
        return mProfile.mVideoBitrateLimitPeak;
    }

    /**
     * Fetches the current video buffer  to set by the media stack.
     *
     * @return The limit that the media stack should enforce, as defined at Profile creation.
     */
    @Override
    public int getMaxVideoBuffer() {
        return mProfile.mMaxVideoBuffer;
    }

    @Override
    public int getHighestPlayableFrameRate()
    {
        return mProfile.mHighestPlayableFrameRate;
    }


    /**
     * Returns true or false based on the presence of a built in display on the device.
     * @return true if product has a display, false otherwise
     */
    public boolean hasBuiltinDisplay() { return false; }


    /**
     * No Android ID is provided; returns an empty string.
     */
    @Override
    public String    getAndroidId() { return ""; }

    protected Profile  mProfile = new Profile();
}
