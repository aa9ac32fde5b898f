/*
 * A RecyclerView that works as a picker: the child crossing the view's centre line counts as
 * selected. onMeasure records that centre, onScrolled highlights the selected child and reports
 * its adapter position to the callback, and onScrollStateChanged snaps the child into the exact
 * middle once scrolling goes idle. Which axis is checked comes from the LinearLayoutManager's
 * orientation, read when the layout manager is set. Children are cast to TextView when recoloured,
 * so the adapter must supply TextView items.
 */
package com.brisatix.utilities.views;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.brisatix.R;

public abstract class ViewPicker extends RecyclerView {

	private View childView;
	/**
	 * Half the measured width and height; this line decides which child counts as selected and is
	 * recomputed on each measure.
	 */
	private float centerX;
	private float centerY;
	/**
	 * Stays horizontal unless a LinearLayoutManager with another orientation is set through
	 * setLayoutManager.
	 */
	private int orientation = LinearLayoutManager.HORIZONTAL;
	private ViewPickerCallback callback;
	private View currentView;
	private View otherView;
	/**
	 * -1 marks a colour as not chosen; onFinishInflate replaces it with a resource colour, so
	 * passing -1 to a setter before inflation finishes also ends in the default.
	 */
	private int selectTextColor = -1;
	private int normalTextColor = -1;

	public ViewPicker(Context context) {
		super(context);
	}

	public ViewPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ViewPicker(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public void setCallback(ViewPickerCallback callback) {
		this.callback = callback;
	}

	@Override
	public void setLayoutManager(LayoutManager layout) {
		super.setLayoutManager(layout);
		if (layout instanceof LinearLayoutManager) {
			orientation = ((LinearLayoutManager) layout).getOrientation();
		}
	}

	public void setSelectTextColor(int color) {
		this.selectTextColor = color;
	}

	public void setNormalTextColor(int color) {
		this.normalTextColor = color;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		if(selectTextColor==-1) {
            selectTextColor = getResources().getColor(R.color.white_color);
        }
        if(normalTextColor==-1) {
            normalTextColor = getResources().getColor(R.color.gray_text_color);
        }
	}

	@Override
	protected void onMeasure(int widthSpec, int heightSpec) {
		setMeasuredDimension(widthSpec, heightSpec);
		centerX = getMeasuredWidth()/2;
		centerY = getMeasuredHeight()/2;
	}

	@Override
	public void onScrolled(int dx, int dy) {
		super.onScrolled(dx, dy);
		for(int i=0; i<getChildCount(); i++) {
			// Only the first child found under the centre line is handled, because the break below
			// ends the walk.
			currentView = getLayoutManager().getChildAt(i);
			if(!isViewSelected(currentView)) {
				continue;
			}
			// The other children are reset to the normal colour only when the selected one is not
			// yet highlighted, so repeated scroll events over the same child skip this inner loop.
			if(((TextView) currentView).getCurrentTextColor()!=selectTextColor) {
                for(int p = 0; p<getLayoutManager().getChildCount(); p++) {
                    otherView = getLayoutManager().getChildAt(p);
                    if(currentView!=otherView) {
                        ((TextView)otherView).setTextColor(normalTextColor);
                    }
                }
                ((TextView)currentView).setTextColor(selectTextColor);
			}
			// This fires on every scroll event while a child sits under the centre, so the
			// callback can receive the same position many times in a row.
			if(callback!=null) {
				callback.onViewPicked(getLayoutManager().getPosition(currentView));
			}
			break;
		}
	}

	@Override
	public void onScrollStateChanged(int state) {
		super.onScrollStateChanged(state);
		switch (state) {

		// smoothScrollBy starts a new scroll, which ends in IDLE again;
		// the second time the distance is about 0.
		case SCROLL_STATE_IDLE:
			// snap the child under the center line into the middle once scrolling stops
			for (int i = 0; i < getLayoutManager().getChildCount(); i++) {
				childView = getLayoutManager().getChildAt(i);
				if (isViewSelected(childView)) {
					smoothScrollBy(calculateDistanceFromXCenter(childView),
							calculateDistanceFromYCenter(childView));
					return;
				}
			}
		}
	}

	/**
	 * Signed offset of the child's centre from the view's centre; with x 500, width 100 and
	 * centerX 540 it is 500 + 50 - 540 = 10, so smoothScrollBy moves the content 10 px and the
	 * child's centre lands on 540.
	 */
	private int calculateDistanceFromXCenter(View v) {
		return orientation == LinearLayoutManager.VERTICAL ? 0
				: (int) (v.getX() + (v.getMeasuredWidth() / 2) - centerX);
	}

	private int calculateDistanceFromYCenter(View v) {
		return orientation == LinearLayoutManager.HORIZONTAL ? 0
				: (int) (v.getY() + (v.getMeasuredHeight() / 2) - centerY);
	}

	/**
	 * A child is selected when its leading edge is at or before the centre and its trailing edge
	 * is past it; e.g. centerX 540, x 500, width 100 gives 500 <= 540 and 600 > 540, so it is
	 * selected.
	 */
	private boolean isViewSelected(View v) {
		if (orientation == LinearLayoutManager.HORIZONTAL) {
			if ((v.getX() <= centerX)
					&& (v.getX() + v.getMeasuredWidth() > centerX)) {
				return true;
			}
		} else {
			if ((v.getY() <= centerY)
					&& (v.getY() + v.getMeasuredHeight() > centerY)) {
				return true;
			}
		}
		return false;
	}

	public interface ViewPickerCallback {
		void onViewPicked(int position);
	}
}
