/*
 * Concrete subclass of SingleItemDownloadWidget that inflates its layout, fills the view fields
 * and runs the threaded methods on the right threads. Construction registers the instance on its
 * own change notifier. onFinishInflate then inflates the layout once and fires that notifier,
 * which runs onViewChanged to bind the four views and call init. Every download callback and
 * setFileState are posted to the main looper, and initFileState is handed to BackgroundExecutor
 * with the delay and serial named on the base method.
 */
package com.brisatix.widgets;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.TextView;

import com.brisatix.R;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class SingleItemDownloadWidget_
    extends SingleItemDownloadWidget
    implements HasViews, OnViewChangedListener
{

    /**
     * onFinishInflate can run from build and, for a view declared in XML, from the framework. This
     * flag keeps the layout from being added twice.
     */
    private boolean alreadyInflated_ = false;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    /**
     * Tied to the main looper, so posted work runs on the UI thread whatever thread the helper
     * calls from.
     */
    private Handler handler_ = new Handler(Looper.getMainLooper());

    public SingleItemDownloadWidget_(Context context) {
        super(context);
        init_();
    }

    public SingleItemDownloadWidget_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    public SingleItemDownloadWidget_(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init_();
    }

    /**
     * An inflater never finishes a view made in code, so build calls onFinishInflate itself to add
     * the layout and bind the fields before returning.
     */
    public static SingleItemDownloadWidget build(Context context) {
        SingleItemDownloadWidget_ instance_ = new SingleItemDownloadWidget_(context);
        instance_.onFinishInflate();
        return instance_;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.widget_single_item_download, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        // The static notifier is swapped in only long enough to register this instance on its own
        // notifier, then restored, so whatever notifier was current before stays in place.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    public static SingleItemDownloadWidget build(Context context, AttributeSet attrs) {
        SingleItemDownloadWidget_ instance_ = new SingleItemDownloadWidget_(context, attrs);
        instance_.onFinishInflate();
        return instance_;
    }

    public static SingleItemDownloadWidget build(Context context, AttributeSet attrs, int defStyle) {
        SingleItemDownloadWidget_ instance_ = new SingleItemDownloadWidget_(context, attrs, defStyle);
        instance_.onFinishInflate();
        return instance_;
    }

    /**
     * Runs from notifyViewChanged after inflation. The fields are filled before init is called, so
     * init can use them.
     */
    @Override
    public void onViewChanged(HasViews hasViews) {
        icon = ((ImageView) hasViews.findViewById(R.id.icon));
        progressWheel = ((ProgressWheel) hasViews.findViewById(R.id.progressWheel));
        toDownload = ((TextView) hasViews.findViewById(R.id.toDownload));
        toDownloadLeft = ((TextView) hasViews.findViewById(R.id.toDownloadLeft));
        init();
    }

    /**
     * Always posts, even from the UI thread, so the base method runs on a later turn of the main
     * loop rather than inline; the other posted overrides behave the same way.
     */
    @Override
    public void onDownloadingPaused(final String episodeId, final Integer percentProgress) {
        handler_.post(new Runnable() {


            @Override
            public void run() {
                SingleItemDownloadWidget_.super.onDownloadingPaused(episodeId, percentProgress);
            }
        });
    }

    @Override
    public void onDownloadingProgress(final int progress, final String episodeId) {
        handler_.post(new Runnable() {


            @Override
            public void run() {
                SingleItemDownloadWidget_.super.onDownloadingProgress(progress, episodeId);
            }
        });
    }

    @Override
    public void onDownloadingEnd(final String episodeId) {
        handler_.post(new Runnable() {


            @Override
            public void run() {
                SingleItemDownloadWidget_.super.onDownloadingEnd(episodeId);
            }
        });
    }

    @Override
    public void onDownloadingStart(final String episodeId) {
        handler_.post(new Runnable() {


            @Override
            public void run() {
                SingleItemDownloadWidget_.super.onDownloadingStart(episodeId);
            }
        });
    }

    @Override
    public void setFileState(final String episodeId) {
        handler_.post(new Runnable() {


            @Override
            public void run() {
                SingleItemDownloadWidget_.super.setFileState(episodeId);
            }
        });
    }

    @Override
    public void onDownloadingStop(final String episodeId) {
        handler_.post(new Runnable() {


            @Override
            public void run() {
                SingleItemDownloadWidget_.super.onDownloadingStop(episodeId);
            }
        });
    }

    /**
     * Uses the same id, 300 ms delay and serial as the base annotation. Any throwable from the
     * lookup goes to the default uncaught-exception handler instead of ending the task silently.
     */
    @Override
    public void initFileState(final String episodeId, final String authorId) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("GET_FILE_STATE", 300, "FILE_STATE_SEQ") {


            @Override
            public void execute() {
                try {
                    SingleItemDownloadWidget_.super.initFileState(episodeId, authorId);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

}
