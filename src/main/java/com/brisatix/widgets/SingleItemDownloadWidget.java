/*
 * Shows one feed item's download control (an icon, a progress wheel, a size label and a percent
 * label) and turns taps into download, pause or delete actions. setData stores the item and
 * schedules initFileState, which looks up the file on a background thread and then calls
 * setFileState on the UI thread to draw the row for that state. While an item is bound and the row
 * is attached, the widget is registered with the FileDownloaderHelper singleton under the item id.
 * The onDownloading* callbacks redraw the row as a download starts, advances, pauses, stops or
 * ends. Delete choices arrive through the DeleteWidgetListener methods, and each one ends in
 * onCancel to close any open dialog.
 */
package com.brisatix.widgets;

import android.app.Dialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brisatix.R;
import com.brisatix.activities.MainActivity;
import com.brisatix.network.AbstractCallback;
import com.brisatix.network.ErrorResponse;
import com.brisatix.network.MyCallback;
import com.brisatix.network.BrisatixModel;
import com.brisatix.objects.FeedObject;
import com.brisatix.objects.FileObject;
import com.brisatix.utilities.SessionManager;
import com.brisatix.utilities.Utilities;
import com.brisatix.utilities.helpers.FileDownloaderHelper;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

import retrofit.RetrofitError;

/**
 * The SingleItemDownloadWidget_ subclass inflates the layout named here and fills the view fields
 * below, so instances must come from that subclass for those fields to be non-null.
 */
@EViewGroup(R.layout.widget_single_item_download)
public class SingleItemDownloadWidget extends RelativeLayout implements FileDownloaderHelper.DownloadingListener, DeleteYappWidget.DeleteWidgetListener {
    @ViewById
    protected ImageView icon;
    @ViewById
    protected ProgressWheel progressWheel;
    @ViewById
    protected TextView toDownload;
    @ViewById
    protected TextView toDownloadLeft;

    /**
     * The item bound by setData; its id keys the listener registration and filters every download
     * callback.
     */
    private FeedObject yappObject;
    /**
     * The last state looked up by initFileState; it is written on the background thread and read
     * by setFileState on the UI thread.
     */
    private FileObject file;

    //Default showType after download ends is Tick OK icon, other is delete
    private AfterDownloadShowType afterDownloadShow = AfterDownloadShowType.OK_TICK;

    /**
     * Assigned only by showDeletePopup; onCancel dismisses it when present.
     */
    private Dialog deleteDialog = null;

    /**
     * Set through the two-argument setData. When true on a row whose item belongs to the signed-in
     * member, a tap opens the delete dialog, and setFileState draws any non-downloading file as
     * ready.
     */
    private boolean showDelete = false;

    @AfterViews
    protected void init(){
    }

    /**
     * Chosen from the iconAfterDownload attribute. It decides whether a finished file shows a tick
     * or a delete icon, and whether tapping a finished file deletes it.
     */
    public enum AfterDownloadShowType{
        OK_TICK,
        DELETE_BTN
    }

    public SingleItemDownloadWidget(Context context) {
        super(context);
    }

    public SingleItemDownloadWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(attrs);
    }

    public SingleItemDownloadWidget(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(attrs);
    }

    /**
     * iconAfterDownload of 0, or the attribute left out (default 0), gives OK_TICK; any other
     * integer, such as 1, gives DELETE_BTN. The TypedArray is recycled in finally so it is
     * released even if reading throws. Only the attribute constructors call this, so the
     * context-only constructor keeps OK_TICK.
     */
    private void readAttributes(AttributeSet attrs) {
        final TypedArray attributes = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.SingleItemDownloadWidget, 0, 0);
        try {
           afterDownloadShow =  (attributes.getInteger(R.styleable.SingleItemDownloadWidget_iconAfterDownload, 0) == 0) ? AfterDownloadShowType.OK_TICK : AfterDownloadShowType.DELETE_BTN;
        } finally {
            attributes.recycle();
        }
    }

    /**
     * Registers for download events under the item id when an item is already bound, as for a row
     * that is reattached. With no item yet, nothing is registered here.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if(yappObject != null){
            FileDownloaderHelper.getInstance().addListener(yappObject.getId(), this);
        }
    }

    /**
     * Mirrors onAttachedToWindow so a detached row stops receiving events for its item.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if(yappObject != null){
            FileDownloaderHelper.getInstance().removeListener(yappObject.getId(), this);
        }
    }

    /**
     * Does nothing unless the activity reports write permission. The file state is fetched fresh
     * from the helper, not taken from the cached file field. The delete branch runs when the
     * owner's row has showDelete set, or when a ready file is configured for DELETE_BTN. The owner
     * gets the dialog, and anyone else just loses the local copy. States the branches do not
     * cover, such as a ready file under OK_TICK or a crashed file, take no action.
     */
    public void onIconClick(){
        if(((MainActivity) getContext()).checkWritePermissions()){

            FileObject fileObj = FileDownloaderHelper.getInstance().getFile(yappObject.getId(), yappObject.getUser().getId());

            if((showDelete && yappObject.getUser().getId().equals(SessionManager.getInstance().getMember().getId())) || (fileObj.state == FileDownloaderHelper.FileState.STATE_READY && afterDownloadShow == AfterDownloadShowType.DELETE_BTN) ){
                if(yappObject.getUser().getId().equals(SessionManager.getInstance().getMember().getId())){
                    showDeletePopup();
                }else{
                    onDeleteDownload();
                }
            }else if(fileObj.state == FileDownloaderHelper.FileState.STATE_NONE){
                // A DOWNLOAD-type file starts downloading with this widget as the listener; any
                // other type makes the helper check its downloading queue instead.
                if(fileObj.fileType == FileDownloaderHelper.FileType.DOWNLOAD){
                    FileDownloaderHelper.getInstance().startDownloading((MainActivity) getContext(), yappObject, this);
                }else{
                    FileDownloaderHelper.getInstance().checkDownloadingQueue((MainActivity) getContext());
                }
            }else if(fileObj.state == FileDownloaderHelper.FileState.STATE_DOWNLOADING){
                FileDownloaderHelper.getInstance().pauseDownloading(yappObject.getUser().getId(), yappObject.getId());
            }
        }
    }

    /**
     * This widget is passed in as the listener for the dialog's choices, which map to
     * onDeletePermanently, onDeleteDownload and onCancel.
     */
    private void showDeletePopup(){
        deleteDialog = Utilities.createDeleteDialog(getContext(), yappObject, this);
        deleteDialog.show();
    }

    /**
     * Resets showDelete first, so a recycled row never keeps the flag from its previous item. When
     * the row switches to a different item, the listener moves from the old id to the new one. On
     * the first call, with no previous item, nothing is registered here. The state lookup is then
     * scheduled for the new item.
     */
    public void setData(FeedObject yappObject){
        showDelete = false;
        if(this.yappObject != null && !this.yappObject.getId().equals(yappObject.getId())){

            FileDownloaderHelper.getInstance().removeListener(this.yappObject.getId(), this);
            FileDownloaderHelper.getInstance().addListener(yappObject.getId(), this);
        }
        this.yappObject = yappObject;

        initFileState(yappObject.getId(), yappObject.getUser().getId());
    }

    /**
     * The flag is assigned after setData has reset it to false. The state lookup waits 300 ms, so
     * setFileState reads the value set here.
     */
    public void setData(FeedObject yappObject, boolean showDelete){
        setData(yappObject);
        this.showDelete = showDelete;
    }

    /**
     * Runs off the UI thread after a 300 ms delay. Tasks that share the FILE_STATE_SEQ serial run
     * one at a time in submission order, so quick rebinds of a row resolve in order, and the id
     * check in setFileState drops lookups for items the row no longer shows.
     */
    @Background(delay=300, id="GET_FILE_STATE", serial = "FILE_STATE_SEQ")
    protected void initFileState(String episodeId, String authorId){
        file = FileDownloaderHelper.getInstance().getFile(episodeId, authorId);
        // Zeroes the wheel before the new state is drawn, so a recycled row does not keep the
        // previous item's arc.
        progressWheel.setProgress(0);
        setFileState(episodeId);
    }

    @UiThread
    protected void setFileState(String episodeId){

        // A lookup for an item this row no longer shows is dropped; the newer one draws the row.
        if(file != null && file.state != null && episodeId.equals(yappObject.getId())){
            // For the owner's row with showDelete, any state other than downloading is overwritten
            // to STATE_READY on the held FileObject, so the row draws as a finished file.
            if(showDelete && yappObject.getUser().getId().equals(SessionManager.getInstance().getMember().getId()) && (file.state != FileDownloaderHelper.FileState.STATE_DOWNLOADING)){
                file.state = FileDownloaderHelper.FileState.STATE_READY;
            }

            switch (file.state){
                // A crashed download is drawn like a paused one: pause icon, last percent, and
                // wheel on a 0–360 scale. For example, 40% gives 40 * 360 / 100 = 144. The size
                // label is blank when the size is null or 0.
                case STATE_CRASHED:

                    toDownloadLeft.setText(file.lastPercentProgress+"%");
                    progressWheel.setProgress(file.lastPercentProgress * 360 / 100);
                    icon.setImageResource(R.drawable.icon_download_pause);
                    toDownload.setVisibility(View.VISIBLE);
                    if(yappObject != null && yappObject.getFileSize() != null && yappObject.getFileSize() != 0.0f){
                        toDownload.setText(yappObject.getFileSize()+" MB");
                    }else{
                        toDownload.setText("");
                    }
                    toDownloadLeft.setVisibility(View.VISIBLE);
                    progressWheel.setVisibility(View.VISIBLE);

                    break;

                case STATE_NONE:

                    icon.setImageResource(R.drawable.icon_download);
                    toDownload.setVisibility(View.VISIBLE);

                    // For a podcast whose size has not been fetched, the size label is hidden;
                    // otherwise it shows the size followed by MB.
                    if(!yappObject.sizeFetched && yappObject.isPodcast())
                        toDownload.setVisibility(View.GONE);
                    else
                        toDownload.setText(yappObject.getFileSize()+" MB");

                    toDownloadLeft.setVisibility(View.GONE);
                    progressWheel.setVisibility(View.GONE);

                    break;

                // Shows the tick or the delete icon according to afterDownloadShow, and hides all
                // progress views.
                case STATE_READY:

                    if(afterDownloadShow == AfterDownloadShowType.OK_TICK){
                        icon.setImageResource(R.drawable.icon_file_ok);
                    }else{
                        icon.setImageResource(R.drawable.icon_delete);
                    }

                    toDownload.setVisibility(View.GONE);
                    toDownloadLeft.setVisibility(View.GONE);
                    progressWheel.setVisibility(View.GONE);

                    break;

                // Integer math truncates: 33% gives 33 * 360 / 100 = 118. At 0% the wheel keeps
                // the zero set in initFileState. The listener is added here too, so a row bound
                // while its item is already downloading gets progress events even when setData
                // registered nothing.
                case STATE_DOWNLOADING:

                    icon.setImageResource(R.drawable.icon_download_pause);
                    toDownload.setVisibility(View.VISIBLE);
                    if(!yappObject.sizeFetched && yappObject.isPodcast())
                        toDownload.setText("");
                    else
                        toDownload.setText(yappObject.getFileSize()+" MB");
                    toDownloadLeft.setVisibility(View.VISIBLE);

                    if(file.lastPercentProgress == 0){
                        toDownloadLeft.setText("0%");
                    }else{
                        toDownloadLeft.setText(file.lastPercentProgress+"%");
                        progressWheel.setProgress(file.lastPercentProgress * 360 / 100);
                    }

                    progressWheel.setVisibility(View.VISIBLE);

                    FileDownloaderHelper.getInstance().addListener(episodeId, this);

                    break;

                default:
                    break;
            }
        }

    }

    /**
     * Like every download callback below, this ignores events whose id differs from the bound
     * item.
     */
    @UiThread
    @Override
    public void onDownloadingStart(String episodeId) {
        if(yappObject != null && yappObject.getId().equals(episodeId)){
            progressWheel.setProgress(0);

            icon.setImageResource(R.drawable.icon_download_pause);
            toDownload.setVisibility(View.VISIBLE);
            if(yappObject != null && yappObject.getFileSize() != null && yappObject.getFileSize() != 0.0f){
                toDownload.setText(yappObject.getFileSize()+" MB");
            }else{
                toDownload.setText("");
            }
            toDownloadLeft.setVisibility(View.VISIBLE);
            toDownloadLeft.setText("0%");
            progressWheel.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Matches the STATE_READY drawing in setFileState.
     */
    @UiThread
    @Override
    public void onDownloadingEnd(String episodeId) {
        if(yappObject != null && yappObject.getId().equals(episodeId)){
            Log.d("TEST", "DOWNLOADING END "+episodeId);
            if(afterDownloadShow == AfterDownloadShowType.OK_TICK){
                icon.setImageResource(R.drawable.icon_file_ok);
            }else{
                icon.setImageResource(R.drawable.icon_delete);
            }

            toDownload.setVisibility(View.GONE);
            toDownloadLeft.setVisibility(View.GONE);
            progressWheel.setVisibility(View.GONE);
        }
    }

    /**
     * percentProgress is unboxed for the arc, so 50 becomes 180 of 360.
     */
    @UiThread
    @Override
    public void onDownloadingPaused(String episodeId, Integer percentProgress) {
        if(yappObject != null && yappObject.getId().equals(episodeId)){
            toDownloadLeft.setText(percentProgress+"%");
            progressWheel.setProgress(percentProgress * 360 / 100);
            icon.setImageResource(R.drawable.icon_download_pause);
            toDownload.setVisibility(View.VISIBLE);
            if(yappObject != null && yappObject.getFileSize() != null && yappObject.getFileSize() != 0.0f){
                toDownload.setText(yappObject.getFileSize()+" MB");
            }else{
                toDownload.setText("");
            }
            toDownloadLeft.setVisibility(View.VISIBLE);
            progressWheel.setVisibility(View.VISIBLE);
        }
    }

    /**
     * On the owner's row with showDelete, the row is left as drawn so it keeps its delete state;
     * otherwise it returns to the not-downloaded look.
     */
    @UiThread
    @Override
    public void onDownloadingStop(String episodeId) {
        if(yappObject != null && yappObject.getId().equals(episodeId)){
            if(showDelete && yappObject.getUser().getId().equals(SessionManager.getInstance().getMember().getId())){

            }else{
                icon.setImageResource(R.drawable.icon_download);
                toDownload.setVisibility(View.VISIBLE);
                if(yappObject != null && yappObject.getFileSize() != null && yappObject.getFileSize() != 0.0f){
                    toDownload.setText(yappObject.getFileSize()+" MB");
                }else{
                    toDownload.setText("");
                }

                toDownloadLeft.setVisibility(View.GONE);
                progressWheel.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Maps percent to the 0–360 wheel scale; for example, 75 becomes 270.
     */
    @UiThread
    @Override
    public void onDownloadingProgress(int progress, String episodeId){
        if(episodeId.equals(yappObject.getId())){
            toDownloadLeft.setText(progress+"%");
            progressWheel.setProgress(progress * 360 / 100);
        }
    }

    /**
     * Shows the activity's progress indicator and calls the server API to delete the item
     * permanently. Every outcome closes the indicator and dismisses the dialog. Success also
     * removes the local file and calls afterEpisodeDeletePerm on the activity.
     */
    @Override
    public void onDeletePermanently() {
        ((MainActivity) getContext()).showProgress();
        BrisatixModel.getInstance().brisatixApi.deletePermanently(yappObject.getId(), (AbstractCallback) new MyCallback<Object>((MainActivity) getContext()) {
            @Override
            public void onSuccess(Object episode, boolean fromCache) {

                FileDownloaderHelper.getInstance().deleteFile(yappObject.getUser().getId(), yappObject.getId());
                ((MainActivity) getContext()).closeProgress();
                ((MainActivity) getContext()).afterEpisodeDeletePerm();
                onCancel();
            }

            @Override
            public void onError(ErrorResponse errorResponse) {
                // MyCallback's own error handling runs before the indicator is closed.
                super.onError(errorResponse);
                ((MainActivity) getContext()).closeProgress();
                onCancel();
            }

            @Override
            public boolean onUnknownError(RetrofitError retrofitError) {
                ((MainActivity) getContext()).closeProgress();
                onCancel();
                return false;
            }
        });
    }

    /**
     * Removes only the local file; nothing is sent to the server.
     */
    @Override
    public void onDeleteDownload() {
        FileDownloaderHelper.getInstance().deleteFile(yappObject.getUser().getId(), yappObject.getId());
        onCancel();
    }

    /**
     * Also runs at the end of both delete paths, so the dialog closes whichever choice is made. It
     * does nothing when no dialog was shown.
     */
    @Override
    public void onCancel() {
        if(deleteDialog != null){
            deleteDialog.dismiss();
        }
    }
}
