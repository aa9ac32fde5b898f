/*
 * Username and password login screen. It validates both fields, replaces the stored session with
 * an empty one and sends a LoginRequest. On success it saves the returned session and an
 * auto-login record of the typed credentials, then opens the main activity and finishes this one.
 * Server errors keyed "login" or "password" are shown on the matching field. Social login, skip
 * and forgot-password taps go to the activity's callbacks.
 */
package com.brisatix.fragments.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.google.gson.Gson;
import com.brisatix.R;
import com.brisatix.activities.MainActivity_;
import com.brisatix.base.BaseActivity;
import com.brisatix.base.BrisatixApplication;
import com.brisatix.network.AbstractCallback;
import com.brisatix.network.ErrorResponse;
import com.brisatix.network.MyCallback;
import com.brisatix.network.BrisatixModel;
import com.brisatix.network.request_objects.LoginRequest;
import com.brisatix.objects.AutoLoginObject;
import com.brisatix.objects.SessionObject;
import com.brisatix.utilities.SessionManager;
import com.brisatix.utilities.helpers.SPHelper;
import com.brisatix.utilities.views.EditTextWithValidation;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

import retrofit.RetrofitError;

@EFragment(R.layout.fragment_login)
public class LoginFragment extends BaseLoginFragment {

    /**
     * Created in onCreate, before any activity result can arrive, because onActivityResult calls
     * it without a null check.
     */
    private CallbackManager callbackManager;
    private BaseActivity.LoginCallbacks callbacks;

    @ViewById
    protected EditTextWithValidation email;

    @ViewById
    protected EditTextWithValidation password;

    @ViewById
    protected Button loginBtn;

    @ViewById
    protected Button skipBtn;

    @ViewById
    protected Button forgotPasswordBtn;

    @ViewById
    protected RelativeLayout twitterLoginBtn;

    @ViewById
    protected RelativeLayout facebookLoginBtn;

    /**
     * On Facebook success it opens the main activity directly, without a server login or an
     * auto-login record.
     */
    private FacebookCallback fbCallback = new FacebookCallback() {
        @Override
        public void onSuccess(Object o) {
            MainActivity_.intent(getActivity()).start();
            getActivity().finish();
        }

        @Override
        public void onCancel() {
            Toast.makeText(getActivity(), "Cancel", Toast.LENGTH_LONG).show();
        }

        @Override
        public void onError(FacebookException e) {
            Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The Facebook SDK is initialized with the application context before the CallbackManager
        // is created.
        FacebookSdk.sdkInitialize(getActivity().getApplicationContext());
        callbackManager = CallbackManager.Factory.create();
    }

    @AfterViews
    protected void init() {
        // Debug builds pre-fill test credentials in both fields.
        if (BrisatixApplication.isDebug(getContext())) {
            email.setText("testuser");
            password.setText("testpassword");
        }
    }

    @Override
    public void onFragmentSelected() {

    }
    @Click
    protected void facebookLoginBtn() {
        if (callbacks != null) {
            callbacks.onFacebookClick();
        }
    }

    @Click
    protected void twitterLoginBtn() {
        if (callbacks != null) {
          callbacks.onTwitterClick();
        }
    }

    @Click
    protected void skipBtn() {
        if (callbacks != null) {
            callbacks.onSkipSelected();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        callbackManager.onActivityResult(requestCode, resultCode, data);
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

    @Click
    protected void forgotPasswordBtn() {
        if (callbacks != null) {
            callbacks.onForgotFragmentSelected();
        }
    }

    @Override
    public String getFragmentTag() {
        return "loginFragment";
    }

    @Click
    protected void loginBtn() {
        // Nothing is sent unless both fields pass validation.
        if (validate()) {
            showProgress();
            SessionManager.getInstance().saveSession(new SessionObject());
            // The raw cast makes the MyCallback fit the login call's parameter type.
            BrisatixModel.getInstance().brisatixApi.login(new LoginRequest(email.getText().toString(), password.getText().toString()), (AbstractCallback) getLoginCallback());
        }
    }

    /**
     * Because || short-circuits, an invalid email would skip password.isValid in the condition.
     * Calling both again afterwards makes each field run its own check, so with a bad email and a
     * bad password, both fields are checked.
     */
    private boolean validate() {
        boolean result = true;
        if (!email.isValid() || !password.isValid()) {
            email.isValid();
            password.isValid();
            result = false;
        }
        return result;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    public MyCallback<SessionObject> getLoginCallback() {
        return new MyCallback<SessionObject>(getActivity()) {
            @Override
            public void onSuccess(SessionObject result, boolean fromCache) {
                SessionManager.getInstance().saveSession(result);
                // The typed email and password are stored, together with the login type NORMAL, as
                // JSON in the auto_login_object entry.
                String json = new Gson().toJson(new AutoLoginObject(email.getText().toString(), password.getText().toString(), SPHelper.LastLoginType.NORMAL));
                SPHelper.saveData(getActivity(), "auto_login_object", json);
                closeProgress();
                MainActivity_.intent(getActivity()).start();
                getActivity().finish();
            }

            @Override
            public void onError(ErrorResponse error) {
                closeProgress();
                // The "login" key maps to the email field and "password" to the password field.
                // Any other key is ignored.
                for (String key : error.errors.keySet()) {
                    if (key.equals("login")) {
                        email.setError(error.errors.get(key));
                    } else if (key.equals("password")) {
                        password.setError(error.errors.get(key));
                    }
                }
            }

            @Override
            public boolean onUnknownError(RetrofitError error) {
                // An unknown error only dismisses the progress indicator, leaving the fields as
                // entered.
                closeProgress();
                return false;
            }
        };
    }
}
