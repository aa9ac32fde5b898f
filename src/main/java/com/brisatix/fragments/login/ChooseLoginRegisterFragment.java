/*
 * Offers the entry choices of the login flow. The login, register and skip buttons are handed to
 * the activity's callbacks, while Twitter and Facebook sign-in run here. Twitter reuses an active
 * unexpired session or drives the Twitter login button. Facebook logs in with read permissions and
 * then asks the Graph API for the user's profile. Both paths store provider info through SPHelper,
 * replace the stored session with an empty SessionObject and call
 * LoginActivity.loginAndGoToMainActivity with a callback. That callback either opens the main
 * activity when the server returns an access token, or hands a proposed username to the sign-up
 * callbacks.
 */
package com.brisatix.fragments.login;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.gson.Gson;
import com.twitter.sdk.android.Twitter;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;
import com.twitter.sdk.android.core.identity.TwitterLoginButton;
import com.brisatix.R;
import com.brisatix.activities.LoginActivity;
import com.brisatix.activities.MainActivity_;
import com.brisatix.base.BaseActivity;
import com.brisatix.base.BrisatixApplication;
import com.brisatix.network.ErrorResponse;
import com.brisatix.network.MyCallback;
import com.brisatix.objects.AutoLoginObject;
import com.brisatix.objects.SessionObject;
import com.brisatix.utilities.SessionManager;
import com.brisatix.utilities.helpers.SPHelper;
import com.brisatix.utilities.views.ServerChooserView;

import java.util.Arrays;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.RetrofitError;

@EFragment(R.layout.fragment_choose_login_register)
public class ChooseLoginRegisterFragment extends BaseLoginFragment {
    public static final int WEBVIEW_REQUEST_CODE = 100;
    @ViewById
    protected TwitterLoginButton twitter_login_button;
    @ViewById
    protected ServerChooserView serverChooser;
    @ViewById
    protected Button loginBtn;
    @ViewById
    protected Button registerBtn;
    @ViewById
    protected Button skipBtn;
    @ViewById
    protected RelativeLayout twitterSignUp;
    @ViewById
    protected RelativeLayout facebookSignUp;
    /**
     * Set by setCallbacks. While it is null, the login, register and skip taps and the social
     * sign-up handoff do nothing.
     */
    private BaseActivity.LoginCallbacks callbacks;
    private TwitterAuthClient client;
    /**
     * Stays null until onFbSignUp creates it, which is why onActivityResult checks it before
     * forwarding.
     */
    private CallbackManager callbackManager;
    /**
     * Twitter user id kept from the session, so the login callback can pass it on to
     * onTwitterSignUpSelected.
     */
    private long userID;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @AfterViews
    protected void init() {
        // The server chooser is made visible only in debug builds.
        if (BrisatixApplication.isDebug(getActivity())) {
            serverChooser.setVisibility(View.VISIBLE);
        }

        // Lifts every StrictMode thread-policy check on the thread running init, so disk or
        // network work done there afterwards is not flagged.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
    }

    @Override
    public void onFragmentSelected() {

    }

    @Click
    protected void loginBtn() {
        if (callbacks != null) {
            callbacks.onLoginSelected();
        }
    }

    @Click
    protected void registerBtn() {
        if (callbacks != null) {
            callbacks.onRegisterSelected();
        }
    }

    @Click
    protected void twitterSignUp() {
        loginToTwitter();
    }

    @Click
    protected void facebookSignUp() {
        onFbSignUp();
    }

    @Click
    protected void skipBtn() {
        if (callbacks != null) {
            callbacks.onSkipSelected();
        }

    }

    @Override
    public void setCallbacks(BaseActivity.LoginCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public boolean playerFooterShouldBeVisible() {
        return false;
    }

    @Override
    public String getFragmentTag() {
        return "chooseLoginRegisterFragment";
    }

    /**
     * Login using twitter client
     */
    public void loginToTwitter() {
        // If there is an active session whose auth token has not expired, it is reused with no
        // user interaction. Otherwise the interactive login runs through the button.
        if (Twitter.getSessionManager().getActiveSession() != null && !Twitter.getSessionManager().getActiveSession().getAuthToken().isExpired()) {
            TwitterSession session = Twitter.getSessionManager().getActiveSession();
            TwitterAuthToken authToken = session.getAuthToken();
            userID = session.getUserId();

            SPHelper.saveTwitterInfo(getActivity(), session.getUserName(), session.getUserId(), authToken);
            signInWithTwitter();
        } else

        {
            // The callback is attached before the programmatic click, so its success handler can
            // read the session that has just become active.
            twitter_login_button.setCallback(new Callback<TwitterSession>() {
                @Override
                public void success(Result<TwitterSession> result) {
                    TwitterSession session = Twitter.getSessionManager().getActiveSession();
                    TwitterAuthToken authToken = session.getAuthToken();
                    userID = session.getUserId();

                    SPHelper.saveTwitterInfo(getActivity(), session.getUserName(), session.getUserId(), authToken);
                    signInWithTwitter();
                }

                @Override
                public void failure(TwitterException e) {
                    Toast.makeText(getActivity(), "twitter failed" + e.getMessage(), Toast.LENGTH_LONG).show();
                }
            });
            // Starts the Twitter login flow. Its result comes back through onActivityResult, which
            // forwards it to this button.
            twitter_login_button.performClick();
        }

    }

    /**
     * Activity return result for twitter or fb login
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any exception from the Facebook manager is swallowed, so the Twitter button below still
        // receives the result.
        if (callbackManager != null) {
            try {
                callbackManager.onActivityResult(requestCode,
                        resultCode, data);
            } catch (Exception e) {
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
        // The Twitter button is given every activity result, whatever the request code.
        twitter_login_button.onActivityResult(requestCode,
                resultCode, data);

    }

    private void signInWithTwitter() {
        showProgress();
        // The stored session is replaced with an empty SessionObject before the request is made.
        // The true flag marks this as a Twitter login, whereas signInWithFacebook passes false.
        SessionManager.getInstance().saveSession(new SessionObject());
        ((LoginActivity) getActivity()).loginAndGoToMainActivity(true, getTwitterLoginCallback());
    }

    /**
     * A null access token in the reply means no account exists yet. In that case the proposed
     * username, the kept user id and the saved Twitter username go to onTwitterSignUpSelected.
     */
    private MyCallback<SessionObject> getTwitterLoginCallback() {
        return new MyCallback<SessionObject>(getActivity()) {

            @Override
            public void onSuccess(SessionObject sessionObject, boolean fromCache) {
                closeProgress();
                if (sessionObject.accessToken != null) {
                    // The auto-login record holds no email or password, only the login type
                    // TWITTER.
                    SPHelper.saveData(getActivity(), "auto_login_object", new Gson().toJson(new AutoLoginObject(null, null, SPHelper.LastLoginType.TWITTER)));
                    SessionManager.getInstance().saveSession(sessionObject);
                    MainActivity_.intent(getActivity()).start();
                    getActivity().finish();
                } else {

                    if (callbacks != null) {
                        callbacks.onTwitterSignUpSelected(sessionObject.proposedUsername, userID, SPHelper.getTwitterUsername(getActivity()));
                    }
                }
            }


            @Override
            public void onError(ErrorResponse error) {
                // Both error paths only dismiss the progress indicator, so the user stays on this
                // screen.
                closeProgress();
            }

            @Override
            public boolean onUnknownError(RetrofitError error) {
                closeProgress();
                return false;
            }

        };
    }

    private void signInWithFacebook(String token, Long id, String name, String login) {
        // The Facebook token, id, name and email are saved before the server request is made,
        // whatever its outcome.
        SPHelper.saveFacebookInfo(getActivity(), token, id, name, login);
        showProgress();
        SessionManager.getInstance().saveSession(new SessionObject());
        ((LoginActivity) getActivity()).loginAndGoToMainActivity(false, getFacebookLoginCallback());
    }


    /**
     * Creates a new CallbackManager on each tap and registers fbCallback with it before logging in
     * with the public_profile and email permissions. The result is delivered through
     * onActivityResult.
     */
    public void onFbSignUp() {
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager, fbCallback);
        LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile", "email"));
    }

    /**
     * Declared with a raw type, so onSuccess receives an Object that is cast to LoginResult.
     */
    private FacebookCallback fbCallback = new FacebookCallback() {
        @Override
        public void onSuccess(Object o) {
            // After the Facebook login, a Graph "me" request made with the new access token
            // fetches the profile. Server sign-in starts only when that request completes.
            GraphRequest gRequest = GraphRequest.newMeRequest(
                    ((LoginResult) o).getAccessToken(),
                    new GraphRequest.GraphJSONObjectCallback() {
                        @Override
                        public void onCompleted(JSONObject jsonObject, GraphResponse graphResponse) {
                            try {
                                // Reads the id, name and email from the response. If one of them
                                // is absent, get throws JSONException and an error dialog is shown
                                // instead of signing in.
                                signInWithFacebook(((LoginResult) o).getAccessToken().getToken(),
                                        Long.parseLong(graphResponse.getJSONObject().get("id").toString()),
                                        (graphResponse.getJSONObject().get("name").toString()),
                                        graphResponse.getJSONObject().get("email").toString());

                            } catch (JSONException e) {
                                e.printStackTrace();
                                new AlertDialog.Builder(getActivity())
                                        .setTitle("Error").setMessage(R.string.fb_error)
                                        .setPositiveButton("OK", null).show();
                            }
                        }
                    });
            Bundle b = new Bundle();
            // Requests the name and email fields for the me request.
            b.putString("fields", "name,email");
            gRequest.setParameters(b);
            gRequest.executeAsync();
        }

        @Override
        public void onCancel() {

        }

        @Override
        public void onError(FacebookException e) {
            Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            // Logs out the current Facebook login and starts a new login with the same
            // permissions, after showing the error message.
            LoginManager.getInstance().logOut();
            LoginManager.getInstance().logInWithReadPermissions(ChooseLoginRegisterFragment.this, Arrays.asList("public_profile", "email"));
        }
    };

    private MyCallback<SessionObject> getFacebookLoginCallback() {


        return new MyCallback<SessionObject>(getActivity()) {

            @Override
            public void onSuccess(SessionObject sessionObject, boolean fromCache) {

                // When a token is returned, this path stores an auto-login record of type
                // FACEBOOK, saves the session, opens the main activity and finishes this one.
                // Without a token, the proposed username goes to the sign-up callback.
                if (sessionObject.accessToken != null) {
                    SPHelper.saveData(getActivity(), "auto_login_object", new Gson().toJson(new AutoLoginObject(null, null, SPHelper.LastLoginType.FACEBOOK)));
                    SessionManager.getInstance().saveSession(sessionObject);
                    closeProgress();
                    MainActivity_.intent(getActivity()).start();
                    getActivity().finish();
                } else if (callbacks != null) {
                    callbacks.onFacebookSignUpSelected(sessionObject.proposedUsername);

                }
                // The progress indicator is also closed when there is no token and callbacks is
                // null.
                closeProgress();
            }


            @Override
            public void onError(ErrorResponse error) {
                closeProgress();
            }

            @Override
            public boolean onUnknownError(RetrofitError error) {
                closeProgress();
                return false;
            }

        };
    }


}
