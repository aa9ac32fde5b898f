/*
 * Sets up process-wide services when the application starts, before any activity is created. It
 * registers the Fabric kits, adding Crashlytics only in non-debug builds, then creates the image
 * loader and each helper singleton, and finally initialises the Facebook SDK. A build counts as
 * debug when its package name ends in ".dev".
 */
package com.brisatix.base;

import android.app.Application;
import android.content.Context;

import com.crashlytics.android.Crashlytics;
import com.facebook.FacebookSdk;
import com.twitter.sdk.android.Twitter;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.tweetcomposer.TweetComposer;
import com.brisatix.R;
import com.brisatix.database.DBHelper;
import com.brisatix.network.BrisatixModel;
import com.brisatix.utilities.SessionManager;
import com.brisatix.utilities.Utilities;
import com.brisatix.utilities.helpers.AudioCommentUploadHelper;
import com.brisatix.utilities.helpers.CacheHelper;
import com.brisatix.utilities.helpers.FileDownloaderHelper;
import com.brisatix.utilities.helpers.FollowingHelper;
import com.brisatix.utilities.helpers.LikesHelper;
import com.brisatix.utilities.helpers.PlayedEpisodesHelper;
import com.brisatix.utilities.helpers.PlayerHelper;
import com.brisatix.utilities.helpers.RecordingHelper;
import com.brisatix.utilities.helpers.RecordingHelper2;

import io.fabric.sdk.android.Fabric;

public class BrisatixApplication extends Application
{
	@Override
	public void onCreate()
	{
		super.onCreate();

		// Both branches build the same Twitter auth config from string resources; they differ only
		// in whether crash reporting is registered.
		if(isDebug(this))
		{
			Fabric.with(this, new TweetComposer(), new Twitter(new TwitterAuthConfig(getString(R.string.twitterConsumerKey), getString(R.string.twitterSecret))));
		} else
		{
			TwitterAuthConfig authConfig = new TwitterAuthConfig(getString(R.string.twitterConsumerKey), getString(R.string.twitterSecret));
			Fabric.with(this, new Crashlytics(), new TweetComposer(), new Twitter(authConfig));
		}
		Utilities.createImageLoaderInstance(this);
		// Runs inside Application.onCreate, so these instances exist before any activity's
		// onCreate runs.
		initSingletons();

        FacebookSdk.sdkInitialize(getApplicationContext());
	}

	/**
	 * Check if app is in debug mode using the package name suffix
	 * @return true if app is in debug mode, false if app is in release
	 */
	public static boolean isDebug(Context context){
		String pName = context.getPackageName();
		if(pName != null){
			// For example, "com.brisatix.dev" returns true, while "com.brisatix" returns false.
			return pName.endsWith(".dev");
		}else {
			return false;
		}
	}

	/**
	 * Creates each helper singleton in this fixed order. Some take the application context and
	 * some take no argument. Because the method is protected, a subclass can override it to change
	 * the set.
	 */
	protected void initSingletons()
	{
		PlayerHelper.initInstance(this);
		FileDownloaderHelper.initInstance(this);
		SessionManager.initInstance(this);
		RecordingHelper.initInstance();
		RecordingHelper2.initInstance();
		BrisatixModel.initInstance(this);
		CacheHelper.initInstance(this);
		DBHelper.initInstance(this);
		PlayedEpisodesHelper.initInstance();
		AudioCommentUploadHelper.init(this);
		LikesHelper.initInstance();
		FollowingHelper.initInstance();
	}
}
