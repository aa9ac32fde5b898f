/*
 * Configurable header bar. Callers describe the title, left, back and right buttons, an optional
 * custom right-side view and an optional two-option toggle in a SimpleHeaderBuilder. init(builder)
 * stores the builder and applies it to the views. Views are injected only after inflation, so the
 * builder may arrive before or after they exist: the @AfterViews hook reapplies a stored builder,
 * and initWithData does nothing while title is still null. changeSearchType and checkPodcasts
 * adjust the toggle's labels and selection, and onFragmentSelected refreshes a notification
 * counter placed in the right slot.
 */
package com.brisatix.fragments;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.brisatix.R;
import com.brisatix.base.BaseFragment;
import com.brisatix.fragments.main.SearchFragment;
import com.brisatix.widgets.NotificationCounterWidget;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_simple_header)
public class SimpleHeaderFragment extends BaseFragment
{
	@ViewById
	protected Button leftBtn, rightBtn;
	@ViewById
	protected ImageView backBtn;
	@ViewById
	protected RadioGroup titleToggleBtn;
	@ViewById
	protected FrameLayout rightBtnView;
	@ViewById
	protected TextView title, aboveTitleText;
	@ViewById
	protected View textTitleContainer;
	private SimpleHeaderBuilder initData = null;


	/**
	 * Runs once the injected views are bound and applies any builder that was passed to
	 * init(builder) earlier.
	 */
	@AfterViews
	protected void init()
	{
		if(initData != null)
		{
			initWithData();
		}
	}

	public void init(SimpleHeaderBuilder builder)
	{
		initData = builder;
		initWithData();
	}

	/**
	 * Default back action, used when the builder supplies no back listener; it hands the press to
	 * the host activity's back handling.
	 */
	private View.OnClickListener onBackBtnListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			getActivity().onBackPressed();
		}
	};

	/**
	 * Only relabels the two radio buttons; the current selection and the listener stay as they
	 * are. Does nothing before the toggle view is injected.
	 */
	public void changeSearchType(SearchFragment.SearchType searchType)
	{
		if(titleToggleBtn != null)
		{
			switch(searchType)
			{
				case TOP_CHARTS_AND_CATEGORIES:
					((RadioButton) titleToggleBtn.findViewById(R.id.leftRadioRB)).setText(R.string.top_charts_label);
					((RadioButton) titleToggleBtn.findViewById(R.id.rightRadioRB)).setText(R.string.categories_label);
					break;
				case PODCASTERS_AND_PEOPLE:
					((RadioButton) titleToggleBtn.findViewById(R.id.leftRadioRB)).setText(R.string.podcasts_label);
					((RadioButton) titleToggleBtn.findViewById(R.id.rightRadioRB)).setText(R.string.people_label);
					break;
			}
		}
	}

	/**
	 * Selects the left option, which PODCASTERS_AND_PEOPLE labels as podcasts. If that option was
	 * not already checked, the group listener set through setSearchTitle fires.
	 */
	public void checkPodcasts()
	{
		if(titleToggleBtn != null)
		{
			((RadioButton) titleToggleBtn.findViewById(R.id.leftRadioRB)).setChecked(true);
		}
	}

	private void initWithData()
	{
		// title is the only view checked for null; it stands as the sign that injection has
		// happened, and every other injected view is used without its own check.
		if(initData != null && title != null)
		{
			// Search mode swaps the text title for the toggle. Otherwise, a null title is made
			// INVISIBLE so its space stays reserved rather than collapsing.
			if(initData.searchTitle)
			{
				textTitleContainer.setVisibility(View.GONE);
				titleToggleBtn.setVisibility(View.VISIBLE);
				titleToggleBtn.setOnCheckedChangeListener(initData.onCheckedChangeListener);
			} else
			{
				textTitleContainer.setVisibility(View.VISIBLE);
				titleToggleBtn.setVisibility(View.GONE);
				if(initData.title != null)
				{
					title.setText(initData.title);
					title.setVisibility(View.VISIBLE);
				} else
				{
					title.setVisibility(View.INVISIBLE);
				}
			}
			// The arrow hides the left button here, but the left-button block below shows it again
			// whenever a left label is set.
			if(initData.withBackBtnArrow)
			{
				leftBtn.setVisibility(View.INVISIBLE);
				backBtn.setVisibility(View.VISIBLE);
			} else
			{
				backBtn.setVisibility(View.INVISIBLE);
			}
			// The back button always gets a listener, so a listener from the builder replaces the
			// default back action.
			if(initData.backBtnListener != null)
			{
				backBtn.setOnClickListener(initData.backBtnListener);
			} else
			{
				backBtn.setOnClickListener(onBackBtnListener);
			}

			if(initData.leftBtnString != null)
			{
				leftBtn.setVisibility(View.VISIBLE);
				leftBtn.setText(initData.leftBtnString);
			} else
			{
				leftBtn.setVisibility(View.INVISIBLE);
			}
			// With no left listener in the builder, any listener attached by an earlier init stays
			// in place.
			if(initData.leftBtnListener != null)
			{
				leftBtn.setOnClickListener(initData.leftBtnListener);
			}
			// Text takes precedence: when both a right label and a right view are set, the view is
			// ignored.
			if(initData.rightBtnString != null)
			{
				rightBtn.setText(initData.rightBtnString);
				rightBtn.setVisibility(View.VISIBLE);
				rightBtnView.setVisibility(View.GONE);
			} else if(initData.rightBtnView != null)
			{
				rightBtnView.setVisibility(View.VISIBLE);
				rightBtn.setVisibility(View.INVISIBLE);
				// The slot holds only the given view. A view can have only one parent, so it is
				// detached from its old parent before being added.
				if(initData.rightBtnView.getParent() != null)
				{
					((ViewGroup) initData.rightBtnView.getParent()).removeView(initData.rightBtnView);
				}
				rightBtnView.removeAllViews();
				rightBtnView.addView(initData.rightBtnView);
			} else
			{
				rightBtn.setVisibility(View.INVISIBLE);
				rightBtnView.setVisibility(View.GONE);
			}

			// The listener is attached even when the right button is hidden in favour of a custom
			// view.
			if(initData.rightBtnListener != null)
			{
				rightBtn.setOnClickListener(initData.rightBtnListener);
			}

			if(initData.aboveTitleText != null)
			{
				aboveTitleText.setText(initData.aboveTitleText);
				aboveTitleText.setVisibility(View.VISIBLE);
			} else
			{
				aboveTitleText.setVisibility(View.GONE);
			}

		}
	}

	@Override
	public String getFragmentTag(){
		return "simpleHeaderFragment";
	}

	@Override
	public boolean playerFooterShouldBeVisible(){
		return false;
	}

	/**
	 * Only the first child is checked, since initWithData clears the slot and adds a single view;
	 * an empty slot returns null, which fails the instanceof test.
	 */
	@Override
	public void onFragmentSelected(){
		if(rightBtnView != null && rightBtnView.getChildAt(0) != null && rightBtnView.getChildAt(0) instanceof NotificationCounterWidget)
		{
			((NotificationCounterWidget) rightBtnView.getChildAt(0)).refreshNotifCounter();
		}
	}

	@Override
	public boolean onBackPressed(){
		return false;
	}

	/**
	 * Fluent holder for header settings; each setter returns this so calls can chain. With the
	 * defaults, the title and all buttons are hidden and the back button keeps the default action.
	 */
	public static class SimpleHeaderBuilder
	{
		protected String leftBtnString = null;
		protected View.OnClickListener leftBtnListener = null;
		protected String title = null;
		protected String rightBtnString = null;
		protected View.OnClickListener rightBtnListener = null;
		protected boolean withBackBtnArrow = false;
		protected View.OnClickListener backBtnListener = null;
		protected String aboveTitleText = null;
		protected boolean searchTitle = false;
		protected RadioGroup.OnCheckedChangeListener onCheckedChangeListener;
		protected View rightBtnView = null;

		public SimpleHeaderBuilder()
		{
		}

		public SimpleHeaderBuilder setLeftBtn(String leftButtonString, View.OnClickListener listener)
		{
			this.leftBtnString = leftButtonString;
			this.leftBtnListener = listener;
			return this;
		}

		public SimpleHeaderBuilder setLeftBtn(String leftButtonString)
		{
			this.leftBtnString = leftButtonString;
			return this;
		}

		public SimpleHeaderBuilder setTitle(String title)
		{
			this.title = title;
			return this;
		}

		public SimpleHeaderBuilder setRightBtn(String rightBtnString, View.OnClickListener rightBtnListener)
		{
			this.rightBtnString = rightBtnString;
			this.rightBtnListener = rightBtnListener;
			return this;
		}

		public SimpleHeaderBuilder setRightBtn(String rightBtnString)
		{
			this.rightBtnString = rightBtnString;
			return this;
		}

		public SimpleHeaderBuilder setBackBtnWithArrow(boolean withBackBtnArrow)
		{
			this.withBackBtnArrow = withBackBtnArrow;
			return this;
		}

		public SimpleHeaderBuilder setBackBtnWithArrow(boolean withBackBtnArrow, View.OnClickListener backBtnListener)
		{
			this.withBackBtnArrow = withBackBtnArrow;
			this.backBtnListener = backBtnListener;
			return this;
		}

		public SimpleHeaderBuilder setAboveTitleText(String aboveTitleText)
		{
			this.aboveTitleText = aboveTitleText;
			return this;
		}

		/**
		 * Turns on toggle mode; no setter turns it off again on the same builder.
		 */
		public SimpleHeaderBuilder setSearchTitle(RadioGroup.OnCheckedChangeListener onCheckedChangeListener)
		{
			this.searchTitle = true;
			this.onCheckedChangeListener = onCheckedChangeListener;
			return this;
		}

		public SimpleHeaderBuilder setRightBtnView(View rightBtnView)
		{
			this.rightBtnView = rightBtnView;
			return this;
		}
	}
}
