// Stand-in for the Facebook SDK's GraphRequest, "me" only: it answers on the main thread with the
// profile of the identity set by LoginManager.setTestIdentity, if the access token is that
// identity's; for any other token the answer is an empty JSON object.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.login.LoginManager;

import org.json.JSONObject;

public class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters;

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    /**
     * Held only: the answer always carries id, name and email (those the set identity has).
     */
    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(() -> {
            JSONObject me = LoginManager.getTestProfile(accessToken.getToken());
            // Unlike the SDK, an unknown token gives an empty object, not null with an error.
            callback.onCompleted(me, new GraphResponse(me));
        });
    }
}
