/*
 * Extends UploadCommentWidget to fill it with the widget_upload_comment layout, bind four child
 * views to the superclass fields and then call the superclass init(). Each constructor registers
 * the instance as a listener on its own AndroidAnnotations notifier. The first onFinishInflate
 * inflates the layout and fires that notifier, which calls back into onViewChanged, so the fields
 * are assigned before init() runs. The static build factories call onFinishInflate themselves, so
 * a widget created in code goes through the same steps.
 */
package com.brisatix.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brisatix.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class UploadCommentWidget_
    extends UploadCommentWidget
    implements HasViews, OnViewChangedListener
{

    /**
     * Set by the first onFinishInflate so that later calls skip inflation and view binding.
     */
    private boolean alreadyInflated_ = false;

    /**
     * Owned by this instance, so that only this widget's onViewChanged runs when its layout is
     * inflated.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public UploadCommentWidget_(Context context) {
        super(context);
        init_();
    }

    public UploadCommentWidget_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    public UploadCommentWidget_(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init_();
    }

    public UploadCommentWidget_(Context context, AttributeSet attrs, int defStyleAttr,
                                int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init_();
    }

    public static UploadCommentWidget build(Context context) {
        UploadCommentWidget_ instance = new UploadCommentWidget_(context);
        instance.onFinishInflate();
        return instance;
    }

    private void init_() {
        // Makes this instance's notifier the current one just long enough to register the
        // listener, then restores the previous notifier.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    public static UploadCommentWidget build(Context context, AttributeSet attrs) {
        UploadCommentWidget_ instance = new UploadCommentWidget_(context, attrs);
        instance.onFinishInflate();
        return instance;
    }

    public static UploadCommentWidget build(Context context, AttributeSet attrs, int defStyle) {
        UploadCommentWidget_ instance = new UploadCommentWidget_(context, attrs, defStyle);
        instance.onFinishInflate();
        return instance;
    }


    public static UploadCommentWidget build(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        UploadCommentWidget_ instance = new UploadCommentWidget_(context, attrs, defStyleAttr, defStyleRes);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        // Inflation and binding happen once, whether onFinishInflate comes from the build factory
        // or from the framework.
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.widget_upload_comment, this);
            // Calls onViewChanged on this widget, which fills the view fields and runs init().
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        uploadMsg = (TextView) hasViews.findViewById( R.id.uploadMsg);
        progressContainer = (RelativeLayout) hasViews.findViewById( R.id.progressContainer);
        percentCounter = (TextView) hasViews.findViewById( R.id.percentCounter);
        progressWheel = (ProgressWheel) hasViews.findViewById( R.id.progressWheel);

        // Runs only after all four fields are assigned, so init() can use them.
        init();
    }

}
