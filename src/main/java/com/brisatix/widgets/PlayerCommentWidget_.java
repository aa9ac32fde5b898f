/*
 * Subclass that inflates widget_player_comment into a PlayerCommentWidget and binds its fields.
 * The first onFinishInflate inflates the layout and then fires the instance's own notifier. In
 * response, onViewChanged looks up the five child views by id, connects the playPause button's
 * click to playPause(), and calls init. The build factories run the same path for instances
 * created in code. setData, which writes to the bound views, is usable only after this path has
 * run.
 */
package com.brisatix.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brisatix.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class PlayerCommentWidget_ extends PlayerCommentWidget
    implements HasViews, OnViewChangedListener
{

    /**
     * Makes inflation and binding happen once; a later onFinishInflate goes straight to the
     * superclass.
     */
    private boolean alreadyInflated_ = false;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public PlayerCommentWidget_(Context context) {
        super(context);
        init_();
    }

    public PlayerCommentWidget_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    public PlayerCommentWidget_(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init_();
    }

    public static PlayerCommentWidget build(Context context) {
        PlayerCommentWidget_ instance_ = new PlayerCommentWidget_(context);
        instance_.onFinishInflate();
        return instance_;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            // Inflation has to come before the notification, or the id lookups in onViewChanged
            // would find no children.
            inflate(getContext(), R.layout.widget_player_comment, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        // This instance's notifier is swapped in only for the registration and the previous one is
        // restored, so the listener lands on this widget's notifier alone.
        OnViewChangedNotifier previousNotifier_ = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier_);
    }

    public static PlayerCommentWidget build(Context context, AttributeSet attrs) {
        PlayerCommentWidget_ instance_ = new PlayerCommentWidget_(context, attrs);
        instance_.onFinishInflate();
        return instance_;
    }

    public static PlayerCommentWidget build(Context context, AttributeSet attrs, int defStyle) {
        PlayerCommentWidget_ instance_ = new PlayerCommentWidget_(context, attrs, defStyle);
        instance_.onFinishInflate();
        return instance_;
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Each field is assigned from the inflated layout by id; an id missing from the layout
        // leaves that field null.
        timeLeft = ((TextView) hasViews.findViewById(R.id.timeLeft));
        playProgress = ((ProgressBar) hasViews.findViewById(R.id.playProgress));
        currentTime = ((TextView) hasViews.findViewById(R.id.currentTime));
        playPause = ((ImageButton) hasViews.findViewById(R.id.playPause));
        loaderComment = ((ProgressBar) hasViews.findViewById(R.id.loaderComment));
        {
            View view = hasViews.findViewById(R.id.playPause);
            // If the layout has no playPause view, no click handler is attached.
            if (view!= null) {
                view.setOnClickListener(new OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        // The click delegates to the @Click method, which toggles between pausing
                        // and starting playback.
                        PlayerCommentWidget_.this.playPause();
                    }

                }
                );
            }
        }
        // init runs last, after every child is bound, so the font override reaches the inflated
        // views.
        init();
    }

}
