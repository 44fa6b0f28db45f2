/*
 * Tracks the active network type in a static field and tells registered listeners of each
 * connectivity broadcast. register() adds one receiver per application context and reads the
 * network right away. onReceive() then refreshes the shared netType and calls every listener with
 * the type and its type and subtype names. Other threads read the type through getNetType(), and
 * listeners can be added or removed while a broadcast is being handled.
 */
package com.talsatra.reciver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Follows connectivity changes: keeps the type of the active network for getNetType() and tells
 * the NetListeners (DownloadManager, DownloadTask) of each change. register(Context) at start.
 */
public class ConnectChangeReceiver extends BroadcastReceiver {

    public interface NetListener {
        void onNetChanged(int netType, String typeName, String subName);
    }

    /**
     * Copy-on-write, so onReceive can loop over the listeners while other code adds or removes
     * one, with no ConcurrentModificationException.
     */
    private static final List<NetListener> listeners = new CopyOnWriteArrayList<NetListener>();
    /**
     * Volatile because other threads poll getNetType(). It stays -1 until register() or a
     * broadcast sets it.
     */
    private static volatile int netType = -1;
    private static Context registeredContext;

    /** Registers the receiver with the application once and reads the current network. */
    public static synchronized void register(Context context) {
        Context app = context.getApplicationContext();
        // A repeat call with the same application context is ignored, so the receiver is never
        // registered twice.
        if (registeredContext != app) {
            registeredContext = app;
            app.registerReceiver(new ConnectChangeReceiver(),
                    new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            // Reads the network now so getNetType() is right before the first broadcast arrives.
            netType = readNetType(app);
        }
    }

    /** The ConnectivityManager type of the active network, -1 with none. */
    public static int getNetType() {
        return netType;
    }

    public static void addListener(NetListener listener) {
        // The contains check keeps out duplicates, so each listener hears a change only once.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public static void removeListener(NetListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo();
        // A network that is present but not connected (still connecting, for example) counts as
        // -1.
        netType = info != null && info.isConnected() ? info.getType() : -1;
        // The names are passed whenever info exists, even when netType is -1.
        String typeName = info == null ? null : info.getTypeName();
        String subName = info == null ? null : info.getSubtypeName();
        for (NetListener listener : listeners) {
            listener.onNetChanged(netType, typeName, subName);
        }
    }

    private static int readNetType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected() ? info.getType() : -1;
    }
}
