/*
 * Completes a Facebook sign-up by asking only for a username; the email, user id and name are read
 * from values SPHelper stored. setData fills in a proposed username, and the done listener
 * validates it and calls signupSocial with the "facebook" provider. The callback shows server
 * errors on the field or in a toast, and hands success to LoginActivity.
 */
package com.brisatix.fragments.login;

import android.view.View;
import android.widget.Toast;

import com.brisatix.R;
import com.brisatix.activities.LoginActivity;
import com.brisatix.base.BaseFragment;
import com.brisatix.network.ErrorResponse;
import com.brisatix.network.MyCallback;
import com.brisatix.network.AbstractCallback;
import com.brisatix.network.BrisatixModel;
import com.brisatix.objects.MemberObject;
import com.brisatix.utilities.helpers.SPHelper;
import com.brisatix.utilities.views.EditTextWithValidation;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

import retrofit.RetrofitError;

@EFragment(R.layout.fragment_sign_up_facebook)
public class SignUpFacebookFragment extends BaseFragment {

    @ViewById
    protected EditTextWithValidation username;

    @AfterViews
    protected void init() {
    }

    /**
     * Writes straight to the injected username view, so the views must be bound before this is
     * called.
     */
    public void setData(String proposed) {
        username.setText(proposed);
    }

    @Override
    public void onFragmentSelected() {

    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public String getFragmentTag() {
        return "signUpFacebookFragment";
    }

    public View.OnClickListener getOnDoneClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (validate()) {
                    showProgress();
                    // Only the username comes from the form; the other values are the Facebook
                    // data saved in SPHelper.
                    BrisatixModel.getInstance().brisatixApi.signupSocial(
                            SPHelper.getFbEmail(getActivity()),
                            SPHelper.getFbUserId(getActivity()),
                            "facebook",
                            username.getText().toString(),
                            SPHelper.getFbUName(getActivity()),
                            (AbstractCallback) getFacebookSignUpCallback());
                }
            }
        };
    }

    private MyCallback<MemberObject> getFacebookSignUpCallback() {
        return new MyCallback<MemberObject>(getActivity()) {

            @Override
            public void onSuccess(MemberObject memberObject, boolean fromCache) {
                // Closes progress, then passes false as the first argument, where the Twitter
                // screen passes true.
                closeProgress();
                ((LoginActivity)getActivity()).loginAndGoToMainActivity(false,null);
            }

            @Override
            public void onError(ErrorResponse error) {
                // Username errors go on the field; email errors appear as a long toast because
                // this screen has no email field.
                if (error.errors.containsKey("username")) {
                    username.setError(error.errors.get("username"));
                }
                if(error.errors.containsKey("email")){
                    Toast.makeText(getContext(), error.errors.get("email"), Toast.LENGTH_LONG).show();
                }
                closeProgress();
            }

            @Override
            public boolean onUnknownError(RetrofitError error) {
                closeProgress();
                return false;
            }
        };
    }

    /**
     * The form counts as valid when the username field alone passes its check.
     */
    public boolean validate() {
        return username.isValid();
    }

    @Override
    public boolean playerFooterShouldBeVisible() {
        return false;
    }
}
