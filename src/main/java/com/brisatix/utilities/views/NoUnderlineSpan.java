package com.brisatix.utilities.views;

import android.text.TextPaint;
import android.text.style.UnderlineSpan;

/**
 * Removes the underline that a ClickableSpan under it draws; set it after that span so it is
 * applied last.
 */
public class NoUnderlineSpan extends UnderlineSpan {

    @Override
    public void updateDrawState(TextPaint ds) {
        // Changes only the underline flag; colours set by earlier spans stay.
        ds.setUnderlineText(false);
    }
}
