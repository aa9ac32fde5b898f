/*
 * Runs the first recording step, where one button starts and pauses audio capture through the
 * shared RecordingHelper, and another button hands the finished take to the next step. Before
 * capture starts, any audio playing through PlayerHelper is paused, and shouldResumePlayer
 * remembers to restart it on next or cancel. The helper's callback pushes elapsed-time text to the
 * screen and reports the finished file and its duration. Next passes that file to showStep2 on the
 * callbacks set by setRecordingCallbacks. Cancel and back both stop and reset the helper, then
 * call cancelRecording on those callbacks.
 */
package com.brisatix.fragments.recording;

import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.brisatix.R;
import com.brisatix.activities.MainActivity;
import com.brisatix.base.BaseActivity;
import com.brisatix.base.BaseFragment;
import com.brisatix.utilities.helpers.PlayerHelper;
import com.brisatix.utilities.helpers.RecordingHelper;

import java.io.File;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_recording_step1)
public class RecordStep1Fragment extends BaseFragment {

	@ViewById
	protected ImageView	recordBtn;
	@ViewById
	protected Button	nextBtn;
	@ViewById
	protected Button	cancelRecording;
	@ViewById
	protected TextView	currentRecordTime;

	/**
	 * Tracks whether capture is running; recordBtn flips it, and onRecordingStateChanged lets the
	 * helper overwrite it.
	 */
	private boolean								isRecording			= false;
	/**
	 * Set only by onRecordingFinished and cleared by onFragmentSelected, so a take from an earlier
	 * visit is not forwarded.
	 */
	private File								recordedAudioFile	= null;
	private int									duration			= 0;
	private BaseActivity.RecordingCallbacks		recordingCallbacks;
	/**
	 * True only when recordBtn had to pause playback, so next and cancel resume the player only if
	 * this screen stopped it.
	 */
	private boolean								shouldResumePlayer	= false;

	@AfterViews
	protected void init()
	{
		((MainActivity) getActivity()).checkRecordPermissions();

		isRecording = false;
		// Shows the shared helper's current duration text rather than a fixed zero.
		currentRecordTime.setText(RecordingHelper.getInstance().getCurrentDuration());
		shouldResumePlayer = false;
	}

	public void setRecordingCallbacks(final BaseActivity.RecordingCallbacks recordingCallbacks)
	{
		this.recordingCallbacks = recordingCallbacks;
	}

	@Click
	protected void nextBtn()
	{
		// This local shadows the field; next does nothing until the helper reports more than 2, so
		// a value of 2 is ignored and 3 proceeds.
		long duration = RecordingHelper.getInstance().getCurrentDurationInt();
		if (recordingCallbacks != null && duration > 2)
		{
			if (isRecording)
			{
				RecordingHelper.getInstance().pauseRecording();
				isRecording = false;
			}
			// Stopping is what should make the helper call onRecordingFinished and fill
			// recordedAudioFile.
			RecordingHelper.getInstance().stopRecording();

			if (shouldResumePlayer)
			{
				PlayerHelper.getInstance().play(getContext(), null);
			}
			// If onRecordingFinished has not delivered a file by this point, step 2 is not shown
			// even though recording was stopped.
			if (recordedAudioFile != null)
			{
				recordingCallbacks.showStep2(recordedAudioFile, duration);
			}
		}

	}

	@Click
	protected void cancelRecording()
	{
		RecordingHelper.getInstance().stopRecording();
		isRecording = false;
		// Reset after stop, so the next visit's init and recording start from the helper's cleared
		// state.
		RecordingHelper.getInstance().reset();

		if (shouldResumePlayer)
		{
			PlayerHelper.getInstance().play(getContext(), null);
		}

		if (recordingCallbacks != null)
		{
			recordingCallbacks.cancelRecording();
		}
	}

	@Click
	protected void recordBtn()
	{
		if (!isRecording)
		{
			if (PlayerHelper.getInstance().isPlaying())
			{
				PlayerHelper.getInstance().pause();
				shouldResumePlayer = true;
			}
			else
			{
				shouldResumePlayer = false;
			}
			isRecording = true;
			RecordingHelper.getInstance().startRecording(new RecordingHelper.RecordingHelperCallback() {

				@Override
				public void onRecordingTimeChanged(final String currentRecordTime, final long progressInMillis)
				{
					updateRecordTime(currentRecordTime);
				}

				@Override
				public void onRecordingFinished(final File audioFile, final int duration)
				{
					recordedAudioFile = audioFile;
					RecordStep1Fragment.this.duration = duration;
				}

				@Override
				public void onRecordingStateChanged(final boolean isRecording)
				{
					// Keeps the toggle in step when the helper changes state on its own, so the
					// next tap pauses or starts correctly.
					RecordStep1Fragment.this.isRecording = isRecording;

				}
			});
		}
		else
		{
			RecordingHelper.getInstance().pauseRecording();
			isRecording = false;
		}
	}

	private void updateRecordTime(final String currentTime)
	{
		// Once the fragment is detached there is no activity, so the update is dropped.
		if (getActivity() != null)
		{
			// Views may only be changed on the UI thread, so the text is posted there whatever
			// thread the helper calls from.
			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run()
				{
					currentRecordTime.setText(currentTime);
				}
			});
		}
	}

	@Override
	public void onFragmentSelected()
	{
		recordedAudioFile = null;
	}

	@Override
	public boolean playerFooterShouldBeVisible()
	{
		return false;
	}

	@Override
	public String getFragmentTag()
	{
		return "recordStep1Fragment";
	}

	@Override
	public boolean onBackPressed()
	{
		// Back always cancels the whole recording and reports the press as handled.
		cancelRecording();
		return true;
	}

}
