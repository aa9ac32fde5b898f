/*
 * Shows the progress of a comment upload as a percentage label and a progress wheel, and replaces
 * the progress area with a message on error.
 */
package com.brisatix.widgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brisatix.R;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

@EViewGroup(R.layout.widget_upload_comment)
public class UploadCommentWidget extends LinearLayout {
    @ViewById
    protected ProgressWheel progressWheel;

    @ViewById
    protected TextView percentCounter;

    @ViewById
    protected RelativeLayout progressContainer;

    @ViewById
    protected TextView uploadMsg;

    public UploadCommentWidget(Context context) {
        super(context);
    }

    public UploadCommentWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public UploadCommentWidget(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public UploadCommentWidget(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @AfterViews
    protected void init() {
        // Starts the wheel empty once the views are bound.
        progressWheel.setProgress(0);
    }

    public void setProgress(int percentage) {
        // The null checks let setProgress be called before the views are bound. In that case the
        // update is dropped, not stored.
        if (percentCounter != null) {
            percentCounter.setText(percentage + "%");
        }
        if (progressWheel != null) {
            // Wheel progress is expressed in degrees
            progressWheel.setProgress(percentage * 360 / 100);
        }
    }

    public void setError(String error) {
        // Unlike setProgress, this needs the views bound. It hides the whole progress area so only
        // the message remains.
        progressContainer.setVisibility(GONE);
        uploadMsg.setText(error);
    }
}
