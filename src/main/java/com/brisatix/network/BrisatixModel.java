/*
 * Holds the one Retrofit-built BrisatixApi for the app. initInstance builds the adapter with the
 * chosen server, converter and interceptor, and callers then reach the API through
 * getInstance().brisatixApi.
 */
package com.brisatix.network;

import android.content.Context;

import com.squareup.okhttp.OkHttpClient;
import com.brisatix.utilities.SessionManager;
import com.brisatix.utilities.views.ServerChooser;

import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.client.OkClient;

public class BrisatixModel {

    // ******** INSTANCE *********

    private static BrisatixModel instance = null;

    /**
     * Returns null until initInstance has run.
     */
    public static BrisatixModel getInstance() {
        return instance;
    }

    /**
     * Replaces any existing instance, so calling it again rebuilds the adapter against the current
     * server address.
     */
    public static void initInstance(Context ctx) {
        BrisatixModel.instance = new BrisatixModel(ctx);
    }

    // ******** MODEL LOGIC ********

    protected RequestInterceptor requestInterceptor = new RequestInterceptor() {
        @Override
        public void intercept(RequestFacade request) {
            // Reads the session on every request, so a login or logout takes effect without
            // rebuilding the adapter; without a token the request goes out unauthenticated.
            if (SessionManager.getInstance().getCurrentSession() != null && SessionManager.getInstance().getCurrentSession().accessToken != null) {
                request.addQueryParam("access_token", SessionManager.getInstance().getCurrentSession().accessToken);
            }
        }
    };
    private OkHttpClient okClient = new OkHttpClient();
    private RestAdapter restAdapter;
    public BrisatixApi brisatixApi;

    private BrisatixModel(Context ctx) {

        this.restAdapter = new RestAdapter.Builder()
                .setEndpoint(ServerChooser.getHostAddress(ctx))
                .setLogLevel(RestAdapter.LogLevel.NONE)
                .setConverter(new SuccessResponse())
                .setRequestInterceptor(requestInterceptor)
                .setClient(new OkClient(okClient))
                .build();
        this.brisatixApi = this.restAdapter.create(BrisatixApi.class);
    }

}
