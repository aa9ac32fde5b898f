/*
 * Hosts the login flow as a set of fragments that are all added at once, with one screen shown at
 * a time through hide and show transactions. currentFragment records the screen that is showing.
 * The selection callbacks called by the fragments set it, configure the header and show the target
 * screen, and onBackPressed reads it to choose the screen to go back to. Fragment references and
 * currentFragment survive recreation through the instance state, and init builds and adds only
 * what is missing. Login requests go through BrisatixModel's API, and the default callback saves
 * the session, opens MainActivity and finishes this activity.
 */
package com.brisatix.activities;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;

import com.brisatix.R;
import com.brisatix.base.BaseActivity;
import com.brisatix.fragments.login.ChooseLoginRegisterFragment;
import com.brisatix.fragments.login.ChooseLoginRegisterFragment_;
import com.brisatix.fragments.login.ForgotPasswordFragment;
import com.brisatix.fragments.login.ForgotPasswordFragment_;
import com.brisatix.fragments.login.HeaderLoginFragment;
import com.brisatix.fragments.login.HeaderLoginFragment_;
import com.brisatix.fragments.login.LoginFragment;
import com.brisatix.fragments.login.LoginFragment_;
import com.brisatix.fragments.login.RegisterFragment;
import com.brisatix.fragments.login.RegisterFragment_;
import com.brisatix.fragments.login.SignUpFacebookFragment;
import com.brisatix.fragments.login.SignUpFacebookFragment_;
import com.brisatix.fragments.login.SignUpTwitterFragment;
import com.brisatix.fragments.login.SignUpTwitterFragment_;
import com.brisatix.network.AbstractCallback;
import com.brisatix.network.ErrorResponse;
import com.brisatix.network.MyCallback;
import com.brisatix.network.BrisatixModel;
import com.brisatix.network.request_objects.LoginRequest;
import com.brisatix.objects.SessionObject;
import com.brisatix.utilities.SessionManager;
import com.brisatix.utilities.Utilities;
import com.brisatix.utilities.helpers.SPHelper;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;

import retrofit.RetrofitError;

@EActivity(R.layout.activity_login)
public class LoginActivity extends BaseActivity implements BaseActivity.LoginCallbacks
{
    /**
     * Request code that onRequestPermissionsResult matches to recognise the answer to
     * checkWritePermissions.
     */
    public static final int WRITE_REQUEST = 0x02;

    private ChooseLoginRegisterFragment chooseFragment;
    private LoginFragment loginFragment;
    private RegisterFragment registerFragment;
    private SignUpFacebookFragment signUpFacebookFragment;
    private SignUpTwitterFragment signUpTwitterFragment;
    private HeaderLoginFragment headerFragment;
    private ForgotPasswordFragment forgotPasswordFragment;

    @Extra
    protected String goToFragment = null;

    /**
     * Starts on the choose screen, which is the only one init leaves visible.
     */
    private CurrentFragment currentFragment = CurrentFragment.CHOOSE_FRAGMENT;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // On recreation, restores the fragment references from the saved state so that init reuses
        // them instead of building duplicates, and the screen that showed. Only fragments that
        // were saved earlier come back, and any other stays null and is built fresh by init.
        if (savedInstanceState != null)
        {
            chooseFragment = (ChooseLoginRegisterFragment) getSupportFragmentManager().getFragment(savedInstanceState, "chooseFragment");
            loginFragment = (LoginFragment) getSupportFragmentManager().getFragment(savedInstanceState, "loginFragment");
            registerFragment = (RegisterFragment) getSupportFragmentManager().getFragment(savedInstanceState, "registerFragment");
            signUpFacebookFragment = (SignUpFacebookFragment) getSupportFragmentManager().getFragment(savedInstanceState, "signUpFacebookFragment");
            signUpTwitterFragment = (SignUpTwitterFragment) getSupportFragmentManager().getFragment(savedInstanceState, "signUpTwitterFragment");
            headerFragment = (HeaderLoginFragment) getSupportFragmentManager().getFragment(savedInstanceState, "headerFragment");
            forgotPasswordFragment = (ForgotPasswordFragment) getSupportFragmentManager().getFragment(savedInstanceState, "forgotPasswordFragment");
            currentFragment = (CurrentFragment) savedInstanceState.getSerializable("currentFragment");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Saves the fragment references under the keys that onCreate reads back, with the screen
        // that shows.
        getSupportFragmentManager().putFragment(outState, "chooseFragment", chooseFragment);
        getSupportFragmentManager().putFragment(outState, "loginFragment", loginFragment);
        getSupportFragmentManager().putFragment(outState, "registerFragment", registerFragment);
        getSupportFragmentManager().putFragment(outState, "signUpFacebookFragment", signUpFacebookFragment);
        getSupportFragmentManager().putFragment(outState, "signUpTwitterFragment", signUpTwitterFragment);
        getSupportFragmentManager().putFragment(outState, "headerFragment", headerFragment);
        getSupportFragmentManager().putFragment(outState, "forgotPasswordFragment", forgotPasswordFragment);
        outState.putSerializable("currentFragment", currentFragment);
    }

    /****************************************************************
     * Asks for permission for writing all external files
     * Checks if permission granted
     *
     * @return true if permission granted, false otherwise
     ****************************************************************/
    public boolean checkWritePermissions()
    {
        // When the permission is missing, this returns false at once and only starts the request;
        // the user's answer arrives later in onRequestPermissionsResult, so false does not mean
        // the permission was denied.
        boolean granted = false;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            ActivityCompat.requestPermissions(this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, WRITE_REQUEST);
        }
        else
            granted = true;

        return granted;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // grantResults can be empty when the request is cancelled, so its length is checked before
        // index 0 is read.
        if (requestCode == WRITE_REQUEST && grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {

        }
    }

    @AfterViews
    protected void init()
    {
        // Each fragment is built only if it was not restored. Only the choose and login fragments
        // get this activity as callbacks, restored ones too.
        if (headerFragment == null)
        {
            headerFragment = HeaderLoginFragment_.builder().build();
        }
        if (chooseFragment == null)
        {
            chooseFragment = ChooseLoginRegisterFragment_.builder().build();
        }
        chooseFragment.setCallbacks(this);
        if (loginFragment == null)
        {
            loginFragment = LoginFragment_.builder().build();
        }
        loginFragment.setCallbacks(this);
        if (registerFragment == null)
        {
            registerFragment = RegisterFragment_.builder().build();
        }
        if (signUpFacebookFragment == null)
        {
            signUpFacebookFragment = SignUpFacebookFragment_.builder().build();
        }
        if (signUpTwitterFragment == null)
        {
            signUpTwitterFragment = SignUpTwitterFragment_.builder().build();
        }
        if (forgotPasswordFragment == null)
        {
            forgotPasswordFragment = ForgotPasswordFragment_.builder().build();
        }

        // Every fragment is added, and all but the choose fragment start hidden, so the first
        // screen is the choose screen and the header is hidden until a sub-screen opens. Restored
        // fragments are already added and keep their shown or hidden state, so this transaction
        // runs only on a first start.
        if (chooseFragment.isAdded())
            return;
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.facebookSignUpFragment, signUpFacebookFragment, "signUpFacebookFragment").hide(signUpFacebookFragment);
        transaction.add(R.id.twitterSignUpFragment, signUpTwitterFragment, "signUpTwitterFragment").hide(signUpTwitterFragment);
        transaction.add(R.id.forgotPasswordFragment, forgotPasswordFragment, "forgotPasswordFragment").hide(forgotPasswordFragment);
        transaction.add(R.id.chooseFragment, chooseFragment, "chooseFragment");
        transaction.add(R.id.loginFragment, loginFragment, "loginFragment").hide(loginFragment);
        transaction.add(R.id.registerFragment, registerFragment, "registerFragment").hide(registerFragment);
        transaction.add(R.id.header, headerFragment, "headerFragment").hide(headerFragment);
        transaction.commit();
    }

    @Override
    protected void onResumeFragments()
    {
        super.onResumeFragments();
        // The goToFragment extra "login" or "sign_up" jumps straight to that screen. Any other
        // value is ignored. It runs on every resume that finds the choose screen, so returning to
        // this activity from there switches to that screen again; any other screen stays.
        if (goToFragment != null && currentFragment == CurrentFragment.CHOOSE_FRAGMENT)
        {
            if (goToFragment.equals("login"))
            {
                onLoginSelected();
            }
            else if (goToFragment.equals("sign_up"))
            {
                onRegisterSelected();
            }
        }
    }

    /**
     * Called by the choose fragment; the header is set up with no done listener because the login
     * screen does not use one.
     */
    @Override
    public void onLoginSelected()
    {
        currentFragment = CurrentFragment.LOGIN_FRAGMENT;
        headerFragment.setupForFragment(CurrentFragment.LOGIN_FRAGMENT, null);
        // setCustomAnimations applies only to the operations added after it, so the screens slide
        // sideways while the header, shown last, uses the up animations.
        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left)
                .hide(chooseFragment)
                .show(loginFragment)
                .setCustomAnimations(R.anim.up_in, R.anim.up_out).show(headerFragment)
                .commit();
    }

    @Override
    public void onRegisterSelected()
    {
        currentFragment = CurrentFragment.REGISTER_FRAGMENT;
        // The header gets the register fragment's done listener, so the header's done button acts
        // for that screen.
        headerFragment.setupForFragment(CurrentFragment.REGISTER_FRAGMENT, registerFragment.getOnDoneClickListener());
        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left)
                .hide(chooseFragment)
                .show(registerFragment)
                .setCustomAnimations(R.anim.up_in, R.anim.up_out).show(headerFragment)
                .commit();
    }

    @Override
    public void onTwitterSignUpSelected(String suggestedUsername, long twitterId, String twitterName)
    {
        currentFragment = CurrentFragment.SIGN_UP_TWITTER_FRAGMENT;
        headerFragment.setupForFragment(CurrentFragment.SIGN_UP_TWITTER_FRAGMENT, signUpTwitterFragment.getOnDoneClickListener());
        // The fragment is told it is selected before it gets the data from the social account.
        signUpTwitterFragment.onFragmentSelected();
        signUpTwitterFragment.setData(suggestedUsername, twitterId, twitterName);
        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left)
                .hide(chooseFragment).hide(loginFragment)
                .show(signUpTwitterFragment)
                .setCustomAnimations(R.anim.up_in, R.anim.up_out).show(headerFragment)
                .commit();
    }

    @Override
    public void onFacebookSignUpSelected(String suggestedUsername)
    {
        currentFragment = CurrentFragment.SIGN_UP_FACEBOOK_FRAGMENT;
        headerFragment.setupForFragment(CurrentFragment.SIGN_UP_FACEBOOK_FRAGMENT, signUpFacebookFragment.getOnDoneClickListener());
        // Like the Twitter case, only the suggested username is passed, and both choose and login
        // are hidden.
        signUpFacebookFragment.setData(suggestedUsername);
        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left)
                .hide(chooseFragment)
                .hide(loginFragment)
                .show(signUpFacebookFragment)
                .setCustomAnimations(R.anim.up_in, R.anim.up_out).show(headerFragment)
                .commit();
    }

    @Override
    public void onSkipSelected()
    {
        // Logs in with fixed anonymous credentials; the default callback is built with skip set,
        // so the session user is marked anonymous.
        BrisatixModel.getInstance().brisatixApi.login(new LoginRequest("anonymous", "ANONYMOUS_PASSWORD_PLACEHOLDER"), getDefaultLoginCallback(true));
    }

    @Override
    public void onForgotFragmentSelected()
    {
        // Reached from the login screen, so only login is hidden; onBackPressed returns to login
        // from here.
        currentFragment = CurrentFragment.FORGOT_PASSWORD_FRAGMENT;
        headerFragment.setupForFragment(CurrentFragment.FORGOT_PASSWORD_FRAGMENT, null);
        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left)
                .hide(loginFragment)
                .show(forgotPasswordFragment)
                .setCustomAnimations(R.anim.up_in, R.anim.up_out).show(headerFragment)
                .commit();
    }

    @Override
    public void onTwitterClick()
    {
        // Social login clicks are forwarded to the choose fragment, which performs them.
        chooseFragment.loginToTwitter();
    }

    @Override
    public void onFacebookClick()
    {
        chooseFragment.onFbSignUp();
    }

    /**
     * Back navigation uses the reverse slide animations. The header is hidden only when returning
     * to the choose screen; for any other target it stays visible.
     */
    private void hideFragment(Fragment fragmentToHide, Fragment fragmentToShow)
    {
        if (fragmentToShow instanceof ChooseLoginRegisterFragment)
        {
            getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right)
                    .hide(fragmentToHide)
                    .show(fragmentToShow)
                    .setCustomAnimations(R.anim.up_in, R.anim.up_out).hide(headerFragment)
                    .commit();
        }
        else
        {
            getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right)
                    .hide(fragmentToHide)
                    .show(fragmentToShow)
                    .setCustomAnimations(R.anim.up_in, R.anim.up_out)
                    .commit();
        }
    }

    @Override
    public void onBackPressed()
    {
        // The keyboard is hidden first so it does not stay open over the screen shown next.
        Utilities.hideSoftKeyboard(this);
        if (currentFragment == CurrentFragment.LOGIN_FRAGMENT)
        {
            hideFragment(loginFragment, chooseFragment);
            currentFragment = CurrentFragment.CHOOSE_FRAGMENT;
        }
        else if (currentFragment == CurrentFragment.CHOOSE_FRAGMENT)
        {
            // Back on the choose screen leaves the activity.
            finish();
        }
        else if (currentFragment == CurrentFragment.REGISTER_FRAGMENT)
        {
            hideFragment(registerFragment, chooseFragment);
            currentFragment = CurrentFragment.CHOOSE_FRAGMENT;
        }
        else if (currentFragment == CurrentFragment.SIGN_UP_TWITTER_FRAGMENT)
        {
            hideFragment(signUpTwitterFragment, chooseFragment);
            currentFragment = CurrentFragment.CHOOSE_FRAGMENT;
        }
        else if (currentFragment == CurrentFragment.SIGN_UP_FACEBOOK_FRAGMENT)
        {
            hideFragment(signUpFacebookFragment, chooseFragment);
            currentFragment = CurrentFragment.CHOOSE_FRAGMENT;
        }
        else if (currentFragment == CurrentFragment.FORGOT_PASSWORD_FRAGMENT)
        {
            // From the forgot-password screen back goes to login rather than choose. The header is
            // set up for login again because it still holds the forgot-password setup.
            hideFragment(forgotPasswordFragment, loginFragment);
            currentFragment = CurrentFragment.LOGIN_FRAGMENT;
            headerFragment.setupForFragment(CurrentFragment.LOGIN_FRAGMENT, null);
        }
        else
            super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Every activity result is forwarded to the choose fragment, unless that fragment has not
        // been built yet.
        if (chooseFragment != null)
            chooseFragment.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Login to Brisatix backend, normally or after login on a Social Network
     * @param loginWithTwitter true if Twitter login
     *                         false if Facebook login
     *                         null for a normal login
     */
    public void loginAndGoToMainActivity(Boolean loginWithTwitter, AbstractCallback callback)
    {
        // When no callback is given, the progress indicator is shown and the default non-skip
        // callback is used; when the caller supplies a callback, no progress indicator is shown
        // here.
        if (callback == null)
        {
            showProgress();
            callback = getDefaultLoginCallback(false);
        }

        /** Normal LOGIN **/
        if (loginWithTwitter == null)
        {
            // A normal login sends the login and password of the member held by SessionManager.
            BrisatixModel.getInstance().brisatixApi.login(new LoginRequest(SessionManager.getInstance().getMember().login, SessionManager.getInstance().getMember().password), callback);
        }
        /** LOGIN WITH TWITTER **/
        else if (loginWithTwitter)
            BrisatixModel.getInstance().brisatixApi.loginWithSocial(SPHelper.getTwitterUserId(this), "twitter", SPHelper.getTwitterUsername(this),
                    "", SPHelper.getTwitterToken(this), callback);
        /** LOGIN WITH FACEBOOK **/
        else if (!loginWithTwitter)
            BrisatixModel.getInstance().brisatixApi.loginWithSocial(SPHelper.getFbUserId(this), "facebook", SPHelper.getFbEmail(this), null,
                    SPHelper.getFbToken(this), callback);
    }

    /**
     * The skip flag separates an anonymous login from a real one; onSuccess and onError both close
     * the progress indicator.
     */
    public AbstractCallback getDefaultLoginCallback(final boolean skip)
    {
        return new MyCallback<SessionObject>(this)
        {
            @Override
            public void onSuccess(SessionObject result, boolean fromCache)
            {
                if (skip)
                {
                    // For a skipped login the user is flagged anonymous, and "auto_login_object"
                    // is overwritten with an empty string.
                    result.user.anonymous = true;
                    SPHelper.saveData(LoginActivity.this, "auto_login_object", "");
                }
                // The session is saved before MainActivity starts and this activity finishes.
                SessionManager.getInstance().saveSession(result);
                closeProgress();
                MainActivity_.intent(LoginActivity.this).start();
                finish();
            }

            @Override
            public void onError(ErrorResponse errorResponse)
            {
                closeProgress();
                String error = "";
                // Joins every error message with a trailing newline, e.g. "a" and "b" give
                // "a\nb\n"; an empty map leaves an empty string and no dialog is shown.
                for (String err : errorResponse.errors.values())
                {
                    error += err + "\n";
                }

                if (!error.isEmpty())
                    Utilities.showDefaultDialog(LoginActivity.this, error);
            }

            @Override
            public boolean onUnknownError(RetrofitError error)
            {
                // The progress indicator is closed and false is returned to MyCallback.
                closeProgress();
                return false;
            }
        };
    }

    /**
     * One value per screen. It is stored in the instance state as a Serializable and compared in
     * onBackPressed and onResumeFragments.
     */
    public enum CurrentFragment
    {
        CHOOSE_FRAGMENT,
        LOGIN_FRAGMENT,
        REGISTER_FRAGMENT,
        SIGN_UP_FACEBOOK_FRAGMENT,
        SIGN_UP_TWITTER_FRAGMENT,
        FORGOT_PASSWORD_FRAGMENT
    }
}
