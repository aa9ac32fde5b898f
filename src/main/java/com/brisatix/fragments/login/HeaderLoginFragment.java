/*
 * Header bar for the login screens. The activity calls setupForFragment with the current screen,
 * and the header then sets its title and decides whether the right button is shown and what it
 * runs. setupForFragment writes to the bound views, so it can only run after the views are
 * injected. The back button defers to the activity's own back handling.
 */
package com.brisatix.fragments.login;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brisatix.R;
import com.brisatix.activities.LoginActivity;
import com.brisatix.base.BaseFragment;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_simple_header)
public class HeaderLoginFragment extends BaseFragment {

    @ViewById
    protected TextView title;
    @ViewById
    protected Button rightBtn;
    @ViewById
    protected ImageView backBtn;
    @ViewById
    protected LinearLayout textTitleContainer;

    @AfterViews
    protected void init() {
        // The text title container is made visible on every setup.
        textTitleContainer.setVisibility(View.VISIBLE);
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

    /**
     * For the login and forgot-password screens the right button is hidden and the listener is
     * ignored. For register and both social sign-ups the button is shown with a label and the
     * given listener. Any other value leaves the header as it was.
     */
    public void setupForFragment(LoginActivity.CurrentFragment fragment, View.OnClickListener onRightBtnClick) {
        switch (fragment) {

            case LOGIN_FRAGMENT:
                setupLoginFragment();
                break;

            case REGISTER_FRAGMENT:
                setupRegisterFragment(onRightBtnClick);
                break;

            case SIGN_UP_FACEBOOK_FRAGMENT:
                setupSignUpFacebookFragment(onRightBtnClick);
                break;

            case SIGN_UP_TWITTER_FRAGMENT:
                setupSignUpTwitterFragment(onRightBtnClick);
                break;

            case FORGOT_PASSWORD_FRAGMENT:
                setupForgotPasswordFragment();
                break;
        }
    }

    private void setupForgotPasswordFragment() {
        title.setText(R.string.forgot_password_title);
        rightBtn.setVisibility(View.GONE);
    }

    /**
     * Differs from the Facebook setup only in its title. Both use the finish label.
     */
    private void setupSignUpTwitterFragment(View.OnClickListener onRightBtnClick) {
        title.setText(R.string.twitter_sign_up_title);
        rightBtn.setVisibility(View.VISIBLE);
        rightBtn.setText(R.string.finish_label);
        rightBtn.setOnClickListener(onRightBtnClick);
    }

    private void setupSignUpFacebookFragment(View.OnClickListener onRightBtnClick) {
        title.setText(R.string.facebook_sign_up_title);
        rightBtn.setVisibility(View.VISIBLE);
        rightBtn.setText(R.string.finish_label);
        rightBtn.setOnClickListener(onRightBtnClick);
    }

    private void setupRegisterFragment(View.OnClickListener onRightBtnClick) {
        title.setText(R.string.sign_up_label);
        rightBtn.setVisibility(View.VISIBLE);
        // Registration labels the right button with the done label, not the finish label used by
        // social sign-up.
        rightBtn.setText(R.string.done_label);
        rightBtn.setOnClickListener(onRightBtnClick);
    }

    private void setupLoginFragment() {
        title.setText(R.string.login_view_title_text);
        rightBtn.setVisibility(View.GONE);
    }

    @Click
    protected void backBtn() {
        // Hands the tap to the activity's onBackPressed, so the activity decides which screen
        // comes back.
        getActivity().onBackPressed();
    }

    @Override
    public String getFragmentTag() {
        return "headerLoginFragment";
    }
}
