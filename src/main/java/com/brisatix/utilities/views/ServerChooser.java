package com.brisatix.utilities.views;

import android.content.Context;

import com.brisatix.R;
import com.brisatix.network.BrisatixModel;
import com.brisatix.utilities.helpers.SPHelper;

/**
 * The server address setting behind ServerChooserView: kept in preferences, defaulting to the
 * first of R.array.host_addresses.
 */
public class ServerChooser {

    private static final String HOST_ADDRESS = "host_address";

    public static String getHostAddress(Context context) {
        String address = SPHelper.getData(context, HOST_ADDRESS);
        // An empty stored value counts as unset and falls back to the default.
        if (address == null || address.isEmpty()) {
            // Throws if the array is empty, so it must hold at least one address.
            return context.getResources().getStringArray(R.array.host_addresses)[0];
        }
        return address;
    }

    /**
     * Stores the address and rebuilds BrisatixModel, whose endpoint is fixed when it is built, so
     * the next call goes to the new server. Null or blank goes back to the default.
     */
    public static void setHostAddress(Context context, String address) {
        String value = address != null ? address.trim() : "";
        // A blank address removes the key, so getHostAddress returns the default.
        SPHelper.saveData(context, HOST_ADDRESS, value.isEmpty() ? null : value);
        BrisatixModel.initInstance(context);
    }
}
