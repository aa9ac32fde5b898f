/*
 * Concrete widget that puts R.layout.widget_photo_chooser inside itself, binds the four buttons
 * and wires each one's click to the parent handler of the same name, then runs init. The
 * constructors register the instance as a listener on its own notifier. onFinishInflate inflates
 * once and fires that notifier, which reaches onViewChanged. The build factories construct the
 * widget and call onFinishInflate directly, so a widget made in code is ready on return. A widget
 * made from XML is finished by the framework.
 */
package com.brisatix.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.brisatix.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class PhotoChooserWidget_
    extends PhotoChooserWidget
    implements HasViews, OnViewChangedListener
{

    /**
     * Stops a second onFinishInflate from inflating another copy of the layout into this widget.
     */
    private boolean alreadyInflated_ = false;

    /**
     * Each instance has its own notifier, so firing it binds only this widget's views.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public PhotoChooserWidget_(Context context) {
        super(context);
        init_();
    }

    public PhotoChooserWidget_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    public PhotoChooserWidget_(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init_();
    }

    /**
     * new alone leaves the widget empty; onFinishInflate inflates and binds it before it is
     * returned.
     */
    public static PhotoChooserWidget build(Context context) {
        PhotoChooserWidget_ instance = new PhotoChooserWidget_(context);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        // Inflates and notifies on the first call only; the superclass hook runs every time.
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.widget_photo_chooser, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    /**
     * registerOnViewChangedListener acts on the statically installed notifier, so this instance's
     * notifier is installed for that one call and the previous notifier is put back.
     */
    private void init_() {
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    /**
     * Same as the one-argument build, passing attrs to the constructor.
     */
    public static PhotoChooserWidget build(Context context, AttributeSet attrs) {
        PhotoChooserWidget_ instance = new PhotoChooserWidget_(context, attrs);
        instance.onFinishInflate();
        return instance;
    }

    /**
     * Same again, also passing defStyleAttr.
     */
    public static PhotoChooserWidget build(Context context, AttributeSet attrs, int defStyleAttr) {
        PhotoChooserWidget_ instance = new PhotoChooserWidget_(context, attrs, defStyleAttr);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Each id is looked up in the inflated content; an id missing from the layout leaves its
        // field null, and that button then gets no click listener.
        this.fromGallery = ((Button) hasViews.findViewById(R.id.fromGallery));
        this.cancel = ((Button) hasViews.findViewById(R.id.cancel));
        this.takePhoto = ((Button) hasViews.findViewById(R.id.takePhoto));
        this.fromInstagram = ((Button) hasViews.findViewById(R.id.fromInstagram));
        // Each listener calls through the outer instance, so clicks reach the handlers of
        // PhotoChooserWidget, which then check for a PhotoChooserListener.
        if (cancel != null) {
            cancel.setOnClickListener(new OnClickListener() {


                @Override
                public void onClick(View view) {
                    PhotoChooserWidget_.this.cancel();
                }

            });
        }
        // The gallery button is wired the same way, only if it was found.
        if (fromGallery != null) {
            fromGallery.setOnClickListener(new OnClickListener() {


                @Override
                public void onClick(View view) {
                    PhotoChooserWidget_.this.fromGallery();
                }

            });
        }
        // The take-photo button forwards to takePhoto().
        if (takePhoto != null) {
            takePhoto.setOnClickListener(new OnClickListener() {


                @Override
                public void onClick(View view) {
                    PhotoChooserWidget_.this.takePhoto();
                }

            });
        }
        // The Instagram button forwards to fromInstagram().
        if (fromInstagram != null) {
            fromInstagram.setOnClickListener(new OnClickListener() {


                @Override
                public void onClick(View view) {
                    PhotoChooserWidget_.this.fromInstagram();
                }

            });
        }
        // Runs after all buttons are bound so overrideFonts applies to them.
        init();
    }

}
