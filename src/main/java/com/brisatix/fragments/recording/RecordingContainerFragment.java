/*
 * Hosts the two recording steps as child fragments in recordingContainer and serves as the
 * RecordingCallbacks for both. init rebuilds step 1 on each visit, reusing a child found under its
 * tag or creating one. showStep2 swaps step 1 out for step 2 with a slide animation, and
 * currentStep records which step is showing. onBackPressed and cancelRecording branch on
 * currentStep. Back on step 2 returns to step 1, back on step 1 is passed to that fragment, and
 * cancel removes the visible child and hides the whole view through MainActivity. Image-picking
 * results started for step 2 land in this fragment and are forwarded to it.
 */
package com.brisatix.fragments.recording;

import android.app.Activity;
import android.content.Intent;

import com.brisatix.R;
import com.brisatix.activities.InstagramWebViewActivity;
import com.brisatix.activities.MainActivity;
import com.brisatix.base.BaseActivity;
import com.brisatix.base.BaseFragment;

import java.io.File;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;

@EFragment(R.layout.fragment_recording_container)
public class RecordingContainerFragment extends BaseFragment implements BaseActivity.RecordingCallbacks {

	private enum CurrentStep {
		STEP_1, STEP_2
	}

	/**
	 * Read by onBackPressed and cancelRecording to decide which child to act on.
	 */
	private CurrentStep				currentStep	= CurrentStep.STEP_1;
	private RecordStep1Fragment		step1Fragment;
	private RecordStep2Fragment		step2Fragment;

	@AfterViews
	public void init()
	{
		// Each visit starts on step 1, whatever step the last one ended on.
		currentStep = CurrentStep.STEP_1;

		step1Fragment = (RecordStep1Fragment) getChildFragmentManager().findFragmentByTag("step1Fragment");
		if (step1Fragment == null)
		{
			step1Fragment = RecordStep1Fragment_.builder().build();
			step1Fragment.setRecordingCallbacks(this);
		}
		// Clears any take left from an earlier visit before step 1 becomes visible.
		step1Fragment.onFragmentSelected();

		// A child already held by the manager is attached again. A new one is added under the tag
		// that later lookups use.
		if (getChildFragmentManager().findFragmentByTag("step1Fragment") != null)
		{
			getChildFragmentManager().beginTransaction().attach(step1Fragment).commitAllowingStateLoss();
		}
		else
		{
			getChildFragmentManager().beginTransaction().add(R.id.recordingContainer, step1Fragment, "step1Fragment").commitAllowingStateLoss();
		}
	}

	@Override
	public void onFragmentSelected()
	{
	}

	@Override
	public boolean playerFooterShouldBeVisible()
	{
		return false;
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Only successful picks are forwarded. If step 2 has never been created, the result is
		// dropped.
		if ((requestCode == RecordStep2Fragment.PICK_IMAGE || requestCode == InstagramWebViewActivity.IMAGES_DATA_RESULT_CODE) && resultCode == Activity.RESULT_OK)
		{
			if (step2Fragment != null)
			{
				step2Fragment.onActivityResult(requestCode, resultCode, data);
			}
		}
	}

	@Override
	public String getFragmentTag()
	{
		return "recordingContainerFragment";
	}

	@Override
	public boolean onBackPressed()
	{
		if (getActivity() != null)
		{
			if (currentStep == CurrentStep.STEP_1)
			{
				// Step 1's back handler cancels the recording and always returns true.
				return step1Fragment.onBackPressed();
			}

			if (currentStep == CurrentStep.STEP_2)
			{
				showStep1();
				return true;
			}
		}

		return false;
	}

	public void showStep1()
	{
		if (step1Fragment == null)
		{
			step1Fragment = RecordStep1Fragment_.builder().build();
			step1Fragment.setRecordingCallbacks(this);
		}
		step1Fragment.onFragmentSelected();

		currentStep = CurrentStep.STEP_1;
		// Assumes step2Fragment is set; onBackPressed calls this only in STEP_2, which showStep2
		// enters after assigning it.
		getChildFragmentManager().beginTransaction().setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right).detach(step2Fragment).attach(step1Fragment).commitAllowingStateLoss();
	}

	@Override
	public void showStep2(final File audioFile, final long duration)
	{
		// Reuses the step 2 fragment from an earlier pass, so its image choice and description
		// carry over unless clearData reset them.
		step2Fragment = (RecordStep2Fragment) getChildFragmentManager().findFragmentByTag("step2Fragment");
		if (step2Fragment == null)
		{
			step2Fragment = RecordStep2Fragment_.builder().build();
			step2Fragment.setRecordingCallbacks(this);
		}
		step2Fragment.onFragmentSelected();
		step2Fragment.setAudioFile(audioFile, duration);
		currentStep = CurrentStep.STEP_2;
		step2Fragment.onFragmentSelected();

		// The tag lookup decides whether step 2 is attached again or added for the first time;
		// step 1 is detached in both cases.
		if (getChildFragmentManager().findFragmentByTag("step2Fragment") != null)
		{
			getChildFragmentManager().beginTransaction().setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left).detach(step1Fragment).attach(step2Fragment).commitAllowingStateLoss();
		}
		else
		{
			getChildFragmentManager().beginTransaction().setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left).detach(step1Fragment).add(R.id.recordingContainer, step2Fragment, "step2Fragment").commitAllowingStateLoss();
		}
	}

	@Override
	public void cancelRecording()
	{
		// Clears step 2's title and images so a later recording does not start with them.
		if (step2Fragment != null)
		{
			step2Fragment.clearData();
		}

		// Only the visible step is removed. The other stays detached until init or showStep2 finds
		// it by tag.
		if (currentStep == CurrentStep.STEP_1)
		{
			getChildFragmentManager().beginTransaction().setCustomAnimations(R.anim.down_in, R.anim.down_out).remove(step1Fragment).commitAllowingStateLoss();
		}
		if (currentStep == CurrentStep.STEP_2)
		{
			getChildFragmentManager().beginTransaction().setCustomAnimations(R.anim.down_in, R.anim.down_out).remove(step2Fragment).commitAllowingStateLoss();
		}

		((MainActivity) getActivity()).hideWholeViewFragment();
	}

	@Override
	public void onTakePicture()
	{

	}

}
