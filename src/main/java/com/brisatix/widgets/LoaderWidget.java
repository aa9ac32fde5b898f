/*
 * Layout-only container for widget_loader, with no behavior beyond the standard RelativeLayout
 * constructors.
 */
package com.brisatix.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.brisatix.R;

import org.androidannotations.annotations.EViewGroup;

@EViewGroup(R.layout.widget_loader)
public class LoaderWidget extends RelativeLayout {

    public LoaderWidget(final Context context) {
        super(context);
    }

    public LoaderWidget(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public LoaderWidget(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }
}
