/*
 * Base for app fragments: it applies the app-wide font override to each view as it is created and
 * passes progress-dialog requests on to the hosting activity.
 */
package com.brisatix.base;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.View;

import com.brisatix.utilities.Utilities;

import org.androidannotations.annotations.EFragment;

@EFragment
public abstract class BaseFragment extends Fragment
{
	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		Utilities.overrideFonts(getActivity(), view);
	}

	public abstract String getFragmentTag();

	public abstract boolean playerFooterShouldBeVisible();

	public abstract void onFragmentSelected();

	public abstract boolean onBackPressed();

	/**
	 * The fragment must be attached to a BaseActivity: the cast fails for any other host, and a
	 * detached fragment has no activity to call.
	 */
	protected void showProgress()
	{
		((BaseActivity) getActivity()).showProgress();
	}

	protected void closeProgress()
	{
		((BaseActivity) getActivity()).closeProgress();
	}
}
