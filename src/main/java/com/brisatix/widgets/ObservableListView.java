package com.brisatix.widgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * ListView that reports vertical finger movement to a listener and can be told to stop
 * intercepting touches from its children.
 */
public class ObservableListView extends ListView
{

    // Area of the control
    private ObservableListViewListeners listeners = null;
    private boolean isTouchHandled = false;
    /**
     * Zero means "no previous sample"; a move whose raw Y is exactly 0 is treated the same and
     * skips one callback.
     */
    float previousY = 0;

    /**
     * Shared by the grid, recycler and scroll variants as well.
     */
    public interface ObservableListViewListeners
    {

        /**
         * Both values are raw screen Y; the delta is currentY - prevY, e.g. 480 - 500 = -20 for a
         * finger moving up.
         */
        void onScrollChanged(float currentY, float prevY);

        /**
         * Called on both UP and CANCEL, with the raw Y of that final event.
         */
        void onScrollStopped(float y);
    }

    public interface TouchableListViewListener
	{
		void onTouchHandled(boolean handled);
	}

    public ObservableListView(Context context) {
        super(context);
    }

    public ObservableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ObservableListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The four-argument super constructor exists only from API 21, so this constructor must not be
     * called on older devices.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ObservableListView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public void setObservableListViewListeners(ObservableListViewListeners listeners) {
        this.listeners = listeners;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Is the control being touched?
        if (ev.getAction() != MotionEvent.ACTION_CANCEL && ev.getAction() != MotionEvent.ACTION_UP) {

            // Each gesture restarts tracking, so the first move only records a position and the
            // second produces the first onScrollChanged.
            if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                // User just touched the screen.
                previousY = 0;
            } else {

                // User is moving around the screen.
                // Can we get a point?
                if (listeners != null && previousY != 0) {
                    // Yep, inform the callback with the change in the position
                    listeners.onScrollChanged(ev.getRawY(), previousY);
                }

                // Store the location
                previousY = ev.getRawY();
            }

        } else {

            // Reset the location
            previousY = 0;

            // User has just lifted their finger...
            if (listeners != null) {

                // ... so inform the callback of the scroll stopping
                listeners.onScrollStopped(ev.getRawY());

            }
        }
        // Raise the event on the base class
        return super.onTouchEvent(ev);
    }

    /**
     * While true, onInterceptTouchEvent always returns false, leaving the whole gesture to the
     * touched child.
     */
    public void setTouchHandled(boolean isTouchHandled) {
        this.isTouchHandled = isTouchHandled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return isTouchHandled ? false : super.onInterceptTouchEvent(event);
    }

}
