/*
 * A three-button sheet for deleting a feed item. setData supplies the item and a listener;
 * fillView shows "delete permanently" only when the item's user id equals the signed-in member's
 * id, and "delete download" only when the file is in the ready state. Each button click is
 * forwarded to the listener. setData and the post-binding init may run in either order, and
 * whichever finds both the item and the bound buttons fills the view.
 */
package com.brisatix.widgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.brisatix.R;
import com.brisatix.objects.FeedObject;
import com.brisatix.utilities.SessionManager;
import com.brisatix.utilities.helpers.FileDownloaderHelper;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

@EViewGroup(R.layout.widget_delete_yapp)
public class DeleteYappWidget extends LinearLayout {

    @ViewById
    protected Button deleteDownload;
    @ViewById
    protected Button deletePermanently;
    @ViewById
    protected Button cancel;
    private FeedObject feedObject;
    private DeleteWidgetListener deleteWidgetListener;

    public DeleteYappWidget(Context context) {
        super(context);
    }

    public DeleteYappWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DeleteYappWidget(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public DeleteYappWidget(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @AfterViews
    protected void init() {
        if(feedObject!=null) {
            fillView();
        }
    }

    public void setData(FeedObject feedObject, DeleteWidgetListener deleteWidgetListener) {
        this.deleteWidgetListener = deleteWidgetListener;
        this.feedObject = feedObject;
        // deleteDownload stays null until the layout's views are bound; in that case init fills
        // the view later.
        if(deleteDownload != null) {
            fillView();
        }
    }

    /**
     * Needs a non-null feedObject and bound buttons, which is why both callers check before
     * calling it.
     */
    private void fillView() {
        if(feedObject.getUser().getId().equals(SessionManager.getInstance().getMember().getId())) {
            deletePermanently.setVisibility(View.VISIBLE);
        }
        else {
            deletePermanently.setVisibility(View.GONE);
        }
        if(FileDownloaderHelper.getInstance().getStateOfFile(feedObject.getUser().getId(), feedObject.getId())==FileDownloaderHelper.FileState.STATE_READY) {
            deleteDownload.setVisibility(View.VISIBLE);
        }
        else {
            deleteDownload.setVisibility(View.GONE);
        }
    }

    @Click
    protected void deletePermanently() {
        // A click arriving before a listener is set is ignored; the same holds for the two
        // handlers below.
        if(deleteWidgetListener!=null) {
            deleteWidgetListener.onDeletePermanently();
        }
    }

    @Click
    protected void deleteDownload() {
        if(deleteWidgetListener!=null) {
            deleteWidgetListener.onDeleteDownload();
        }
    }

    @Click
    protected void cancel() {
        if(deleteWidgetListener!=null) {
            deleteWidgetListener.onCancel();
        }
    }

    public interface DeleteWidgetListener {
        public void onDeletePermanently();
        public void onDeleteDownload();
        public void onCancel();
    }
}
