/*
 * Offers a choice between logging in and signing up. Each button starts LoginActivity, passing
 * "login" or "sign_up" to goToFragment so it opens on the matching screen, and then finishes the
 * current activity. The back button and system back both close this view through MainActivity.
 */
package com.brisatix.fragments.main;

import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.brisatix.R;
import com.brisatix.activities.LoginActivity_;
import com.brisatix.activities.MainActivity;
import com.brisatix.base.BaseFragment;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_login_or_signup)
public class LoginOrSignupFragment extends BaseFragment {
    @ViewById
    protected TextView title;
    @ViewById
    protected Button loginBtn;
    @ViewById
    protected Button registerBtn;
    @ViewById
    protected ImageView backBtn;

    @AfterViews
    protected void init() {
        title.setText(R.string.login_or_sign_up_title);
    }

    @Override
    public void onFragmentSelected() {

    }

    @Override
    public boolean onBackPressed() {
        ((MainActivity) getActivity()).hideWholeViewFragment();
        return true;

    }

    @Override
    public boolean playerFooterShouldBeVisible() {
        return false;
    }

    @Override
    public String getFragmentTag() {
        return "loginOrSignupFragment";
    }

    @Click
    protected void loginBtn() {
        LoginActivity_.intent(getActivity()).goToFragment("login").start();
        // Finishing right after the start removes the current activity, so leaving the login
        // screen does not return here.
        getActivity().finish();
    }

    @Click
    protected void registerBtn() {
        LoginActivity_.intent(getActivity()).goToFragment("sign_up").start();
        getActivity().finish();
    }

    @Click
    protected void backBtn() {
        // The on-screen back button reuses the same close path as system back.
        onBackPressed();
    }
}
