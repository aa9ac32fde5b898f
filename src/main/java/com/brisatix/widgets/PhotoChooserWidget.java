/*
 * Bottom panel of four buttons for choosing a photo source. Each button's click is forwarded to
 * the matching PhotoChooserListener method. Clicks are ignored until setListener supplies a
 * listener. The PhotoChooserWidget_ subclass binds the buttons and wires the clicks.
 */
package com.brisatix.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.LinearLayout;

import com.brisatix.R;
import com.brisatix.utilities.Utilities;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

@EViewGroup(R.layout.widget_photo_chooser)
public class PhotoChooserWidget extends LinearLayout
{

    /**
     * One callback per button; the implementer decides what taking a photo, picking from the
     * gallery or Instagram, or cancelling does.
     */
    public interface PhotoChooserListener
    {
        void onTakePhoto();
        void onFromGallery();
        void onFromInstagram();
        void onCancel();
    }

    /**
     * Null until setListener is called; while null, every button click is dropped.
     */
    private PhotoChooserListener listener = null;

    @ViewById
    protected Button takePhoto;
    @ViewById
    protected Button fromGallery;
    @ViewById
    protected Button fromInstagram;
    @ViewById
    protected Button cancel;

    public PhotoChooserWidget(Context context) {
        super(context);
    }

    public PhotoChooserWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PhotoChooserWidget(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Replaces any earlier listener; passing null stops forwarding.
     */
    public void setListener(PhotoChooserListener listener) {
        this.listener = listener;
    }

    /**
     * Applied after the buttons are bound so the fonts reach them.
     */
    @AfterViews
    protected void init() {
        Utilities.overrideFonts(getContext(), this);
    }

    /**
     * Each click handler below checks for null the same way and makes exactly one listener call.
     */
    @Click
    protected void takePhoto() {
        if (listener != null) {
            listener.onTakePhoto();
        }
    }

    @Click
    protected void fromGallery() {
        if (listener != null) {
            listener.onFromGallery();
        }
    }

    @Click
    protected void fromInstagram() {
        if (listener != null) {
            listener.onFromInstagram();
        }
    }

    @Click
    protected void cancel() {
        if (listener != null) {
            listener.onCancel();
        }
    }

}
