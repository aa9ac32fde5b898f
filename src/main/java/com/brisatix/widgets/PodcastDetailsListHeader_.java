/*
 * Subclass that inflates the header layout, binds the annotated view fields and wires the click
 * and check listeners to the base class handlers. Each constructor registers the instance with a
 * private notifier. onFinishInflate inflates once and fires that notifier, which calls
 * onViewChanged; that method binds the views, attaches the listeners and finally runs the base
 * init. Views inflated from XML reach onFinishInflate through the framework, while the build
 * factories call it themselves right after constructing.
 */
package com.brisatix.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.brisatix.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class PodcastDetailsListHeader_
        extends PodcastDetailsListHeader
        implements HasViews, OnViewChangedListener {

    /**
     * Guards onFinishInflate so the layout is added only once, even if it is called again after a
     * build factory has already called it.
     */
    private boolean alreadyInflated_ = false;
    /**
     * Per-instance notifier; only this view registers on it, so firing it reaches only this
     * onViewChanged.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public PodcastDetailsListHeader_(final Context context) {
        super(context);
        init_();
    }

    public PodcastDetailsListHeader_(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    public PodcastDetailsListHeader_(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init_();
    }

    private void init_() {
        // replaceNotifier swaps the static current notifier so that the registration lands on this
        // instance's notifier; the previous one is put back at once so other views being built are
        // unaffected.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    /**
     * For views created in code, where nothing else calls onFinishInflate, the factory calls it so
     * the returned view already has bound fields.
     */
    public static PodcastDetailsListHeader build(final Context context) {
        PodcastDetailsListHeader_ instance = new PodcastDetailsListHeader_(context);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            // Inflating into this attaches the layout's children to this LinearLayout, and the
            // notify call that follows needs them present to find the views by id.
            inflate(getContext(), R.layout.widget_podcast_details_list_header, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        // The base call runs on every invocation, after binding on the first one.
        super.onFinishInflate();
    }

    /**
     * Same as the one-argument factory, passing attrs on to the matching constructor.
     */
    public static PodcastDetailsListHeader build(final Context context, final AttributeSet attrs) {
        PodcastDetailsListHeader_ instance = new PodcastDetailsListHeader_(context, attrs);
        instance.onFinishInflate();
        return instance;
    }

    /**
     * Same again, also passing defStyle through.
     */
    public static PodcastDetailsListHeader build(final Context context, final AttributeSet attrs, final int defStyle) {
        PodcastDetailsListHeader_ instance = new PodcastDetailsListHeader_(context, attrs, defStyle);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onViewChanged(final HasViews hasViews) {
        // findViewById returns null when the layout lacks an id, so the listeners below are
        // attached only to the views that were found.
        podcastFilter = (RadioGroup) hasViews.findViewById(R.id.podcastFilter);
        downloadedBtn = (RadioButton) hasViews.findViewById(R.id.downloadedBtn);
        allBtn = (RadioButton) hasViews.findViewById(R.id.allBtn);
        subscribersBtn = (LinearLayout) hasViews.findViewById(R.id.subscribersBtn);
        subscribersCounter = (TextView) hasViews.findViewById(R.id.subscribersCounter);
        subscribeBtn = (Button) hasViews.findViewById(R.id.subscribeBtn);
        podcastCounter = (TextView) hasViews.findViewById(R.id.podcastCounter);
        unplayedBtn = (RadioButton) hasViews.findViewById(R.id.unplayedBtn);
        settings = (Button) hasViews.findViewById(R.id.settings);
        podcastName = (TextView) hasViews.findViewById(R.id.podcastName);
        podcastDescription = (TextView) hasViews.findViewById(R.id.podcastDescription);
        podcastAvatar = (ImageView) hasViews.findViewById(R.id.podcastAvatar);
        if (settings != null) {
            settings.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    settings();
                }
            });
        }
        if (subscribeBtn != null) {
            subscribeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    subscribeBtn();
                }
            });
        }
        if (subscribersBtn != null) {
            subscribersBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    subscribersBtn();
                }
            });
        }
        // All three radio buttons share one handler, which tells them apart by id.
        if (allBtn != null) {
            allBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    PodcastDetailsListHeader_.this.onCheckedChanged(buttonView, isChecked);
                }
            });
        }
        if (downloadedBtn != null) {
            downloadedBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    PodcastDetailsListHeader_.this.onCheckedChanged(buttonView, isChecked);
                }
            });
        }
        if (unplayedBtn != null) {
            unplayedBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    PodcastDetailsListHeader_.this.onCheckedChanged(buttonView, isChecked);
                }
            });
        }
        // init runs last, after every field and listener is in place, as @AfterViews requires.
        init();
    }
}
