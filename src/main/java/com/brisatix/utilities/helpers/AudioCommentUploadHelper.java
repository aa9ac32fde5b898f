package com.brisatix.utilities.helpers;

import android.content.Context;

import com.brisatix.activities.MainActivity;
import com.brisatix.network.ErrorResponse;
import com.brisatix.network.MyCallback;
import com.brisatix.network.AbstractCallback;
import com.brisatix.network.BrisatixModel;
import com.brisatix.objects.CommentObject;
import com.brisatix.utilities.CountingTypedFile;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import retrofit.RetrofitError;
import retrofit.mime.MultipartTypedOutput;
import retrofit.mime.TypedString;

/**
 * Process-wide holder of per-comment upload listeners, keyed by file id. Use getInstance only
 * after init, otherwise it returns null.
 */
public class AudioCommentUploadHelper {
    /**
     * Instance of the class, used as singleton
     */
    private static AudioCommentUploadHelper instance = null;
    /**
     * Application context
     */
    private Context context;
    /**
     * Special listeners for upload progress(for each comment)
     */
    private Map<String,AudioCommentUploadCallback> listeners;

    /**
     * Init the instance of the class
     * @param context
     */
    public static void init(Context context) {
        // Each call replaces the instance, and any listeners registered on the old one are lost.
        instance = new AudioCommentUploadHelper(context);
    }

    /**
     * Return instance of the class
     *
     * @return
     */
    public static AudioCommentUploadHelper getInstance() {
        return instance;
    }

    /**
     * Private constructor for class instantiating
     * @param context
     */
    private AudioCommentUploadHelper(Context context) {
        this.context = context;
        // At most one listener per file id, so a later addListener for the same id replaces the
        // earlier one.
        listeners = new HashMap<String, AudioCommentUploadCallback>();
    }

    /**
     * Upload new audio comment to server
     * @param mainActivity
     * @param fileId
     * @param fileToUpload
     * @param episodeId
     * @param duration
     */
    public void uploadNewComment(MainActivity mainActivity, final String fileId, File fileToUpload, String episodeId, int duration) {
        MultipartTypedOutput multipartTypedOutput = new MultipartTypedOutput();
        final long totalSize = fileToUpload.length();
        multipartTypedOutput.addPart("audio", new CountingTypedFile("audio/wav", fileToUpload, new FileDownloaderHelper.ProgressListener() {
            @Override
            public void transferred(long num) {
                // Percent of the file sent, e.g. 512 of 2048 bytes gives 25. An empty file makes
                // totalSize 0, so the float division yields NaN or infinity before the int cast.
                int currentProgress = (int)(((float)num / (float)totalSize) * 100);
                // A null comment with no error is what notify treats as a progress update.
                AudioCommentUploadHelper.this.notify(fileId, currentProgress, null, false);
            }
        }));
        multipartTypedOutput.addPart("duration", new TypedString(duration + ""));

        BrisatixModel.getInstance().brisatixApi.postAudioComment(episodeId, multipartTypedOutput, (AbstractCallback) new MyCallback<CommentObject>(mainActivity) {
            @Override
            public void onSuccess(CommentObject commentObject, boolean fromCache) {
                // A non-null comment routes to onUploadFinish. The progress value is ignored in
                // that case.
                AudioCommentUploadHelper.this.notify(fileId, 0, commentObject, false);
            }

            @Override
            public void onError(ErrorResponse error) {
                // The listener is told before the default error handling runs.
                AudioCommentUploadHelper.this.notify(fileId, 0, null, true);
                super.onError(error);
            }

            @Override
            public boolean onUnknownError(RetrofitError error) {
                AudioCommentUploadHelper.this.notify(fileId, 0, null, true);
                // Returning false leaves the unknown error to the callback's caller, after the
                // listener has already been told it failed.
                return false;
            }
        });
    }

    /**
     * Add listener for upload progress of some comment
     * @param fileId
     * @param callback
     */
    public void addListener(String fileId, AudioCommentUploadCallback callback) {
        listeners.put(fileId, callback);
    }

    /** Remove listener for upload progress
     * @param fileId
     */
    public void removeListener(String fileId) {
        listeners.remove(fileId);
    }

    /**
     * Notify listeners about progress updates/finish/error
     * @param fileId
     * @param progress
     * @param comment
     * @param error
     */
    public void notify(String fileId, int progress, CommentObject comment, boolean error) {
        // Error wins over a comment, and a comment wins over progress. Ids without a listener are
        // silently dropped.
        if (error) {
            if (listeners.get(fileId) != null)
                listeners.get(fileId).onUploadError();
        } else if (comment != null) {
            if (listeners.get(fileId) != null)
                listeners.get(fileId).onUploadFinish(comment);
        } else {
            if (listeners.get(fileId) != null)
                listeners.get(fileId).onProgress(progress);
        }
    }

    /**
     * Interface for callbacks for upload listeners
     */
    public interface AudioCommentUploadCallback {
        void onProgress(int progress);
        void onUploadFinish(CommentObject comment);
        void onUploadError();
    }
}
