/*
 * Listens for broadcasts and, on a connectivity-change action, sorts the active network into
 * "WiFi", "Ethernet" or "None" and passes that label to Native.OnNetworkConnectivityChanged.
 * Classifying and notifying happen in onReceive; getNetworkConnectionType only builds the label.
 */
package com.apple.atve.generic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.apple.atve.luna.Native;

public class NetworkConnectivityReceiver extends BroadcastReceiver {
    public NetworkConnectivityReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The label is computed before the action is checked, so it is worked out for every
        // broadcast, including ones that are then ignored.
        String connectionType = getNetworkConnectionType(context);
        Log.d("NetworkConnectivityRx", "Network changed");
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            Native.OnNetworkConnectivityChanged(connectionType);
        }
    }

    /**
     * Returns "None" when there is no active network, when it is not connected, or when it is
     * neither Wi-Fi nor Ethernet, for example a mobile connection.
     */
    public String getNetworkConnectionType(Context context) {
        ConnectivityManager cm = null;
        String netConnectionType = "None";
        Log.d("NetworkConnectivityRx", "getNetworkConnectionType");

        cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (context.getSystemService(Context.CONNECTIVITY_SERVICE) != null) {
            if (activeNetwork != null && activeNetwork.isConnected()) {
                if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                    netConnectionType = "WiFi";
                } else if (activeNetwork.getType() == ConnectivityManager.TYPE_ETHERNET) {
                    netConnectionType = "Ethernet";
                }
            }
        } else {
            Log.d("LunaDeviceProperties", "getNetworkConnectionType: Cannot get system service: ");
        }

        return netConnectionType;
    }
}
