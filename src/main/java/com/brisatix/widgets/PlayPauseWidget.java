/*
 * Shows a play or pause icon that follows the shared PlayerHelper's state, and through onClick
 * asks that helper to pause or play. The size code read from XML selects the drawable set: 0 is
 * normal and 1 is big. Once views are ready, init sets the first icon from isPlaying. Later icons
 * come from listener callbacks, which arrive only while the widget is attached to a window. Only
 * those callbacks update playerState, and playerState alone decides what onClick does.
 */
package com.brisatix.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ImageButton;

import com.brisatix.R;
import com.brisatix.objects.FeedObject;
import com.brisatix.utilities.helpers.PlayerHelper;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EView;

@EView
public class PlayPauseWidget extends ImageButton implements PlayerHelper.PlayerStateListener {
    /**
     * Size code read from the first attribute of the PlayPauseWidget styleable. It stays 0 for the
     * one-argument constructor, which reads no attributes, so the normal drawables are used.
     */
    private int sizeValue = 0;
    /**
     * Last state reported by a callback. It starts as NONE, so a click before any callback starts
     * playback.
     */
    private PlayerHelper.PlayerState playerState = PlayerHelper.PlayerState.NONE;

    public PlayPauseWidget(Context context) {
        super(context);
    }

    public PlayPauseWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(attrs);
    }

    public PlayPauseWidget(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(attrs);
    }

    /**
     * Read attributes which are defined in XML
     */
    private void readAttributes(AttributeSet attrs) {
        // The array is recycled in finally, so it is released even when reading the attribute
        // throws.
        TypedArray a = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.PlayPauseWidget, 0, 0);
        try {
            sizeValue = a.getInteger(0, 0);
        } finally {
            a.recycle();
        }
    }

    @AfterViews
    protected void init() {
        // The button itself takes no clicks or focus; playback is toggled only by calling onClick,
        // which is a plain method, not a View click handler.
        setClickable(false);
        setFocusable(false);

        // Without a PlayerHelper instance no icon is set here. A sizeValue other than 0 or 1
        // matches no case and leaves the current image.
        if (PlayerHelper.getInstance() != null) {
            if (PlayerHelper.getInstance().isPlaying()) {
                switch (sizeValue) {
                    case 0:
                        setImageResource(R.drawable.icon_pause);
                        break;
                    case 1:
                        setImageResource(R.drawable.icon_pause_big);
                        break;
                }
            } else {
                switch (sizeValue) {
                    case 0:
                        setImageResource(R.drawable.icon_play);
                        break;
                    case 1:
                        setImageResource(R.drawable.icon_play_big);
                        break;
                }
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Removing here pairs with addListener in onAttachedToWindow, so a detached widget stops
        // receiving state callbacks.
        if (PlayerHelper.getInstance() != null)
            PlayerHelper.getInstance().removeListener(this);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (PlayerHelper.getInstance() != null)
            PlayerHelper.getInstance().addListener(this);
    }

    @Override
    public void onPlay(Integer duration) {
        // Icon updates happen only while the view has a context.
        if (getContext() != null) {
            // While playing, the pause icon shows because the next click will pause.
            playerState = PlayerHelper.PlayerState.PLAYING;

            switch (sizeValue) {
                case 0:
                    setImageResource(R.drawable.icon_pause);
                    break;
                case 1:
                    setImageResource(R.drawable.icon_pause_big);
                    break;
            }
        }
    }

    @Override
    public void onPausePlayer() {
        if (getContext() != null) {
            // Paused shows the play icon, and a click then resumes through play.
            playerState = PlayerHelper.PlayerState.PAUSE;

            switch (sizeValue) {
                case 0:
                    setImageResource(R.drawable.icon_play);
                    break;
                case 1:
                    setImageResource(R.drawable.icon_play_big);
                    break;
            }
        }
    }

    @Override
    public void onNoneState() {
        if (getContext() != null) {
            // Idle looks the same as paused; both make the next click call play.
            playerState = PlayerHelper.PlayerState.NONE;

            switch (sizeValue) {
                case 0:
                    setImageResource(R.drawable.icon_play);
                    break;
                case 1:
                    setImageResource(R.drawable.icon_play_big);
                    break;
            }
        }
    }

    /**
     * Feed item changes, loading and progress do not affect this icon, so these callbacks do
     * nothing.
     */
    @Override
    public void onYappChanged(FeedObject yapp) {

    }

    @Override
    public void onLoading() {

    }

    @Override
    public void onProgress(Integer progressInSeconds) {

    }

    public void onClick() {
        // Example: after onPlay, playerState is PLAYING and a click calls pause. After
        // onPausePlayer or onNoneState a click calls play with this view's context and null.
        switch (playerState) {
            case PLAYING:
                PlayerHelper.getInstance().pause();
                break;
            case PAUSE:
                PlayerHelper.getInstance().play(getContext(), null);
                break;
            case NONE:
                PlayerHelper.getInstance().play(getContext(), null);
                break;
        }
    }
}
