/*
 * Gets the Application by calling ActivityThread.currentApplication through reflection, so callers
 * need no Context, and then reports whether the active network is connected.
 */
package com.velvino.lagunafflamaoffline;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a connected network, for callers that hold no Context: it asks the
 * ConnectivityManager of the running application.
 */
final class NetworkChecker {
    private NetworkChecker() {
    }

    static boolean isAvailable() {
        Context context;
        try {
            context = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            return true; // no way to ask: let the download try
        }
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // With no active network the info is null, so the result is false; a network that exists
        // but isn't connected is also false.
        return info != null && info.isConnected();
    }
}
