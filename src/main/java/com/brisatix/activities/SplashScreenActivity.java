/*
 * Shows a splash screen, waits briefly, then tries to sign in automatically with the login method
 * saved in shared preferences. It opens the main screen on success and the login screen otherwise.
 * init schedules the runnable, which reads the saved auto-login record and takes one of three
 * paths: username and password, Twitter using saved Twitter data, or Facebook. The Facebook path
 * either reuses a valid token or opens the Facebook login UI, whose result comes back through
 * onActivityResult and callbackManager to fbCallback. Both Facebook routes then make a Graph "me"
 * request before the social login. Every network login uses the callback from getLoginCallback,
 * which stores the session and picks the next screen.
 */
package com.brisatix.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.gson.Gson;
import com.brisatix.R;
import com.brisatix.network.AbstractCallback;
import com.brisatix.network.ErrorResponse;
import com.brisatix.network.MyCallback;
import com.brisatix.network.BrisatixModel;
import com.brisatix.network.request_objects.LoginRequest;
import com.brisatix.objects.AutoLoginObject;
import com.brisatix.objects.SessionObject;
import com.brisatix.utilities.SessionManager;
import com.brisatix.utilities.helpers.SPHelper;

import java.util.Arrays;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.RetrofitError;

@EActivity(R.layout.activity_splash_screen)
public class SplashScreenActivity extends Activity {

    /**
     * Stays null unless the Facebook path runs, so onActivityResult forwards results only after a
     * Facebook callback has been registered.
     */
    private CallbackManager callbackManager = null;
    private Handler handler;

    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // If no auto-login record is parsed, autoLoginObject is null and the else branch at
            // the bottom sends the user to the login screen.
            AutoLoginObject autoLoginObject = new Gson().fromJson(SPHelper.getData(SplashScreenActivity.this, "auto_login_object"), AutoLoginObject.class);
            if (autoLoginObject != null) {
                if (autoLoginObject.loginType == SPHelper.LastLoginType.NORMAL) {
                    BrisatixModel.getInstance().brisatixApi.login(new LoginRequest(autoLoginObject.username, autoLoginObject.password), getLoginCallback());
                } else if (autoLoginObject.loginType == SPHelper.LastLoginType.FACEBOOK) {
                    // The manager must be registered before the login UI is launched, so that its
                    // result can reach fbCallback through onActivityResult.
                    callbackManager = CallbackManager.Factory.create();
                    LoginManager.getInstance().registerCallback(callbackManager, fbCallback);
                    AccessToken accessToken = AccessToken.getCurrentAccessToken();
                    // A fresh login is requested when there is no current token, the token has
                    // expired, or any permission was declined. Otherwise the existing token goes
                    // straight to the Graph request.
                    if (accessToken == null || accessToken.isExpired() || accessToken.getDeclinedPermissions().size() != 0)
                        LoginManager.getInstance().logInWithReadPermissions(SplashScreenActivity.this, Arrays.asList("public_profile"));
                    else
                        getFBDataAndLogin(accessToken);
                } else if (autoLoginObject.loginType == SPHelper.LastLoginType.TWITTER) {
                    // The Twitter id, username and token are read from SPHelper, with an empty
                    // string as the fourth argument.
                    BrisatixModel.getInstance().brisatixApi.loginWithSocial(SPHelper.getTwitterUserId(SplashScreenActivity.this), "twitter", SPHelper.getTwitterUsername(SplashScreenActivity.this), "", SPHelper.getTwitterToken(SplashScreenActivity.this), getLoginCallback());
                } else {
                    // Any other stored login type falls back to the login screen.
                    LoginActivity_.intent(SplashScreenActivity.this).start();
                    finish();
                }
            } else {
                LoginActivity_.intent(SplashScreenActivity.this).start();
                finish();
            }
        }
    };

    /**
     * Handles the result of the Facebook login UI started in the runnable. Success continues to
     * the Graph request. Cancel opens the login screen. An error shows its message, logs out of
     * Facebook, then opens the login screen.
     */
    private FacebookCallback fbCallback = new FacebookCallback() {
        @Override
        public void onSuccess(Object result) {
            getFBDataAndLogin(((LoginResult) result).getAccessToken());
        }

        @Override
        public void onCancel() {
            LoginActivity_.intent(SplashScreenActivity.this).start();
            finish();
        }

        @Override
        public void onError(FacebookException e) {
            Toast.makeText(SplashScreenActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
            LoginManager.getInstance().logOut();
            LoginActivity_.intent(SplashScreenActivity.this).start();
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * AndroidAnnotations calls this after the layout views are bound. The 750 ms delay keeps the
     * splash visible before the auto-login starts.
     */
    @AfterViews
    protected void init() {
        handler = new Handler();
        handler.postDelayed(runnable, 750);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Removing the pending runnable keeps auto-login from starting navigation after the user
        // has backed out during the delay.
        handler.removeCallbacks(runnable);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwarding happens only once the Facebook path has created the manager, and super is
        // called either way.
        if (callbackManager != null) {
            try {
                callbackManager.onActivityResult(requestCode, resultCode, data);
            } catch (Exception ex) {
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Asks the Graph API for the "name,email" fields. The callback reads id, name and email from
     * the response, and any missing key throws JSONException, which shows a toast and opens the
     * login screen.
     */
    private void getFBDataAndLogin(final AccessToken accessToken) {
        GraphRequest gRequest = GraphRequest.newMeRequest(accessToken, new GraphRequest.GraphJSONObjectCallback() {

            @Override
            public void onCompleted(JSONObject jsonObject, GraphResponse graphResponse) {
                try {
                    signInWithFacebook(accessToken.getToken(), Long.parseLong(graphResponse.getJSONObject().get("id").toString()), graphResponse.getJSONObject().get("name").toString(), graphResponse.getJSONObject().get("email").toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(SplashScreenActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                    LoginActivity_.intent(SplashScreenActivity.this).start();
                    finish();
                }
            }
        });
        Bundle parameters = new Bundle();
        parameters.putString("fields", "name,email");
        gRequest.setParameters(parameters);
        gRequest.executeAsync();
    }

    /**
     * Saves the Facebook details first, then reads the id, email and token back from SPHelper for
     * the social login call, passing null as the fourth argument.
     */
    private void signInWithFacebook(String token, Long id, String name, String email) {
        SPHelper.saveFacebookInfo(this, token, id, name, email);
        BrisatixModel.getInstance().brisatixApi.loginWithSocial(SPHelper.getFbUserId(this), "facebook", SPHelper.getFbEmail(this), null, SPHelper.getFbToken(this), getLoginCallback());
    }

    /**
     * Shared by all three login paths. Success saves the session and opens the main screen. A
     * server error response opens the login screen. An unknown Retrofit error still opens the main
     * screen and returns true. Each branch finishes the activity so the splash does not stay on
     * the back stack.
     */
    private AbstractCallback getLoginCallback() {
        return new MyCallback<SessionObject>(SplashScreenActivity.this) {
            @Override
            public void onSuccess(SessionObject result, boolean fromCache) {
                SessionManager.getInstance().saveSession(result);
                MainActivity_.intent(SplashScreenActivity.this).start();
                finish();
            }

            @Override
            public void onError(final ErrorResponse error) {
                LoginActivity_.intent(SplashScreenActivity.this).start();
                finish();
            }

            @Override
            public boolean onUnknownError(RetrofitError error) {
                MainActivity_.intent(SplashScreenActivity.this).start();
                finish();
                return true;
            }
        };
    }
}
