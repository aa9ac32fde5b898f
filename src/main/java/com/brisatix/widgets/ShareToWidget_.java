/*
 * Turns ShareToWidget into a self-inflating view: it inflates widget_share_to into itself once,
 * looks up the child views into the parent's fields, and wires click handlers to the parent's
 * same-named methods. Each constructor registers the instance on its own view-change notifier.
 * onFinishInflate inflates the layout and then fires that notifier, which runs onViewChanged;
 * onViewChanged ends by calling the parent's init. The static build methods are for creating the
 * widget from code: they construct it and call onFinishInflate at once, so the children exist
 * before the caller gets the instance.
 */
package com.brisatix.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.twitter.sdk.android.core.identity.TwitterLoginButton;
import com.brisatix.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ShareToWidget_ extends ShareToWidget implements HasViews, OnViewChangedListener {

    /**
     * Makes inflation and view binding happen once, even if onFinishInflate is reached both from
     * XML inflation and from a build method.
     */
    private boolean alreadyInflated_ = false;

    /**
     * Owned by this instance: init_ registers the widget on it, and onFinishInflate fires it right
     * after inflating.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public ShareToWidget_(Context context) {
        super(context);
        init_();
    }

    public ShareToWidget_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    public ShareToWidget_(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init_();
    }

    /**
     * No layout inflater will call onFinishInflate on a view built in code, so it is called here
     * before the instance is returned.
     */
    public static ShareToWidget build(Context context) {
        ShareToWidget_ instance = new ShareToWidget_(context);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            // Passing this as root attaches the layout's children directly to this widget, so
            // findViewById on it finds them.
            inflate(getContext(), R.layout.widget_share_to, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        // replaceNotifier swaps the static current notifier, so registerOnViewChangedListener
        // targets this instance's notifier. The previous notifier is restored on the next line,
        // leaving the static slot as it was.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    /**
     * Same as the one-argument build, but it keeps the attributes and so keeps any style they
     * carry.
     */
    public static ShareToWidget build(Context context, AttributeSet attrs) {
        ShareToWidget_ instance = new ShareToWidget_(context, attrs);
        instance.onFinishInflate();
        return instance;
    }

    public static ShareToWidget build(Context context, AttributeSet attrs, int defStyleAttr) {
        ShareToWidget_ instance = new ShareToWidget_(context, attrs, defStyleAttr);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Each lookup fills a field declared in ShareToWidget. An id missing from the layout
        // leaves its field null, which the null checks below allow for.
        forwardBtn = ((PlayerForwardBackwardWidget) hasViews.findViewById(R.id.forwardBtn));
        addBtn = ((Button) hasViews.findViewById(R.id.addBtn));
        emailShare = ((RelativeLayout) hasViews.findViewById(R.id.emailShare));
        addTimestampContainer = ((LinearLayout) hasViews.findViewById(R.id.addTimestampContainer));
        facebookShare = ((RelativeLayout) hasViews.findViewById(R.id.facebookShare));
        twitterShare = ((RelativeLayout) hasViews.findViewById(R.id.twitterShare));
        twitter_login_button = ((TwitterLoginButton) hasViews.findViewById(R.id.twitter_login_button));
        cancelBtn = ((Button) hasViews.findViewById(R.id.cancelBtn));
        timestampAddedContainer = ((LinearLayout) hasViews.findViewById(R.id.timestampAddedContainer));
        totalShareTime = ((TextView) hasViews.findViewById(R.id.totalShareTime));
        timestamp = ((TextView) hasViews.findViewById(R.id.timestamp));
        bacwardBtn = ((PlayerForwardBackwardWidget) hasViews.findViewById(R.id.bacwardBtn));

        // A view that was not found gets no listener. Each listener only forwards to the parent
        // method of the same name.
        if (emailShare != null) {
            emailShare.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    emailShare();
                }
            });
        }
        if (cancelBtn != null) {
            cancelBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    cancelBtn();
                }
            });
        }
        if (facebookShare != null) {
            facebookShare.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    facebookShare();
                }
            });
        }
        if (addBtn != null) {
            addBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    addBtn();
                }
            });
        }
        if (twitterShare != null) {
            twitterShare.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    twitterShare();
                }
            });
        }
        if (forwardBtn != null) {
            forwardBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    forwardBtn();
                }
            });
        }
        if (bacwardBtn != null) {
            bacwardBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    bacwardBtn();
                }
            });
        }
        // The parent's init runs last, after every field is assigned and every listener is set, so
        // it can use all of them.
        init();
    }
}
