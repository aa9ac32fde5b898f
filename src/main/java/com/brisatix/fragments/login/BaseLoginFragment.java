/*
 * Base for the login-flow fragments, which the hosting activity wires to its login callbacks.
 */
package com.brisatix.fragments.login;

import com.brisatix.base.BaseActivity;
import com.brisatix.base.BaseFragment;

public abstract class BaseLoginFragment extends BaseFragment {

    public abstract void setCallbacks(BaseActivity.LoginCallbacks callbacks);

}
