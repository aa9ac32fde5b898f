/*
 * Player footer that shows the current item's avatar, a progress bar, a remaining-time label and a
 * loading spinner. At bind time it shows a record button instead if the player is not playing. It
 * receives PlayerHelper callbacks only while attached to a window. onYappChanged resets the bar
 * and blocks progress updates, and onPlay with a duration sets the bar's max and lifts the block.
 * onProgress then counts the label down, and onNoneState resets it. passClick routes a tap by
 * coordinates to the child view that contains it.
 */
package com.brisatix.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.brisatix.R;
import com.brisatix.activities.MainActivity;
import com.brisatix.objects.AbstractFeedObject;
import com.brisatix.objects.FeedObject;
import com.brisatix.utilities.Utilities;
import com.brisatix.utilities.helpers.PlayerHelper;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

@EViewGroup(R.layout.widget_footer_player)
public class FooterPlayerWidget extends RelativeLayout implements PlayerHelper.PlayerStateListener
{
    @ViewById
    protected ImageView avatar;
    @ViewById
    protected ProgressBar loader, playProgress;
    @ViewById
    protected PlayPauseWidget playPauseFooter;
    @ViewById
    protected PlayerForwardBackwardWidget forward, backward;
    @ViewById
    protected ImageButton record;
    @ViewById
    protected RelativeLayout recordBtn;
    @ViewById
    protected LinearLayout footerPlayerContainer;
    @ViewById
    protected TextView time;

    /**
     * True only between onLoading and the next onPlay with a duration or onPausePlayer, which hide
     * the spinner only while this is set.
     */
    private boolean loaderVisible = false;
    /**
     * Last item from onYappChanged; onNoneState reads its duration to refill the time label.
     */
    private AbstractFeedObject currentFeedObject = null;
    /**
     * Total from the last onPlay that had a duration; null stops onProgress from updating the
     * label.
     */
    private Integer currentTotalDuration = null;
    /**
     * Set on an item change and cleared only by onPlay with a non-null duration, so progress
     * events before the new total is known leave the reset bar untouched.
     */
    private boolean blockProgress = false;

    public FooterPlayerWidget(Context context)
    {
        super(context);
    }

    public FooterPlayerWidget(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public FooterPlayerWidget(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    @AfterViews
    public void init()
    {
        // Picks the initial face from the player state at bind time; INVISIBLE rather than GONE
        // keeps the container's space in the layout.
        if (PlayerHelper.getInstance() != null && PlayerHelper.getInstance().isPlaying())
        {
            recordBtn.setVisibility(View.GONE);
            footerPlayerContainer.setVisibility(View.VISIBLE);
        }
        else
        {
            recordBtn.setVisibility(View.VISIBLE);
            footerPlayerContainer.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        if (PlayerHelper.getInstance() != null)
        {
            // Registration follows window attachment, so a detached footer gets no callbacks; with
            // no PlayerHelper instance, nothing is added or removed.
            PlayerHelper.getInstance().removeListener(this);
        }
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        if (PlayerHelper.getInstance() != null)
        {
            PlayerHelper.getInstance().addListener(this);
        }
    }

    @Override
    public boolean hasOverlappingRendering()
    {
        // False tells the framework it need not draw this view into an offscreen layer when
        // applying alpha.
        return false;
    }

    @Override
    public void onPlay(Integer duration)
    {
        // A null duration only switches to the player bar: the block stays, and the bar's max, the
        // label and the spinner are left alone.
        if (duration != null) blockProgress = false;
        footerPlayerContainer.setVisibility(View.VISIBLE);
        recordBtn.setVisibility(View.GONE);
        if (duration != null)
        {
            playProgress.setMax(duration);
            currentTotalDuration = duration;
            if (time != null && currentTotalDuration != null)
            {
                // The label shows time remaining with a leading minus; at play start that is the
                // whole duration.
                time.setText("-" + Utilities.formatAudioDuration(currentTotalDuration));
            }
            if (loaderVisible)
            {
                loaderVisible = false;
                loader.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onLoading()
    {
        loaderVisible = true;
        loader.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPausePlayer()
    {
        footerPlayerContainer.setVisibility(View.VISIBLE);
        recordBtn.setVisibility(View.GONE);
        if (loaderVisible)
        {
            loaderVisible = false;
            loader.setVisibility(View.GONE);
        }
    }

    @Override
    public void onNoneState()
    {
        // Resets to an empty bar and clears the known total, so onProgress stops changing the
        // label until the next onPlay with a duration.
        playProgress.setProgress(0);
        playProgress.setMax(1);
        currentTotalDuration = null;
        if (time != null && currentFeedObject != null)
        {
            try
            {
                // getDuration is a string: a numeric value such as "90" is formatted, anything
                // else is caught and shown as-is after the minus.
                time.setText("-" + Utilities.formatAudioDuration(Integer.parseInt(currentFeedObject.getDuration())));
            }
            catch (Exception ex)
            {
                time.setText("-" + currentFeedObject.getDuration());
            }
        }
    }

    @Override
    public void onYappChanged(FeedObject feedObject)
    {
        // Blocks progress until the new item's onPlay supplies its duration, so stale positions
        // from the previous item are not drawn against the reset bar.
        blockProgress = true;
        currentFeedObject = feedObject;
        playProgress.setProgress(0);
        playProgress.setMax(1);
        showAvatar(feedObject);
        if (time != null)
        {
            try
            {
                time.setText("-" + Utilities.formatAudioDuration(Integer.parseInt(feedObject.getDuration())));
            }
            catch (Exception ex)
            {
                time.setText("-" + feedObject.getDuration());
            }
        }
    }

    public void showAvatar(FeedObject feedObject)
    {
        // With no initialised loader or no item, nothing is loaded and the previous avatar stays.
        if (ImageLoader.getInstance() != null && ImageLoader.getInstance().isInited() && feedObject != null)
        {
            ImageLoader.getInstance().displayImage(feedObject.getAvatarImageUrl(), avatar, new SimpleImageLoadingListener()
            {
                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason)
                {
                    if (view != null)
                    {
                        ImageLoader.getInstance().displayImage("drawable://" + R.drawable.default_avatar, (ImageView) view);
                    }
                }
            });
        }
    }

    @Override
    public void onProgress(Integer progressInSeconds)
    {
        if (!blockProgress)
        {
            playProgress.setProgress(progressInSeconds);
            if (time != null && currentTotalDuration != null)
            {
                // Remaining time is total minus elapsed: with a total of 300 and progress 120, the
                // label gets "-" plus the formatted 180.
                time.setText("-" + Utilities.formatAudioDuration(currentTotalDuration - progressInSeconds));
            }
        }
    }

    @Click
    public void recordBtn()
    {
        ((MainActivity) getContext()).showRecordingScreen();
    }

    public void passClick(float x, float y)
    {
        // While the record button shows, any tap opens recording. Otherwise the first match wins,
        // in the order avatar, backward, play/pause, forward, record. A point inside none of them
        // does nothing.
        if (recordBtn.getVisibility() == View.VISIBLE)
        {
            recordBtn();
        }
        else if (Utilities.isPointInsideView(x, y, avatar))
        {
            ((MainActivity) getContext()).showYappDetails(PlayerHelper.getInstance().getCurrentYapp(), null);
        }
        else if (Utilities.isPointInsideView(x, y, backward))
        {
            backward.onClick();
        }
        else if (Utilities.isPointInsideView(x, y, playPauseFooter))
        {
            playPauseFooter.onClick();
        }
        else if (Utilities.isPointInsideView(x, y, forward))
        {
            forward.onClick();
        }
        else if (Utilities.isPointInsideView(x, y, record))
        {
            recordBtn();
        }
    }
}
