package com.brisatix.base;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.brisatix.R;
import com.brisatix.activities.LoginActivity_;
import com.brisatix.adapters.SearchAdapter;
import com.brisatix.fragments.main.ProfileFragment;
import com.brisatix.network.respons.FeedResponse;
import com.brisatix.objects.FeedObject;
import com.brisatix.objects.MemberObject;
import com.brisatix.utilities.NetworkChangeReceiver;
import com.brisatix.utilities.Utilities;

import java.io.File;
import java.util.List;

import retrofit.RetrofitError;

/**
 * Base for the app's activities: shows Retrofit errors in one dialog at a time and owns a shared
 * progress dialog.
 */
public class BaseActivity extends FragmentActivity
{
	private Dialog dialog;
	protected ProgressDialog progress;
	/**
	 * Starts as Wi-Fi, so errors get a dialog until something sets the status to not connected.
	 */
	public int networkStatus = NetworkChangeReceiver.TYPE_WIFI;

	public interface RecordingCallbacks{

		/**
		 * Method called when record was done and we have audio file and duration
		 */
		public abstract void showStep2(File audioFile, long recordDuration);

		/**
		 * Method called when user want to cancel creating
		 */
		public abstract void cancelRecording();

		/**
		 * Method called when user want to take picture for yapp
		 */
		public abstract void onTakePicture();
	}

	public interface PodcastsFragmentSelectionCallbacks{
		public abstract void onSelection(String podcastId);
		public abstract void onDeselect(String podcastId);
	}

	public interface LoginCallbacks{
		public abstract void onLoginSelected();
		public abstract void onRegisterSelected();
		public abstract void onSkipSelected();
		public abstract void onFacebookSignUpSelected(String suggestedUsername);
		public abstract void onForgotFragmentSelected();
		public abstract void onFacebookClick();
		public abstract void onTwitterClick();
		public abstract void onTwitterSignUpSelected(String suggestedUsername, long twitterId, String twitterName);
	}

	public interface HeaderCallbacks{
		/**
		 * Method called when want to open search.
		 */
		public abstract void onSearchSelected(SearchAdapter.SearchMode mode, boolean clearOldSearches);

		/**
		 * Method called when we want to open profile fragment.
		 */
		public abstract void onProfileSelected(MemberObject member, ProfileFragment.ProfileType profileType, ProfileFragment.PreviousFragment previousFragment, boolean showPlayerFooter, boolean removeAllFragments);

		/**
		 * Method called when we want to open feed
		 */
		public abstract void onFeedSelected();

		/**
		 * Method called when we want to see podcasts
		 */
		public abstract void onPodcastsSelected();

		/**
		 * Method called when we want to open uploads and downloads
		 */
		public abstract void onUploadAndDownloadsSelected();
	}

	public interface PlayerCallbacks{
		/**
		 * Method called when we want to show additional info about current active yapp
		 */
		public abstract void onShowInfo();
	}

	public interface BaseCallbacks{
		/**
		 * Method called when we want to show comments of some episode
		 */
		public abstract void showComments(FeedObject feedObject);

		/**
		 * Method called when we want to share some episode
		 */
		public abstract void share(FeedObject feedObject, int startTimestamp);

		/**
		 * Method called when we want to show profile details
		 */
		public abstract void showProfile(MemberObject member, ProfileFragment.ProfileType profileType, ProfileFragment.PreviousFragment previousFragment, boolean showPlayer, boolean cleanBackStack, FeedObject feedObject);

		/**
		 * Method called when we want to see info about some yapp
		 */
		public abstract void showYappDetails(FeedObject feedObject, Integer currentTime);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Utilities.overrideFonts(this, findViewById(android.R.id.content));
	}

	/**
	 * A 403 response sends the user to login and closes this activity; any other error gets a
	 * dialog.
	 */
	public void onRetrofitError(final RetrofitError error)
	{
		// Network errors have no response, so getResponse() can throw here; the catch lets those
		// errors fall through to the dialog.
		try
		{
			if(error.getResponse().getStatus() == 403)
			{
				LoginActivity_.intent(BaseActivity.this).start();
				finish();
				return;
			}
		} catch(Exception e)
		{
		}

		// Only one error dialog at a time: a second error while one is showing is dropped.
		if(dialog == null || !dialog.isShowing())
		{
			try
			{
				dialog = buildDialog(error);
				if(dialog != null)
				{
					dialog.show();
				}
			} catch(Exception e)
			{
			}
		}
	}

	/**
	 * Returns null when there is no connection, so no dialog is shown offline.
	 */
	private Dialog buildDialog(final RetrofitError error)
	{
		Dialog dialog = null;

		if(networkStatus != NetworkChangeReceiver.TYPE_NOT_CONNECTED)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setPositiveButton("OK", null);

			switch(error.getKind())
			{
				case HTTP:

					// The message joins the localized text with the Retrofit error message.
					builder.setTitle(getString(R.string.SERVER_ERROR_TITLE)).setMessage(getString(R.string.SERVER_ERROR_MESSAGE) + "\n Error message: " + error.getMessage());
					break;

				case NETWORK:
					builder.setTitle(getString(R.string.SERVER_CONNECTION_ERROR_TITLE)).setMessage(getString(R.string.SERVER_CONNECTION_ERROR_MESSAGE) + "\n Error message: " + error.getMessage());
					break;

				default:
					builder.setTitle(getString(R.string.UNKNOWN_ERROR_TITLE)).setMessage("Error message: " + error.getMessage());
					break;
			}

			dialog = builder.create();
		}

		return dialog;
	}

	/**
	 * Each call creates a new dialog and overwrites the field, so only the latest one can be
	 * closed by closeProgress().
	 */
	public void showProgress()
	{
		progress = ProgressDialog.show(BaseActivity.this, getString(R.string.progress_title), getString(R.string.progress_message));
	}

	public void closeProgress()
	{
		// Safe to call when nothing is showing; the field is cleared so the next call does
		// nothing.
		if(progress != null && progress.isShowing())
		{
			progress.cancel();
			progress = null;
		}
	}

	public interface KeyboardVisibilityListener
	{
		public void onKeyboardVisibilityChanged(boolean keyboardVisible);
	}

	public interface adapterListener
	{
		void startRefreshing();
		void stopRefreshing();
		void showEmptyView();
		void hideEmptyView();
	}

	public interface onFetchComplete
	{
		void onFetchComplete();
	}

	public enum ProfileAdapterType
	{
		YAPPS,
		PODCAST_ALL,
		PODCAST_DOWNLOADED,
		PODCAST_UNPLAYED
	}

	public interface OnProfileAdapterTypeChanged{
		public void onAdapterTypeChange(ProfileAdapterType profileAdapterType);

		public void stopDownloading();
	}

	public interface OnEmptyFeedListener{
		public void onFeedFetched(FeedResponse feedResponse);
	}

	public interface MemberDetailsListener{
		public void onDetailsFetched(MemberObject memberObject, List<FeedObject> feedObjects, boolean loadAll);
	}
}
