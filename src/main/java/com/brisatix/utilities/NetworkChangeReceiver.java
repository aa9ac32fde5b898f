/*
 * Maps the active network to one of three status codes and forwards connectivity broadcasts to a
 * single registered listener. The listener and the last computed status are static, so every
 * receiver instance shares them. Registering replaces any earlier listener and immediately reports
 * the current status to it.
 */
package com.brisatix.utilities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkChangeReceiver extends BroadcastReceiver {
    public static int TYPE_WIFI = 1;
    public static int TYPE_MOBILE = 2;
    public static int TYPE_NOT_CONNECTED = 0;
    private static NetworkStatusListener listener = null;
    /**
     * Last result of getConnectivityStatus, returned when it is called without a context.
     */
    private static int lastStatus = TYPE_NOT_CONNECTED;
    public static synchronized void addListener(Context context, NetworkStatusListener listener){
        NetworkChangeReceiver.listener = listener;
        int status = getConnectivityStatus(context);
        NetworkChangeReceiver.listener.onNetworkStatusChanged(status);
    }
    public static synchronized void removeListener(){
        NetworkChangeReceiver.listener = null;
    }
    @Override
    public void onReceive(final Context context, final Intent intent) {

        // Computed before the boot check, so a boot broadcast still refreshes lastStatus even
        // though it notifies no one.
        int status = getConnectivityStatus(context);
        if("android.intent.action.BOOT_COMPLETED".equals(intent.getAction())){
            return;
        }
        if (listener != null) {
            listener.onNetworkStatusChanged(status);
        }
    }

    static public int getConnectivityStatus(Context context) {
        if(context == null) {
            return lastStatus;
        }
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (null != activeNetwork) {
            if(activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                lastStatus = TYPE_WIFI;
                return TYPE_WIFI;
            }
            if(activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
                lastStatus = TYPE_MOBILE;
                return TYPE_MOBILE;
            }
        }

        // Reached when there is no active network and also for any type other than Wi-Fi or
        // mobile, such as Ethernet.
        lastStatus = TYPE_NOT_CONNECTED;
        return TYPE_NOT_CONNECTED;
    }


    public interface NetworkStatusListener{
        void onNetworkStatusChanged(int status);
    }
}
