/*
 * Sends a recorded audio file, an optional scaled photo and the entry's title, duration and
 * description as one multipart request on a worker thread, then parses the reply data into a
 * FeedObject. Start, progress and end are all reported through
 * FileDownloaderHelper.notifyListeners, keyed by memberId and idOfFile. When the request throws or
 * yields no object, isCancelled is set in the background, and it decides whether onPostExecute
 * reports STATE_READY or STATE_DOWNLOADING.
 */
package com.brisatix.utilities.helpers;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;
import com.brisatix.network.SuccessResponse;
import com.brisatix.network.BrisatixModel;
import com.brisatix.objects.FeedObject;
import com.brisatix.objects.FileObject;
import com.brisatix.utilities.CountingTypedFile;

import java.io.File;

import retrofit.mime.MultipartTypedOutput;
import retrofit.mime.TypedFile;
import retrofit.mime.TypedString;

public class Uploader extends AsyncTask <FileObject, Integer, FeedObject> {

	/**
	 * The audio file's length in bytes, read before the request so the progress listener can
	 * divide by it.
	 */
	private long totalSize = 0;
	private boolean isCancelled = false;
	private String memberId;
	private String idOfFile;
	private Context context;

	public Uploader(Context context, String idOfFile, String memberId) {
		this.context = context;
		this.memberId = memberId;
		this.idOfFile = idOfFile;

		isCancelled = false;
	}

	public String getIdOfFile() {
		return this.idOfFile;
	}

	

	public String getMemberId() {
		return this.memberId;
	}
	
	private FileDownloaderHelper.ProgressListener listener;
	
	@Override
	protected FeedObject doInBackground(final FileObject... fileObjects) {

		// Only the first FileObject is used, and its audio file is resolved inside the main folder
		// path.
		final FileObject fo = fileObjects[0];
		final File file = new File(
				FileDownloaderHelper.getInstance()
						.getMainBrisatixFolderPath(),
				fo.audioFileName);

		totalSize = file.length();
		
		listener = new FileDownloaderHelper.ProgressListener() {
			  @Override
			  public void transferred(long num) {
				  // For example, 512 of 2048 bytes gives 0.25 * 100 = 25, and the float cast stops
				  // integer division from giving 0 until the end.
				  publishProgress((int) ((num / ((float)totalSize)) * 100));
			  }
			};
		
		MultipartTypedOutput body = new MultipartTypedOutput();
		body.addPart("audio",
				new CountingTypedFile("audio/wav", file, listener));
		// The photo part is added only for a non-empty path, which is parsed as a Uri and scaled
		// by ImageHelper first.
		if(fo.photoFileToUpload != null && !fo.photoFileToUpload.isEmpty()) {
			body.addPart("photo", fo.photoFileToUpload == null ? null : new TypedFile("image/jpg", ImageHelper.getScaledImageFile(context, Uri.parse(fo.photoFileToUpload))));
		}
		body.addPart("title", new TypedString(fo.feedObject.getTitle()));
		Log.d("TEST", "recorded duration send to server: " + fo.feedObject.getDuration());
		body.addPart("duration", new TypedString(fo.feedObject.getDuration()));
		body.addPart("description", new TypedString(fo.feedObject.description));
		FeedObject feedObject = null;
		// The call blocks this worker thread, and any exception, including a failed parse, leaves
		// feedObject null.
		try {
			SuccessResponse.SuccessRequestResponse response = BrisatixModel
					.getInstance().brisatixApi.uploadYapp(body);
			feedObject = new Gson().fromJson(response.data,
					FeedObject.class);
		} catch (Exception e) {
			isCancelled = true;
			e.printStackTrace();
		}
		if(feedObject == null) {
			isCancelled = true;
		}
		return feedObject;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// STATE_DOWNLOADING is sent before the background work starts.
		FileDownloaderHelper.getInstance().notifyListeners(memberId, idOfFile,
				FileDownloaderHelper.FileState.STATE_DOWNLOADING, null);
	}

	@Override
	protected void onPostExecute(FeedObject entity) {

		super.onPostExecute(entity);
		// finishUpload runs before listeners hear the end state, on success and on failure alike.
		FileDownloaderHelper.getInstance().finishUpload();
		Log.d("UPLOADER", (isCancelled ? "STATE_DOWNLOADING" : "STATE_READY") + " 2 " + idOfFile);
		FileDownloaderHelper.getInstance().notifyListeners(memberId, idOfFile,
				isCancelled ? FileDownloaderHelper.FileState.STATE_DOWNLOADING : FileDownloaderHelper.FileState.STATE_READY, null);
	}

	@Override
	protected void onProgressUpdate(final Integer... values) {

		super.onProgressUpdate(values);
		// Only progress is sent: the state is null and values[0] holds the percentage.
		FileDownloaderHelper.getInstance().notifyListeners(memberId, idOfFile, null, values[0]);
	}
}
