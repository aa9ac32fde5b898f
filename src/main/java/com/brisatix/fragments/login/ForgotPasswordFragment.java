/*
 * Sends a password-reset request for the email field if it is filled, otherwise for the username
 * field. It then shows a toast on success, or places the server's first error message on the field
 * that was used.
 */
package com.brisatix.fragments.login;

import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.brisatix.R;
import com.brisatix.base.BaseFragment;
import com.brisatix.network.AbstractCallback;
import com.brisatix.network.ErrorResponse;
import com.brisatix.network.MyCallback;
import com.brisatix.network.BrisatixModel;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

import retrofit.RetrofitError;

@EFragment(R.layout.fragment_forgot_password)
public class ForgotPasswordFragment extends BaseFragment {

    @ViewById
    protected EditText username;

    @ViewById
    protected EditText email;

    @ViewById
    protected Button send;

    @AfterViews
    protected void init() {

    }

    @Override
    public void onFragmentSelected() {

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
    protected void send() {

        // Email takes priority over username. If both fields are empty, no request is sent and
        // nothing is shown.
        if (!email.getText().toString().isEmpty()) {
            BrisatixModel.getInstance().brisatixApi.resetPasswordEmail(email.getText().toString(), resetPasswordCallback());
        } else if (!username.getText().toString().isEmpty()) {
            BrisatixModel.getInstance().brisatixApi.resetPasswordUsername(username.getText().toString(), resetPasswordCallback());
        }
    }

    public AbstractCallback<Object> resetPasswordCallback() {
        // The raw cast lets the MyCallback be returned as the AbstractCallback<Object> that the
        // reset API calls take.
        return (AbstractCallback) new MyCallback<Object>(getActivity()) {
            @Override
            public void onSuccess(Object o, boolean fromCache) {
                Toast.makeText(getActivity(), getString(R.string.forgot_password_message), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onError(ErrorResponse error) {
                // Uses the same email-first order as send, so the error lands on the field that
                // was submitted. Only the first value in error.errors is shown.
                if (!email.getText().toString().isEmpty()) {
                    email.setError(error.errors.values().iterator().next());
                } else if (!username.getText().toString().isEmpty()) {
                    username.setError(error.errors.values().iterator().next());
                }
            }

            @Override
            public boolean onUnknownError(RetrofitError error) {
                return false;
            }
        };
    }

    @Override
    public String getFragmentTag() {
        return "forgotPasswordFragment";
    }
}
