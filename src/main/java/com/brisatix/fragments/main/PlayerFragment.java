/*
 * Runs the sliding player panel: the fragment's view rests with its top at baseFragmentPosition so
 * only the footer strip shows, and it can be dragged up to Y 0 to reveal the full player. The
 * touch listener moves the view with the finger and, on release, either taps through to the footer
 * or snaps to the full player or back to the footer. The footer's alpha follows the view's Y
 * during drags and slide animations. PlayerHelper callbacks drive the seek bar and item display,
 * and user seeks go back to PlayerHelper. List scroll callbacks slide the footer between its
 * resting position and just off screen.
 */
package com.brisatix.fragments.main;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.brisatix.R;
import com.brisatix.activities.MainActivity;
import com.brisatix.base.BaseActivity;
import com.brisatix.base.BaseFragment;
import com.brisatix.fragments.player.PlayerFullButtonsFragment;
import com.brisatix.fragments.player.PlayerFullButtonsFragment_;
import com.brisatix.fragments.player.PlayerFullInfoFragment;
import com.brisatix.objects.AbstractFeedObject;
import com.brisatix.objects.FeedObject;
import com.brisatix.utilities.Utilities;
import com.brisatix.utilities.helpers.AnimationHelper;
import com.brisatix.utilities.helpers.PlayerHelper;
import com.brisatix.utilities.helpers.TextHelper;
import com.brisatix.utilities.views.Blur;
import com.brisatix.widgets.FooterPlayerWidget;
import com.brisatix.widgets.ObservableListView;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_player)
public class PlayerFragment extends BaseFragment implements BaseActivity.PlayerCallbacks,
        ObservableListView.ObservableListViewListeners,
        PlayerHelper.PlayerStateListener {
    @ViewById
    protected ImageView image;
    @ViewById
    protected ImageView imageBg;
    @ViewById
    protected View playerHeader;
    @ViewById
    protected TextView title;
    @ViewById
    protected TextView author;
    @ViewById
    protected RelativeLayout topView;
    @ViewById
    protected FooterPlayerWidget footerPlayer;
    @ViewById
    protected SeekBar playProgress;
    @ViewById
    protected ImageButton backBtn;
    /**
     * Measured in the posted runnable after layout; it stays 0 until then, so position maths
     * before that point treats the footer as having no height.
     */
    private float footerHeight = 0;
    /**
     * Y of the view when only the footer is visible, computed as the view's height minus
     * footerHeight; for example 1920 - 160 = 1760.
     */
    private float baseFragmentPosition = 0;
    /**
     * onBackPressed picks its action from this; in this class only showButtons assigns it.
     */
    private PlayerCurrentView playerCurrentView = PlayerCurrentView.BUTTONS;
    /**
     * While true the touch listener returns false without consuming the event; onPlay and
     * onYappChanged set it back to false.
     */
    private boolean touchDisabled = false;
    private PlayerFullButtonsFragment playerFullButtonsFragment;
    private PlayerFullInfoFragment playerFullInfoFragment;
    /**
     * Set by initWithObject and passed to the info dialog; null until the first item is shown.
     */
    private FeedObject currentFeedObject = null;
    @AfterViews
    protected void init() {
        // Paired with removeListener in onDestroyView so a destroyed view gets no player
        // callbacks.
        PlayerHelper.getInstance().addListener(this);
        // The footer and the blurred background share one listener, so dragging either moves the
        // whole panel.
        footerPlayer.setOnTouchListener(onFooterPlayerTouch);
        imageBg.setOnTouchListener(onFooterPlayerTouch);
        // Posted so it runs after layout, when measured heights are known; the activity check
        // skips it if the fragment has been detached by then.
        getView().post(new Runnable() {
            @Override
            public void run() {
                if(getActivity()!=null) {
                    footerHeight = footerPlayer.getMeasuredHeight();
                    ((MainActivity) getActivity()).setPlayerFooterHeight(footerHeight);
                    baseFragmentPosition = getView().getMeasuredHeight() - footerHeight;
                    // Starts the panel collapsed, showing only the footer at the bottom.
                    getView().setY(baseFragmentPosition);
                }
            }
        });

        // The child fragment is only created and added when this field is still null and the
        // fragment manager has not restored it, so neither running init again on the same
        // instance nor a recreated instance adds a second copy.
        if (playerFullButtonsFragment == null) {
            playerFullButtonsFragment = (PlayerFullButtonsFragment) getChildFragmentManager().findFragmentByTag("playerFullButtonsFragment");
            if (playerFullButtonsFragment == null) {
                playerFullButtonsFragment = PlayerFullButtonsFragment_.builder().build();
                getChildFragmentManager().beginTransaction().add(R.id.belowImageContainer, playerFullButtonsFragment,
                        "playerFullButtonsFragment").commit();
            }
            // Set on both the reused and the newly built child so its button actions reach this
            // fragment.
            playerFullButtonsFragment.setPlayerCallbacks(this);
        }

        playProgress.setOnSeekBarChangeListener(onSeekBarChanged);
    }

    private SeekBar.OnSeekBarChangeListener onSeekBarChanged = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // setProgress calls from onProgress also fire this listener with fromUser false;
            // without the check, each progress update would be sent back to PlayerHelper as a
            // seek.
            if (fromUser) {
                PlayerHelper.getInstance().onSeekBarChangedFromUser(progress);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    };

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // init registers again when a new view is made.
        PlayerHelper.getInstance().removeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-shows the footer avatar for the current item only while something is playing.
        if (footerPlayer != null && PlayerHelper.getInstance().isPlaying()) {
            footerPlayer.showAvatar(PlayerHelper.getInstance().getCurrentYapp());
        }
    }

    public void setYapp(AbstractFeedObject yappObject) {
        // The argument must be a FeedObject, or the cast throws ClassCastException.
        initWithObject((FeedObject) yappObject);
    }

    public void showFullPlayer(AbstractFeedObject yappObject) {
        initWithObject((FeedObject) yappObject);
        showFullPlayer();
    }

    private void showFullPlayer() {
        // The duration comes from AnimationHelper based on the current Y, the distance left to the
        // top.
        showFooterAlphaAnimation.setDuration(AnimationHelper.getDurationForHeight
                (getView().getY()));
        footerPlayer.startAnimation(showFooterAlphaAnimation);
        // Set before the slide starts, so touch handling already treats the panel as open during
        // the animation.
        playerShowing = true;
        AnimationHelper.slideUpAnimation(getView(), getView().getY());
    }

    private ImageLoadingListener imageLoaderListener = new ImageLoadingListener() {

        @Override
        public void onLoadingStarted(String imageUri, View view) {

        }

        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
        }

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            // Loading is asynchronous, so the fragment may have been detached by the time it
            // finishes; the null checks skip the blur then.
            if (loadedImage != null && getActivity() != null) {
                Drawable blurredCover = new BitmapDrawable(getResources(),
                        Blur.fastblur(getActivity(), loadedImage, 15));
                // Alpha 125 out of 255 leaves the blurred cover about half transparent.
                blurredCover.setAlpha(125);
                imageBg.setImageDrawable(blurredCover);
            }
        }

        @Override
        public void onLoadingCancelled(String imageUri, View view) {

        }
    };

    private void initWithObject(FeedObject yappObject) {
        // Passing null options uses the image loader's default display options; the listener
        // builds the blurred background once the cover loads.
        ImageLoader.getInstance().displayImage(yappObject.getYappImage(), image, null, imageLoaderListener);
        title.setText(TextHelper.getSmiledText(getContext(), yappObject.getTitle()));
        author.setText(yappObject.getAuthor());
        currentFeedObject = yappObject;
        // A new item always starts with the seek bar at 0.
        playProgress.setProgress(0);
    }


    public void hidePlayerShowFooter() {
        hideFooterAlphaAnimation.setDuration(AnimationHelper
                .getDurationForHeight(getView().getY()));
        footerPlayer.startAnimation(hideFooterAlphaAnimation);
        playerShowing = false;

        // Slides down by the distance to the resting position; for example, from Y 400 with base
        // 1760 it moves 1360.
        AnimationHelper.slideDownAnimation(getView(), baseFragmentPosition - getView().getY());
    }

    public void hideFooter() {
        if (!isPlayerShowing()) {
            // Puts the view a full footer height below its resting position (1760 + 160 = 1920 in
            // the example), which takes the footer off screen; skipped while the full player is
            // open.
            getView().setY(baseFragmentPosition + footerHeight);
        }
    }

    public void setFooterToBasePosition() {
        // Restores the footer only if it is at or below the hidden position, so a partly hidden
        // footer is left alone.
        if (!isPlayerShowing() && getView().getY() >= baseFragmentPosition + footerHeight) {
            getView().setY(baseFragmentPosition);
        }
    }

    @Override
    public void onFragmentSelected() {
    }

    /**
     * Called when a back gesture was performed on android
     *
     * @return whether the back press was handled here
     */
    @Override
    public boolean onBackPressed() {
        boolean backHandled = true;

        // BUTTONS collapses the panel and INFO returns to the buttons page; in both cases the back
        // press counts as handled.
        if (playerCurrentView == PlayerCurrentView.BUTTONS) {
            hidePlayerShowFooter();
        } else if (playerCurrentView == PlayerCurrentView.INFO) {
            showButtons();
        } else {
            backHandled = false;
        }
        return backHandled;
    }

    /**
     * Raw screen Y where the touch started; used on release to tell a tap from a drag.
     */
    private float startYPos = 0;
    private float lastYPos = 0;
    private boolean playerShowing = false;
    /**
     * Offset of the finger inside the panel at touch-down, so that view Y = rawY - offset keeps
     * the touched point under the finger.
     */
    private float startViewYPos = 0;
    private View.OnTouchListener onFooterPlayerTouch = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (touchDisabled) return false;
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    startYPos = event.getRawY();
                    // For example, rawY 1800 with view Y 1760 gives an offset of 40.
                    startViewYPos = event.getRawY() - getView().getY();
                    break;
                case MotionEvent.ACTION_MOVE:

                    lastYPos = getView().getY();
                    // With base 1760 and footer 160, a finger at rawY 1850 gives 1850 - 80 = 1770
                    // > 1760, so the panel snaps back to rest with full footer alpha and counts as
                    // closed.
                    if (event.getRawY() - (footerHeight / 2) > baseFragmentPosition) {
                        getView().setY(baseFragmentPosition);
                        footerPlayer.setAlpha(1);
                        playerShowing = false;
                    } else if (event.getRawY() - startViewYPos > 0) {
                        float currentPosition = event.getRawY() - startViewYPos;
                        computeFooterAlpha(currentPosition);
                        getView().setY(event.getRawY() - startViewYPos);
                    } else {
                        computeFooterAlpha(0);
                        getView().setY(0);
                    }

                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // a short vertical movement is treated as a click
                    if (startYPos + 30 > event.getRawY() && startYPos - 30 < event.getRawY()) {
                        // The tap is forwarded to the footer only when the panel is closed; then
                        // the current open or closed state is animated again so the panel settles
                        // after any small movement.
                        passClick(event.getRawX(), event.getRawY());
                        if (playerShowing) {
                            showFullPlayer();
                        } else {
                            hidePlayerShowFooter();
                        }
                        break;
                    }
                    if (touchDisabled) return true;
                    // Hysteresis: an open panel collapses only when released below a third of the
                    // way down (Y ≥ 586.67 for base 1760), and a closed one opens only when
                    // dragged above two thirds (Y < 1173.33).
                    if (playerShowing) {
                        if (getView().getY() < (baseFragmentPosition) / 3)
                            showFullPlayer();
                        else
                            hidePlayerShowFooter();
                    } else {
                        if (getView().getY() < (baseFragmentPosition * 2) / 3) {
                            showFullPlayer();
                        } else {
                            hidePlayerShowFooter();
                        }

                    }
                    break;
                default:
                    break;
            }
            return true;
        }
    };
    /**
     * Both animations ignore interpolatedTime and read the view's live Y on each frame, so the
     * footer fades in step with the slide that AnimationHelper runs at the same time.
     */
    private Animation hideFooterAlphaAnimation = new Animation() {
        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            computeFooterAlpha(getView().getY());
        }
    };
    private Animation showFooterAlphaAnimation = new Animation() {
        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            computeFooterAlpha(getView().getY());
        }
    };

    public boolean isPlayerShowing() {
        return playerShowing;
    }

    private void passClick(float x, float y) {
        if (!playerShowing) {
            // Forwards taps only while the panel is closed, since the footer is what the user sees
            // then.
            footerPlayer.passClick(x, y);
        }
    }

    /**
     * Alpha is Y divided by baseFragmentPosition: Y 1760 gives 1, Y 880 gives 0.5, and Y 0 gives
     * 0, which also hides the footer.
     */
    private void computeFooterAlpha(float currentPosition) {
        // the footer fades out as the view moves up from baseFragmentPosition towards 0
        if (currentPosition / baseFragmentPosition == 0) {
            footerPlayer.setVisibility(View.GONE);
        } else {
            footerPlayer.setVisibility(View.VISIBLE);
        }
        footerPlayer.setAlpha(currentPosition / baseFragmentPosition);
    }

    public enum PlayerCurrentView {
        BUTTONS, INFO
    }

    @Click
    protected void backBtn() {
        // Goes through the activity's back handling rather than collapsing the panel directly.
        getActivity().onBackPressed();
    }

    @Override
    public boolean playerFooterShouldBeVisible() {
        return true;
    }

    @Override
    public String getFragmentTag() {
        return "playerFragment";
    }

    private void showButtons() {
        if (playerFullButtonsFragment == null) {
            playerFullButtonsFragment = (PlayerFullButtonsFragment) getChildFragmentManager()
                    .getFragment(null, "playerFullButtonsFragment");
            playerFullButtonsFragment.setPlayerCallbacks(this);
            getChildFragmentManager().beginTransaction().add(R.id.belowImageContainer, playerFullButtonsFragment,
                    "playerFullButtonsFragment").commit();
        }
        // Marks the buttons page as current, then swaps pages in one transaction that attaches the
        // buttons child and detaches the info child with slide animations.
        playerCurrentView = PlayerCurrentView.BUTTONS;
        playerFullButtonsFragment.onFragmentSelected();
        getChildFragmentManager().beginTransaction().setCustomAnimations(R.anim.slide_in_left,
                R.anim.slide_out_right).attach(playerFullButtonsFragment).detach(playerFullInfoFragment).commit();
    }

    @Override
    public void onShowInfo() {
        // Builds the dialog from the item last passed to initWithObject.
        Utilities.createInfoDialog(getActivity(), currentFeedObject).show();
    }

    @Override
    public void onScrollChanged(float y, float previousY) {
        // Moves the view against the scroll delta, clamped between base and base + footer; with
        // base 1760 and footer 160, Y 1800 and delta 30 gives 1770, delta 50 is clamped to 1760,
        // and delta -150 is clamped to 1920.
        if (getView().getY() - (y - previousY) < baseFragmentPosition) {
            getView().setY(baseFragmentPosition);
        } else if (getView().getY() - (y - previousY) > baseFragmentPosition + footerHeight) {
            getView().setY(baseFragmentPosition + footerHeight);
        } else {
            getView().setY(getView().getY() - (y - previousY));
        }
    }

    @Override
    public void onScrollStopped(float y) {
        // Snaps to the nearer end: with the example numbers, above 1840 it hides the footer,
        // otherwise it returns to rest.
        if (getView().getY() > baseFragmentPosition + footerHeight / 2) {
            getView().animate().translationY(baseFragmentPosition + footerHeight);
        } else {
            getView().animate().translationY(baseFragmentPosition);
        }
    }

    @Override
    public void onPlay(Integer duration) {
        touchDisabled = false;
        // A null duration leaves the previous maximum in place.
        if (duration != null) {
            playProgress.setMax(duration);
        }
    }

    @Override
    public void onPausePlayer() {

    }

    @Override
    public void onNoneState() {
        playProgress.setProgress(0);
    }

    @Override
    public void onYappChanged(FeedObject feedObject) {
        touchDisabled = false;
        // Reloads the cover, title, author and progress for the new item.
        setYapp(feedObject);
    }

    @Override
    public void onProgress(Integer progressInSeconds) {
        // Progress arrives in seconds, so the maximum set in onPlay needs the same unit for the
        // bar to fill correctly.
        if (playProgress != null) {
            playProgress.setProgress(progressInSeconds.intValue());
        }
    }

    @Override
    public void onLoading() {

    }
}
