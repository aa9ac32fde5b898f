/*
 * Shows one comment row: the author's name, avatar and time, plus text, an audio player or an
 * upload progress view. The user can drag the row left to uncover a report button behind it.
 * setData and init each call fillView once the views exist, and fillView measures widths after
 * layout with post. dispatchTouchEvent moves commentContainer and reportBtn together during a
 * drag, animates the row open or shut on release, and turns a short tap into a click on the report
 * button when the row is open or on the avatar when it is shut. While an audio comment uploads,
 * the widget listens to AudioCommentUploadHelper and redraws when the upload finishes.
 */
package com.brisatix.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.brisatix.R;
import com.brisatix.activities.MainActivity;
import com.brisatix.base.BaseActivity;
import com.brisatix.fragments.main.ProfileFragment;
import com.brisatix.network.MyCallback;
import com.brisatix.network.AbstractCallback;
import com.brisatix.network.BrisatixModel;
import com.brisatix.objects.CommentObject;
import com.brisatix.objects.FeedObject;
import com.brisatix.utilities.SessionManager;
import com.brisatix.utilities.Utilities;
import com.brisatix.utilities.helpers.AnimationHelper;
import com.brisatix.utilities.helpers.AudioCommentUploadHelper;
import com.brisatix.utilities.helpers.TextHelper;
import com.brisatix.utilities.views.ClickableTextView;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

import retrofit.RetrofitError;

@EViewGroup(R.layout.widget_single_comment)
public class SingleCommentWidget extends RelativeLayout implements AudioCommentUploadHelper.AudioCommentUploadCallback {
    @ViewById
    protected ClickableTextView commentContent;

    @ViewById
    protected TextView commentTime;

    @ViewById
    protected TextView name;

    @ViewById
    protected ImageView reportBtn;

    @ViewById
    protected ImageView avatar;

    @ViewById
    protected LinearLayout commentContainer;

    @ViewById
    protected FrameLayout audioCommentContainer;

    private CommentObject comment = null;
    /**
     * Built once and reused across fillView calls for comments with no text.
     */
    private PlayerCommentWidget playerCommentWidget = null;
    /**
     * Built once and reused for an uploading comment. It receives progress and error updates.
     */
    private UploadCommentWidget uploadCommentWidget = null;
    private FeedObject episode = null;
    private BaseActivity.adapterListener adapterListener;

    /**
     * Measured width of the report button, and the distance the row moves when fully open.
     */
    private float baseSliderWidth = 0;
    /**
     * Measured width of commentContainer. The report button rests at this x when the row is shut,
     * just past the right edge.
     */
    private float fullWidth = 0;
    /**
     * Holds the x of the previous event, not only the press point, because each move overwrites
     * it.
     */
    private float startXPos = 0;
    private float startYPos = 0;
    /**
     * Horizontal step of the latest move. It is positive when the finger moves left.
     */
    private float offset = 0;
    private float offsetToComplete = 0;
    /**
     * Sum of absolute horizontal steps since the press. Below 30 can count as a tap, and above 50
     * counts as a drag.
     */
    private float totalOffset = 0;

    /**
     * Reset on press and checked against 30 on release to tell a tap from a vertical scroll.
     */
    private float totalYOffset = 0;

    /**
     * Set on the first move. The first move only goes to the children and does not move the row.
     */
    private boolean touchHandled = false;
    /**
     * True after a release animated the row open. passClick then checks the report button instead
     * of the avatar.
     */
    private boolean slideComplete = false;
    /**
     * The x from two events back, compared with the release x to choose the direction of the
     * closing animation.
     */
    private float lastXPos = 0;

    private float previousXPos = 0;

    /**
     * Told true while a drag moves the row and false when the finger lifts.
     */
    private ObservableListView.TouchableListViewListener touchListener;

    public SingleCommentWidget(Context context) {
        super(context);
    }

    public SingleCommentWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SingleCommentWidget(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @AfterViews
    protected void init() {
        Utilities.overrideFonts(getContext(), this);

        if (comment != null) {
            fillView();
        }
    }

    private void fillView() {
        // Without a user nothing is filled, not even the text or the time.
        if (comment.user != null) {
            name.setText(comment.user.getName());
            // Picks one of three modes: an uploading audio comment shows the upload widget,
            // non-empty text shows the text, and anything else shows the audio player.
            if (comment.uploadingComment) {
                commentContent.setVisibility(GONE);
                audioCommentContainer.setVisibility(VISIBLE);
                // Detaches any earlier child first, because addView fails if the reused widget
                // still has a parent.
                audioCommentContainer.removeAllViews();
                // Listens for this upload, keyed by audioUrl. onUploadFinish removes the listener
                // under the same key.
                AudioCommentUploadHelper.getInstance().addListener(comment.audioUrl, this);
                if(uploadCommentWidget == null) {
                    uploadCommentWidget = UploadCommentWidget_.build(getContext());
                }

                audioCommentContainer.addView(uploadCommentWidget);
            } else if (comment.content != null && !comment.content.isEmpty()) {
                commentContent.setVisibility(VISIBLE);
                commentContent.setClickableText(TextHelper.getSmiledText(getContext(), comment.content).toString(), episode, comment.mentions);
                audioCommentContainer.setVisibility(GONE);
            } else {
                commentContent.setVisibility(GONE);
                audioCommentContainer.setVisibility(VISIBLE);
                audioCommentContainer.removeAllViews();
                if(playerCommentWidget == null) {
                    playerCommentWidget = PlayerCommentWidget_.build(getContext());
                }

                // Gives the player this comment's data before it is attached to the container.
                playerCommentWidget.setData(comment);
                audioCommentContainer.addView(playerCommentWidget);
            }
            commentTime.setText(comment.timeAgo);

            ImageLoader.getInstance().displayImage(comment.user.getAvatar(), avatar,
                    Utilities.getRoundedImageOptions(getContext(), avatar.getWidth()),
                    Utilities.getSimpleImageListener(getContext(), avatar.getWidth()));
            // Kept hidden until the posted runnable has placed it at its resting x, so it never
            // flashes in the old position.
            reportBtn.setVisibility(INVISIBLE);

            // Runs after layout, when measured widths are known. For example, a 900 px container
            // with a 150 px button puts the button at x 900 (off-screen right) and the container
            // at x 0.
            post(new Runnable() {
                @Override
                public void run() {
                    fullWidth = commentContainer.getMeasuredWidth();
                    baseSliderWidth = reportBtn.getMeasuredWidth();
                    reportBtn.setX(fullWidth);
                    commentContainer.setX(0);
                    offsetToComplete = fullWidth / 3;

                    reportBtn.setVisibility(VISIBLE);
                }
            });
        }
    }

    public void setData(CommentObject commentObject, FeedObject episode, BaseActivity.adapterListener adapterListener,
                        ObservableListView.TouchableListViewListener touchListener) {
        this.episode = episode;
        comment = commentObject;
        this.adapterListener = adapterListener;
        this.touchListener = touchListener;
        // A null name means the views are not bound yet, and init will fill them instead.
        if (name != null) {
            fillView();
        }
    }


    /**
     * Reports this comment on this episode to the server. On success it snaps the row shut and
     * shows a toast.
     */
    protected void reportBtnClick() {
        BrisatixModel.getInstance().brisatixApi.reportComment(episode.getId(), comment._id, (AbstractCallback) new MyCallback<Object>((MainActivity) getContext()) {
            @Override
            public void onSuccess(Object o, boolean fromCache) {
                reportBtn.setX(fullWidth);
                commentContainer.setX(0);
                Toast.makeText(SingleCommentWidget.this.getContext(), R.string.comment_report_text, Toast.LENGTH_LONG).show();
            }

            @Override
            public boolean onUnknownError(RetrofitError error) {
                return false;
            }
        });
    }

    protected void avatarClick() {
        if (comment.user != null) {
            ProfileFragment.ProfileType type;
            // Opens the own-profile variant when the comment's author is the signed-in member,
            // otherwise the other-profile variant.
            type = SessionManager.getInstance().getMember().getId().equals(comment.user.getId())
                    ? ProfileFragment.ProfileType.MY_PROFILE : ProfileFragment.ProfileType.OTHER_PROFILE;

            ((MainActivity) getContext()).showProfile(comment.user, type, ProfileFragment.PreviousFragment.COMMENTS_FRAGMENT, true, true, null);
        }
    }

    @UiThread
    @Override
    public void onProgress(int progress) {
        if(uploadCommentWidget != null) {
            uploadCommentWidget.setProgress(progress);
        }
    }

    @UiThread
    @Override
    public void onUploadFinish(CommentObject commentObject) {
        // Stops listening and copies the server's values into the same comment object. With
        // uploadingComment cleared, fillView then chooses the text or the player mode.
        AudioCommentUploadHelper.getInstance().removeListener(comment.audioUrl);
        comment.uploadingComment = false;
        comment.audioUrl = commentObject.audioUrl;
        comment.timeAgo = commentObject.timeAgo;
        comment._id = commentObject._id;
        comment.duration = commentObject.duration;

        if (name != null) {
            fillView();
        }
    }

    @UiThread
    @Override
    public void onUploadError() {
        // The error is shown, and uploadingComment cleared, only if the upload widget was created.
        if(uploadCommentWidget != null) {
            uploadCommentWidget.setError("Upload error");
            comment.uploadingComment = false;
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A press records its point and resets both running totals, so each gesture is
                // measured on its own.
                startXPos = ev.getX();
                startYPos = ev.getY();

                totalOffset = 0;
                totalYOffset = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                // Example: the previous x is 400 and the current x is 380, so offset is 20 (a
                // leftward step) and totalOffset grows by 20.
                offset = startXPos - ev.getX();
                totalOffset += Math.abs(offset);
                // Accumulates the vertical distance from the press point, up or down, on every
                // move, not just the distance since the last move.
                totalYOffset += Math.abs(startYPos - ev.getY());
                // Moving the reference to the current x makes the next offset a single step rather
                // than the distance from the press.
                startXPos = ev.getX();
                if (!touchHandled) {
                    touchHandled = true;
                    super.dispatchTouchEvent(ev);
                    return true;
                }

                // The row moves only after more than 50 px of accumulated horizontal travel, so
                // small jitters leave it in place.
                if (touchHandled && totalOffset > 50) {

                    if (touchListener != null) {
                        touchListener.onTouchHandled(true);
                    }

                    // Target x is the current x minus offset. Past minus fullWidth it clamps fully
                    // open, and at 0 or above it snaps shut. Otherwise the container and the
                    // button move by the same step. Example: the container at -40 with offset 20
                    // goes to -60, and the button moves from 860 to 840.
                    if ((commentContainer.getX() - offset) < 0) {
                        if ((commentContainer.getX() - offset) < -fullWidth) {
                            commentContainer.setX(-baseSliderWidth);
                            reportBtn.setX(fullWidth - baseSliderWidth);
                        } else {
                            commentContainer.setX(commentContainer.getX() - offset);
                            reportBtn.setX(reportBtn.getX() - offset);
                        }
                    } else {
                        slideComplete = false;
                        commentContainer.setX(0);
                        reportBtn.setX(fullWidth);
                    }
                }

                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A short tap (only on release) is passed on as a click
                if (ev.getAction() == MotionEvent.ACTION_UP && totalOffset < 30 && totalYOffset < 30) {
                    passClick(ev.getRawX(), ev.getRawY());
                    if (touchListener != null) {
                        touchListener.onTouchHandled(false);
                    }

                    super.dispatchTouchEvent(ev);
                    // A tap returns here, before the swipe animation and before the x history
                    // below is updated.
                    return false;
                }

                // Uses the x from two events back. If the finger was moving right at release, the
                // row animates shut; otherwise it opens. For example, with the container at -60
                // and a 150 px button, slideLeft gets -(150 - 60) = -90.
                if (totalOffset > 50) {
                    if (lastXPos < ev.getX()) {
                        slideComplete = false;
                        AnimationHelper.slideRight(commentContainer, reportBtn, commentContainer.getX());
                    } else {
                        slideComplete = true;
                        AnimationHelper.slideLeft(commentContainer, reportBtn, -(baseSliderWidth + commentContainer.getX()));
                    }
                }


                totalOffset = 0;
                if (touchListener != null) {
                    touchListener.onTouchHandled(false);
                }
                break;
        }

        // Shifts the x history by one event, so on release lastXPos is two events older than the
        // current x.
        lastXPos = previousXPos;
        previousXPos = ev.getX();

        // Every event still reaches the children, and the widget reports it as handled.
        super.dispatchTouchEvent(ev);
        return true;
    }

    /**
     * Takes raw screen coordinates. slideComplete decides whether a tap counts on the report
     * button or on the avatar, and a tap elsewhere does nothing.
     */
    private void passClick(float x, float y) {
        if (slideComplete) {
            if (Utilities.isPointInsideView(x, y, reportBtn)) {
                reportBtnClick();
            }
        } else {
            if (Utilities.isPointInsideView(x, y, avatar)) {
                avatarClick();
            }
        }
    }
}
