/*
 * Completes a Twitter sign-up: the host calls setData with a proposed username plus the Twitter
 * user id and name, and the user confirms the username and enters an email. The done listener
 * validates both fields and calls signupSocial with the "twitter" provider. The callback shows
 * field errors or hands success to LoginActivity.
 */
package com.brisatix.fragments.login;

import android.os.StrictMode;
import android.view.View;

import com.brisatix.R;
import com.brisatix.activities.LoginActivity;
import com.brisatix.base.BaseFragment;
import com.brisatix.network.ErrorResponse;
import com.brisatix.network.MyCallback;
import com.brisatix.network.AbstractCallback;
import com.brisatix.network.BrisatixModel;
import com.brisatix.objects.MemberObject;
import com.brisatix.utilities.views.EditTextWithValidation;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

import retrofit.RetrofitError;

@EFragment(R.layout.fragment_sign_up_twitter)
public class SignUpTwitterFragment extends BaseFragment {

    @ViewById
    protected EditTextWithValidation username, email;

    /**
     * Set only through setData and sent unchanged in the sign-up call; if setData is never called,
     * userId stays 0 and name stays null.
     */
    public String name;
    public long userId;

    @AfterViews
    protected void init() {
        // Replaces the thread policy of the thread running init with one that permits every
        // operation, so StrictMode reports no violations on that thread.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
    }

    /**
     * Writes to the injected username view, so the views must be bound first.
     */
    public void setData(String proposed, long userId, String name) {
        this.name = name;
        this.userId = userId;
        username.setText(proposed);
    }

    @Override
    public void onFragmentSelected() {

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public String getFragmentTag() {
        return "signUpTwitterFragment";
    }


    public View.OnClickListener getOnDoneClickListener() {
        return v -> {
            if (validate()) {
                showProgress();
                // Email and username come from the form; userId and name are the values stored by
                // setData.
                BrisatixModel.getInstance().brisatixApi.signupSocial(
                        email.getText().toString(),
                        userId,
                        "twitter",
                        username.getText().toString(),
                        name,
                        (AbstractCallback) getTwitterSignUpCallback());
            }
        };

    }

    private MyCallback<MemberObject> getTwitterSignUpCallback() {
        return new MyCallback<MemberObject>(getActivity()) {

            @Override
            public void onSuccess(MemberObject memberObject, boolean fromCache) {
                // Passes true as the first argument to LoginActivity, where the Facebook screen
                // passes false.
                closeProgress();
                ((LoginActivity)getActivity()).loginAndGoToMainActivity(true,null);
            }

            @Override
            public void onError(ErrorResponse error) {
                closeProgress();
                // Only the email and username keys are shown on their fields; other keys are
                // ignored.
                for (String key : error.errors.keySet()) {
                    if (key.equals("email")) {
                        email.setError(error.errors.get(key));
                    } else if (key.equals("username")) {
                        username.setError(error.errors.get(key));
                    }
                }
            }

            @Override
            public boolean onUnknownError(RetrofitError error) {
                closeProgress();
                return false;
            }
        };
    }

    /**
     * The && short-circuits, so when the username is invalid the email is not checked and shows no
     * error yet.
     */
    public boolean validate() {
        return username.isValid() && email.isValid();
    }

    @Override
    public boolean playerFooterShouldBeVisible() {
        return false;
    }
}
