// Stand-in for the Facebook SDK's ShareDialog (Facebook cannot be reached here): show starts a plain
// ACTION_SEND activity with the link's title (subject), description and link (text) and image
// address (stream), so the share can be seen.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.share.model.ShareContent;
import com.facebook.share.model.ShareLinkContent;

public class ShareDialog {

    private final Activity activity;

    public ShareDialog(Activity activity) {
        this.activity = activity;
    }

    public static boolean canShow(Class<? extends ShareContent> contentType) {
        return true;
    }

    /**
     * content must be a ShareLinkContent.
     */
    public void show(ShareContent content) {
        // Non-link content throws ClassCastException here; the SDK dialog also shares photos and
        // video.
        ShareLinkContent link = (ShareLinkContent) content;
        String text = link.getContentDescription() != null ? link.getContentDescription() + "\n" + link.getContentUrl() : String.valueOf(link.getContentUrl());
        activity.startActivity(new Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, link.getContentTitle())
                .putExtra(Intent.EXTRA_TEXT, text)
                .putExtra(Intent.EXTRA_STREAM, link.getImageUrl()));
    }
}
