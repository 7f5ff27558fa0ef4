/*
 * Answers device queries for the native layer and forwards accessibility and caption state changes
 * to it. The constructor registers a caption listener, creates the connectivity receiver, and
 * pushes the current screen reader state to Native once. It then registers an accessibility
 * listener that pushes that state again on each change. The network receiver is registered only
 * when registerNetworkConnectivityReceiver is called separately. Getters read Build, Locale, a
 * system property and the app's data directory.
 */
package com.apple.atve.luna;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import androidx.core.content.ContextCompat;
import android.util.Log;
import android.view.accessibility.AccessibilityManager;
import android.view.accessibility.CaptioningManager;

import com.apple.atve.generic.NetworkConnectivityReceiver;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Locale;

public class LunaDeviceProperties {
    private NetworkConnectivityReceiver mConnectivityBroadcastReceiver;
    private AccessibilityManager mAccessibilityManager;
    private Context mContext;


    protected Context getContext() {
        return mContext;
    }

    public LunaDeviceProperties(final Context contextParam)
    {
        mContext = contextParam;

        registerCaptionListener(mContext);

        mConnectivityBroadcastReceiver = new NetworkConnectivityReceiver();
        // Sends the state once now, so Native has a value before any change callback arrives.
        updateScreenReaderStatus();
        registerAccessibilityListener(mContext);
    }

    /**
     * android.os.SystemProperties is a hidden platform class, so it is reached by reflection. Any
     * failure, such as a missing class or method, is logged and null is returned.
     */
    public String getSystemProperty(String name)
    {
        String value = null;
        try
        {
            Class  clazz = Class.forName("android.os.SystemProperties");
            Method method = clazz.getMethod("get", String.class);
            value = (String)method.invoke(null, name);
        }
        catch (final Exception e)
        {
            e.printStackTrace();
        }

        return value;
    }

    public boolean hasBuiltinDisplay()
    {
        return false;
    }

    public String getOsInfoValue()
    {
        String builderStr  = "Android " + Build.VERSION.RELEASE;
        Log.d("LunaDeviceProperties", "getOsInfoValue:  " + builderStr);
        return builderStr;
    }

    public String getModelName()
    {
        return Build.MODEL;
    }

    public String getFirmwareVersion()
    {
        String firmwareVersion = getSystemProperty("ro.build.version.name");
        Log.d("LunaDeviceProperties", "getFirmwareVersion " + firmwareVersion);
        return firmwareVersion;
    }

    public String getDeviceCountry()
    {
        // getDisplayCountry gives the country name in the default locale's language, for example
        // "Canada" for en-CA, not a code; it is empty when the locale has no country.
        String country = Locale.getDefault().getDisplayCountry();
        Log.d("LunaDeviceProperties", "getDeviceCountry " + country);
        return country;
    }

    // BCP 47 language tag of the default locale.
    // Example: "en-CA", "fr-FR", "es-US".
    //
    public String getSystemLocale()
    {
        Locale current = Locale.getDefault();
        String languageBCP47 = current.toLanguageTag();
        Log.d("LunaDeviceProperties", "getSystemLocale: " + languageBCP47);
        return languageBCP47;
    }

    public boolean getCaptionStatus()
    {
        boolean isEnabled;

        // With no CaptioningManager, captions are reported as off.
        if(mContext.getSystemService(Context.CAPTIONING_SERVICE)!=null)
        {
            CaptioningManager cm = (CaptioningManager)mContext.getSystemService(Context.CAPTIONING_SERVICE);
            isEnabled = cm.isEnabled();
            Log.d("LunaDeviceProperties", "getCaptionStatus: " + cm.isEnabled());
        }
        else
        {
            Log.d("LunaDeviceProperties", "getCaptionStatus: Cannot get system service: ");
            isEnabled = false;
        }
        return isEnabled;
    }

    public String getDataPath()
    {
        File dataFolder = ContextCompat.getDataDir(mContext);
        return dataFolder.toString();
    }

    public void updateScreenReaderStatus()
    {
        try
        {
            AccessibilityManager am = (AccessibilityManager)mContext.getSystemService(Context.ACCESSIBILITY_SERVICE);
            // AccessibilityManager.isEnabled is true when any accessibility service is on, so this
            // reports that rather than a specific screen reader.
            boolean isEnabled = am.isEnabled();
            Native.onScreenReaderStatusChanged(isEnabled);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public String getNetworkConnectionType()
    {
        Log.d("LunaDeviceProperties", "getNetworkConnectionType");
        return mConnectivityBroadcastReceiver.getNetworkConnectionType(mContext);
    }

    /**
     * Forwards only enabled/disabled changes; other caption setting changes are not passed on, and
     * the listener is never removed.
     */
    private void registerCaptionListener(Context ctx)
    {
        CaptioningManager cm = (CaptioningManager)ctx.getSystemService(Context.CAPTIONING_SERVICE);
        cm.addCaptioningChangeListener(new CaptioningManager.CaptioningChangeListener()
            {
                @Override
                public void onEnabledChanged(boolean enabled) {
                    Log.d("LunaDeviceProperties", "Caption Changed");
                    Native.onCaptionStatusChanged(enabled);
                }
            });
    }

    private void registerAccessibilityListener(Context ctx)
    {
        mAccessibilityManager = (AccessibilityManager)ctx.getSystemService(Context.ACCESSIBILITY_SERVICE);
        mAccessibilityManager.addAccessibilityStateChangeListener(new AccessibilityManager.AccessibilityStateChangeListener() {
            @Override
            public void onAccessibilityStateChanged(boolean b) {
                // The boolean argument is ignored; updateScreenReaderStatus re-queries the manager
                // and pushes that value instead.
                LunaDeviceProperties.this.updateScreenReaderStatus();
            }
        });
    }

    /**
     * Not called by the constructor; until it runs, the receiver gets no CONNECTIVITY_ACTION
     * broadcasts, though getNetworkConnectionType already delegates to it.
     */
    public void registerNetworkConnectivityReceiver()
    {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

        mContext.registerReceiver(mConnectivityBroadcastReceiver, filter);
    }
}
