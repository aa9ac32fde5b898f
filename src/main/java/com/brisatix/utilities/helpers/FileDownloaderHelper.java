/*
 * Keeps a registry of audio transfers, grouped by member id, and saves it as JSON in shared
 * preferences under "files_helper". initInstance must run first, since getInstance returns null
 * until then. The start methods mark a file STATE_DOWNLOADING, store it through putNewFile and
 * launch a Downloader or Uploader when the network allows. onDownloadingFileStateChanged clears
 * the current downloader and calls checkDownloadingQueue to start the next pending transfer.
 * Listeners keyed by file id hear about state changes through notifyListeners, which also writes
 * the new state into the stored FileObject.
 */
package com.brisatix.utilities.helpers;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.brisatix.activities.MainActivity;
import com.brisatix.objects.FeedObject;
import com.brisatix.objects.FileObject;
import com.brisatix.objects.MemberObject;
import com.brisatix.utilities.NetworkChangeReceiver;
import com.brisatix.utilities.SessionManager;
import com.brisatix.utilities.Utilities;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class FileDownloaderHelper {
	
	public enum FileType {
		DOWNLOAD,
		UPLOAD
	}
	
	/**
	 * STATE_DOWNLOADING marks both uploads and downloads that are running or waiting;
	 * checkDownloadingQueue treats every such entry as pending.
	 */
	public enum FileState {
		STATE_NONE,
		STATE_DOWNLOADING,
		STATE_READY,
		STATE_CRASHED
	}
	
	private static FileDownloaderHelper instance = null;
	/**
	 * Member id to that member's transfer entries, newest inserted at index 0; this whole map is
	 * what saveFilesToSP writes as JSON.
	 */
	private static HashMap<String, List<FileObject>> files;
	/**
	 * File id to the listeners for that file; it starts empty on each initInstance and is not
	 * saved.
	 */
	private static HashMap<String, ArrayList<DownloadingListener>> listeners;
	/**
	 * download() starts a new task only while this is null or cancelled, so other files stay
	 * queued until it is cleared.
	 */
	private Downloader currentDownloader = null;
	private Uploader currentUploader = null;
	private UploadDownloadsCounterListener counter;
	private List<FinishUploadListener> uploadListeners;
	private Context context;
	private Activity activity;
	/**
	 * Progress last passed to listeners; notifyListeners skips sending it again while the file is
	 * downloading.
	 */
	private Integer lastProgress = 0;
	
	public interface DownloadingListener {
		void onDownloadingStart(String id);
		void onDownloadingProgress(int progress, String id);
		void onDownloadingStop(String id);
		void onDownloadingEnd(String id);
		void onDownloadingPaused(String id, Integer progress);
	}
	
	public interface UploadDownloadsCounterListener {
		void onUploadsAndDownloadsCounterChanged(int counter);
	}
	
	public interface FinishUploadListener {
		void onUploadFinished();
	}
	
	public interface ProgressListener {
		void transferred(long num);
	}
	
	/**
	 * The file map is loaded only when the singleton is first created. The context and the
	 * finish-upload listener list are replaced on every call, so listeners added before a second
	 * call are dropped.
	 */
	public static void initInstance(Context context) {
		if (instance == null) {
			instance = new FileDownloaderHelper();

			FileDownloaderHelper.files = new HashMap<String, List<FileObject>>();
			String savedFiles = SPHelper.getData(context, "files_helper");
			if (savedFiles != null && !savedFiles.isEmpty())
				FileDownloaderHelper.files = new Gson().fromJson(savedFiles, 
						new TypeToken<HashMap<String, List<FileObject>>>(){}.getType());
			
			
			listeners = new HashMap<String, ArrayList<DownloadingListener>>();
		}
		instance.context = context;
		instance.uploadListeners = new ArrayList<FileDownloaderHelper.FinishUploadListener>();

        instance.checkBrisatixFolder();

		instance.readFilesFromSD();
	}
	
	/**
	 * Collects every STATE_DOWNLOADING entry across all members, sorts them with FileObject's own
	 * ordering and starts at most one. A null activity keeps the previously stored one.
	 */
	public void checkDownloadingQueue(Activity act) {
		if (act != null)
			activity = act;
		
		ArrayList<FileObject> queue = new ArrayList<FileObject>();
		Iterator<String> iter = files.keySet().iterator();
		while (iter.hasNext()) {
			String id = iter.next();
			List<FileObject> filesByMember = files.get(id);
			for (FileObject fileObject : filesByMember) {
				if (fileObject.state == FileState.STATE_DOWNLOADING) {
					queue.add(fileObject);
				}
			}
		}
		Collections.sort(queue);
		// only the first queued transfer is started
		for (FileObject f : queue) {
			if (f.fileType == FileType.DOWNLOAD) {
				download(f, f.feedObject.getId());
				break;
			}
			if (f.fileType == FileType.UPLOAD) {
				upload(context, f, f.feedObject.getId());
				break;
			}
		}
	}
	
	/**
	 * Sends the current count straight away, so a new listener does not wait for the next change.
	 */
	public void setCounterListener(UploadDownloadsCounterListener listener) {
		this.counter = listener;
		notifyCounterChanged();
	}

	public void setFinishUploadListener(FinishUploadListener listener) {
		this.uploadListeners.add(listener);
	}
	
	public void removeFinishUploadListener(FinishUploadListener listener) {
		while (this.uploadListeners.remove(listener));
	}

    private void checkBrisatixFolder() {
        File file = new File(Environment.getExternalStorageDirectory() + "/Brisatix");

        if (!file.exists()) {
            file.mkdirs();
        }
    }

    public String getMainBrisatixFolderPath() {
        checkBrisatixFolder();

        return Environment.getExternalStorageDirectory() + "/Brisatix";
    }

	public static FileDownloaderHelper getInstance() {
		return instance;
	}
	
	/**
	 * When nothing matches, this returns a new detached FileObject instead of null. Callers can
	 * read its state safely, but writes to it are not stored in the map.
	 */
	public FileObject getFile(String episodeId, String podcasterId) {
		List<FileObject> objs = files.get(podcasterId);
		if (objs != null) {
			for (FileObject file : objs) {
				if (file.feedObject != null) {
					if (file.feedObject.getId().equals(episodeId)) {
						return file;
					}
				}
			}
		}
		return new FileObject();
	}

	public String getFilePathById(String id) {
		return getMainBrisatixFolderPath() + "/" + id + ".wav";
	}
	
	/**
	 * Reuses the stored entry for this episode when there is one. Otherwise it builds a new entry
	 * whose order is files.size(), the number of member keys, not the number of files: with two
	 * members stored, order is 2. Unlike addListener, this adds the listener even when it is
	 * already registered.
	 */
	public void startDownloading(MainActivity act, FeedObject feedObject, DownloadingListener listener) {
		FileObject file = null;
		List<FileObject> objs = files.get(feedObject.getUser().getId());
		if (objs != null) {
			for (FileObject f : objs) {
				if (f.feedObject.getId().equals(feedObject.getId())) {
					file = f;
					break;
				}
			}
		}
		if (file == null) {
			file = new FileObject();
			file.url = feedObject.getAudioFileUrl();
			file.feedObject = feedObject;
			file.order = files.size();
			file.fileSize = feedObject.getFileSize() + "";
			file.timestampOfStart = new Date().getTime();
			file.idOfFile = feedObject.getId();
			file.authorId = feedObject.getUser().getId();
		}
		file.state = FileState.STATE_DOWNLOADING;
		putNewFile(feedObject.getUser().getId(), file);
		

		if (listeners.get(feedObject.getId()) != null) {
			listeners.get(feedObject.getId()).add(listener);
		}
		else {
			ArrayList<DownloadingListener> d = new ArrayList<DownloadingListener>();
			d.add(listener);
			listeners.put(feedObject.getId(), d);
		}
		
		instance.activity = act;
		// Without an audio URL the entry is still saved as STATE_DOWNLOADING, so a later
		// checkDownloadingQueue can pick it up.
		if (feedObject.getAudioFileUrl() != null && !feedObject.getAudioFileUrl().isEmpty())
			download(file, feedObject.getId());
		notifyCounterChanged();
		saveFilesToSP();
	}
	
	/**
	 * Replaces every entry with the same feed id in place; an entry with no match is inserted at
	 * index 0, so newer files come first.
	 */
	private void putNewFile(String podcasterId, FileObject fileToPut) {
		List<FileObject> f = files.get(podcasterId);
		if (f == null) {
			f = new ArrayList<FileObject>();
			f.add(0, fileToPut);
			files.put(podcasterId, f);
		}
		else {
			boolean found = false;
			for (int i=0; i<f.size(); i++) {
				if (f.get(i).feedObject.getId().equals(fileToPut.feedObject.getId())) {
					found = true;
					f.set(i, fileToPut);
				}
			}
			if (!found)
				f.add(0, fileToPut);
			files.put(podcasterId, f);
		}
	}
	
	
	
	private void download(FileObject fileObject, String id) {
		// The first call has no progress and only sets the state. The second sends the saved
		// percentage so the UI resumes from it. Both fire onDownloadingStart.
		notifyListeners(fileObject.authorId, id, FileState.STATE_DOWNLOADING, null);
		notifyListeners(fileObject.authorId, id, FileState.STATE_DOWNLOADING, fileObject.lastPercentProgress);
		if (checkCanDownload()) {
			if (currentDownloader == null || currentDownloader.isCancelled()) {
				currentDownloader = (Downloader)new Downloader(id, fileObject.authorId).execute(fileObject);
			}
		}
	}
	
	/**
	 * With the wifi-only setting, only TYPE_WIFI passes. Without it, any connection other than
	 * TYPE_NOT_CONNECTED passes. Uploads use the same check.
	 */
	private boolean checkCanDownload() {
		boolean result = true;
		if (SessionManager.getInstance().getMember().settings.downloadOverWifiOnly) {
			if (NetworkChangeReceiver.getConnectivityStatus(context) != NetworkChangeReceiver.TYPE_WIFI)
				result = false;
		}
		else if (NetworkChangeReceiver.getConnectivityStatus(context) == NetworkChangeReceiver.TYPE_NOT_CONNECTED) {
			result = false;
		}
		return result;
	}
	
	/**
	 * Looks up an earlier upload by the SHA1 of the audio file's path, matched against the feed id.
	 * A new upload gets order 99 and a size of length × 1e-7, so a 25,000,000-byte file gives 2.5.
	 */
	public void startUploading(MainActivity act, String audioFileName, Uri photoFilePath, String title, int duration, String description) {
		FileObject fileToUpload = null;
		List<FileObject> objs = files.get(SessionManager.getInstance().getMember().getId());
		if (objs != null) {
			for (FileObject file : objs) {
				if (file.feedObject.getId().equals(Utilities.SHA1(getMainBrisatixFolderPath() + "/" + audioFileName))) {
					fileToUpload = file;
					break;
				}
			}
		}
		if (fileToUpload == null) {
			File fileOnSDCard = new File(getMainBrisatixFolderPath() + "/" + audioFileName);
			FeedObject f = new FeedObject();
			fileToUpload = new FileObject();
			fileToUpload.fileType = FileType.UPLOAD;
			fileToUpload.audioFileName = audioFileName;
			fileToUpload.photoFileToUpload = photoFilePath != null ? photoFilePath.toString() : "";
			fileToUpload.timestampOfStart = new Date().getTime();
			fileToUpload.order = 99;
			fileToUpload.authorId = SessionManager.getInstance().getMember().getId();
			
			f.publishedAt = Utilities.sdf.format(new Date());
			f.fileSize = Float.parseFloat(Utilities.formatNumber(fileOnSDCard.length() * 0.0000001f, 2).replace(",", "."));
			f.image = photoFilePath != null ? photoFilePath.toString() : "";
			f.sizeFetched = true;
			f.user = SessionManager.getInstance().getMember();
			f.title = title;
			f.duration = duration+"";
			f.description = description;
			f.mp3Url = getMainBrisatixFolderPath() + "/" + audioFileName;
			
			fileToUpload.feedObject = f;
		}
		

		// An entry found again by the SHA1 lookup keeps its earlier fields and is only set back to
		// STATE_DOWNLOADING.
		fileToUpload.state = FileState.STATE_DOWNLOADING;
		putNewFile(fileToUpload.feedObject.getUser().getId(), fileToUpload);
	
		instance.activity = act;
		if (fileToUpload.feedObject.getId() != null)
			upload(context, fileToUpload, fileToUpload.feedObject.getId());
		notifyCounterChanged();
		saveFilesToSP();
	}
	
	/**
	 * Starts no second Uploader for a file whose upload is still running.
	 */
	private void upload(Context context, FileObject file, String id) {
		if (checkCanDownload()) {
			// A different file id or a FINISHED task also lets a new Uploader replace the current
			// one.
			if (currentUploader == null || currentUploader.isCancelled() || !currentUploader.getIdOfFile().equals(id)
					|| currentUploader.getStatus() == AsyncTask.Status.FINISHED) {
				currentUploader = (Uploader)new Uploader(context, id, file.authorId).execute(file);
			}
		}
	}
	
	/**
	 * Adds the listener only if it is not already in the list for this id, unlike
	 * startDownloading.
	 */
	public void addListener(String id, DownloadingListener listener) {
		if (listeners.get(id) != null) {
			if (!listeners.get(id).contains(listener))
				listeners.get(id).add(listener);
		}
		else {
			ArrayList<DownloadingListener> d = new ArrayList<DownloadingListener>();
			d.add(listener);
			listeners.put(id, d);
		}
	}
	
	public void removeListener(String id, DownloadingListener listener) {
		if (listeners.get(id) != null) {
			while (listeners.get(id).remove(listener));
		}
	}
	
	public void pauseDownloading(String memberId, String fileId) {	
		FileObject f = getFile(fileId, memberId);
		// For an id with no entry, getFile returns a new FileObject, so which branch runs depends
		// on that object's default fileType.
		if (f.fileType == FileType.DOWNLOAD) {
			if (currentDownloader != null && currentDownloader.getIdOfFile().equals(fileId)) {
				// Not interrupted: the copy loop stops on isCancelled() and keeps the partial file.
				currentDownloader.cancel(false);
				currentDownloader = null;
			}
		}
		else {
			if (currentUploader != null && currentUploader.getIdOfFile().equals(fileId)) {
				// The uploader is cancelled with interruption and left in the field; upload()
				// treats a cancelled task as free to replace.
				currentUploader.cancel(true);
			}
		}
	
		notifyListeners(memberId, fileId, FileState.STATE_NONE, null);
	}

	
	/**
	 * Counts files that are unviewed and either in progress or ready; this value feeds the uploads
	 * and downloads counter listener.
	 */
	private int countFiles() {
		int counter = 0;
		Iterator<String> keys = files.keySet().iterator();
		while(keys.hasNext()) {
			String key = keys.next();
			if (files.get(key) != null) {
				for (FileObject f : files.get(key)) {				
					if (!f.wasViewed && (f.state == FileState.STATE_DOWNLOADING || f.state == FileState.STATE_READY))
						counter++;
				}
			}
		}
		return counter;
	}
	
	public void onDownloadingFileStateChanged(String memberId, String idOfFile, FileState fileState) {		
		// Cleared before the queue check so that download() may start the next file.
		currentDownloader = null;
		
		notifyListeners(memberId, idOfFile, fileState, null);
		checkDownloadingQueue(null);
	}
	
		
	public void notifyListeners(String memberId, String id, FileState state, Integer progress) {	
		// Copies only the map; the listener lists inside it are still shared with the live map.
		HashMap<String, ArrayList<DownloadingListener>> cpyListeners = new HashMap<String, ArrayList<DownloadingListener>>(listeners);
		FileObject f = getFile(id, memberId);
		
		// With no listeners for this id, the state is still stored and saved.
		if (listeners.get(id) == null) {
			f.state = state;
			saveFilesToSP();
		}
		else {
			try {
				synchronized (cpyListeners) {
					// Each listener pass writes the state and saves again, so n listeners mean n
					// saves. Any exception from a listener stops the remaining ones and is
					// discarded.
					for (DownloadingListener listener : cpyListeners.get(id)) {
						if (state == FileState.STATE_READY) {
							f.state = state;
							
							if (listener != null) {
								listener.onDownloadingEnd(id);
							}
							notifyCounterChanged();
							saveFilesToSP();
						}
						if (state == FileState.STATE_DOWNLOADING) {
							f.state = state;
							
							if (listener != null) {
								listener.onDownloadingStart(id);
							}
							saveFilesToSP();
						}
						if (state == FileState.STATE_CRASHED) {
							f.state = state;
							
							if (listener != null) {
								listener.onDownloadingPaused(id, f.lastPercentProgress);
							}
							saveFilesToSP();
						}
						if (state == FileState.STATE_NONE) {
							f.state = state;
							
							if (listener != null) {
								listener.onDownloadingStop(id);
							}
							saveFilesToSP();
						}
						// The state branches run first, so a DOWNLOADING call that carries
						// progress also fires onDownloadingStart before onDownloadingProgress.
						if (progress != null) {
							if (f.state == FileState.STATE_DOWNLOADING && activity != null && lastProgress != progress) {
								f.lastPercentProgress = progress;
								listener.onDownloadingProgress(progress, id);
							}
						}
					}
					// lastProgress is updated only after the loop, so every listener in this call
					// receives the same value.
					if (progress != null) {
						if (f.state == FileState.STATE_DOWNLOADING && activity != null) {
							lastProgress = progress;
						}
					}
				}
			}
			catch (Exception e) {}
		}
		
	}
	
	private void notifyCounterChanged() {
		if (counter != null) {
			counter.onUploadsAndDownloadsCounterChanged(countFiles());
		}
	}
	
	private void saveFilesToSP() {
		SPHelper.saveData(context, "files_helper", new Gson().toJson(files));
	}
	
	public FileState getStateOfFile(String memberId, String id) {
		FileObject f = getFile(id, memberId);
		return f.state;
	}
	
	private void readFilesFromSD() {

	}
	
	/**
	 * Returns unviewed uploads first, then unviewed downloads, each group sorted with FileObject's
	 * own ordering. Entries of any other type are left out.
	 */
	public ArrayList<FileObject> getFiles() {
		ArrayList<FileObject> uploads = new ArrayList<FileObject>();
		ArrayList<FileObject> downloads = new ArrayList<FileObject>();
		
		Iterator<String> iter = files.keySet().iterator();
		while (iter.hasNext()) {
			String key = iter.next();
			for (FileObject f : files.get(key)) {
				if (!f.wasViewed) {
					if (f.fileType == FileType.UPLOAD)
						uploads.add(f);
					else if (f.fileType == FileType.DOWNLOAD) 
						downloads.add(f);
				}
			}
		}
		Collections.sort(downloads);
		Collections.sort(uploads);
		uploads.addAll(downloads);

		return uploads;
	}
	
	/**
	 * Takes the member from the first entry under each key that is not followed and is a podcast.
	 * It zeroes that member object's episode counters, and that object is the one held in the
	 * stored entry.
	 */
	public List<MemberObject> getNotFollowedPodcasts(List<String> followedPodcastsIds) {
		List<MemberObject> podcasts = new ArrayList<MemberObject>();
		Iterator<String> iter = files.keySet().iterator();
		while(iter.hasNext()) {
			String key = iter.next();
			if (!followedPodcastsIds.contains(key)) {
				if (files.get(key) != null && files.get(key).size() >= 1 && files.get(key).get(0).feedObject.isPodcast()) {
					MemberObject temp = files.get(key).get(0).feedObject.getUser();
					temp.downloadedNotListenedEpisodes = 0;
					temp.downloadedEpisodes = 0;
					podcasts.add(temp);
				}
			}
		}
		return podcasts;
	}
	
	/**
	 * Only files that are finished become viewed; files still in progress keep counting toward the
	 * badge.
	 */
	public void setFilesAsViewed(ArrayList<FileObject> items) {
		for (FileObject f : items) {
			FileObject temp = getFile(f.feedObject.getId(), f.feedObject.getUser().getId());
			if (temp.state == FileState.STATE_READY)
				temp.wasViewed = true;
		}
		saveFilesToSP();
		notifyCounterChanged();
	}

	public void deleteFile(String memberId, String idOfFile) {
		// Progress 0 with STATE_NONE sends onDownloadingStop and resets the stored state before
		// the entry is removed.
		notifyListeners(memberId, idOfFile, FileState.STATE_NONE, 0);
		
		File f = new File(getMainBrisatixFolderPath() + "/" + idOfFile + ".wav");
		f.delete();
		

		
		Iterator<String> keys = files.keySet().iterator();
		while (keys.hasNext()) {
			String key = keys.next();
			for (FileObject file : files.get(key)) {
				// With a null id, the first entry found under any member is removed.
				if (idOfFile == null || file.feedObject.getId().equals(idOfFile)) {
					files.get(key).remove(file);
					notifyCounterChanged();
					// Returning right after the remove keeps the for-each loop from going on over
					// the list it just changed.
					return ;
				}
			}
		}
	}
	
	
	public void deleteFiles(String memberId) {
		int filedDeleted = 0;

		if (files.get(memberId) != null) {
			// Entries are removed from the copy while the loop indexes the original, so the
			// indexes stay valid during the loop. Entries with a null idOfFile stay in the copy,
			// and the copy then replaces the list.
			List<FileObject> cFiles = new ArrayList<FileObject>(files.get(memberId));
			int i = files.get(memberId).size();
			for (i = 0; i < files.get(memberId).size(); i++) {
				if (files.get(memberId).get(i) != null && files.get(memberId).get(i).idOfFile != null) {
					File f = new File(getMainBrisatixFolderPath() + "/" + files.get(memberId).get(i).idOfFile + ".wav");
					f.delete();

					cFiles.remove(files.get(memberId).get(i));
					filedDeleted++;

					// The original list still holds the entry here, so getFile inside
					// notifyListeners finds the stored object.
					notifyListeners(memberId, files.get(memberId).get(i).idOfFile, FileState.STATE_NONE, 0);
				}
			}
			files.put(memberId, cFiles);
		}

		
		saveFilesToSP();
	}
	
	
	/**
	 * Deletes the audio of finished episodes that PlayedEpisodesHelper reports as played. Their
	 * entries stay in the list, reset to STATE_NONE with zero progress, so they can be downloaded
	 * again.
	 */
	public void deleteListenedFiles(String podcasterId) {
		int counter = 0;
		List<FileObject> filesOnDevice = files.get(podcasterId);
		if (filesOnDevice != null) {
			for (FileObject f : filesOnDevice) {
				if (f.state == FileState.STATE_READY && PlayedEpisodesHelper.getInstance().isPlayed(f.feedObject.getId())) {
					counter++;
					File fileHandler = new File(getMainBrisatixFolderPath() + "/" + f.idOfFile + ".wav");
					fileHandler.delete();
					f.lastPercentProgress = 0;
					f.state = FileState.STATE_NONE;
					f.wasViewed = false;
					notifyListeners(podcasterId, f.idOfFile, FileState.STATE_NONE, 0);
				}
			}
		}
		
		if (filesOnDevice != null)
			files.put(podcasterId, filesOnDevice);	

		saveFilesToSP();
	}
	
	/**
	 * Only the first howManyKeep feeds are protected. With howManyKeep 3 and ten feeds, a finished
	 * file for the fourth feed is deleted. With only two feeds, the loop stops at index 2. Entries
	 * stay in the list, reset to STATE_NONE.
	 */
	public void keepNewest(String memberId, int howManyKeep, List<FeedObject> latestTenEpisodes) {
		int counter = 0;
		List<FileObject> filesOnDevice = files.get(memberId);
		if (filesOnDevice != null && latestTenEpisodes != null) {
			for (FileObject f : filesOnDevice) {	
				boolean keepIt = false;
				for (int i=0; i<howManyKeep; i++) {
					if (i >= latestTenEpisodes.size())
						break ;
					if (f.feedObject.getId().equals(latestTenEpisodes.get(i).getId())) {
						keepIt = true;
						break ;
					}
				}
				
				if (!keepIt && f.state == FileState.STATE_READY) {
					counter++;
					File fileHandler = new File(getMainBrisatixFolderPath() + "/" + f.idOfFile +  ".wav");
					fileHandler.delete();
					f.wasViewed = false;
					f.lastPercentProgress = 0;
					f.state = FileState.STATE_NONE;
					notifyListeners(memberId, f.idOfFile, FileState.STATE_NONE, 0);
				}
			}
		}
		if (filesOnDevice != null)
			files.put(memberId, filesOnDevice);
		saveFilesToSP();
	}
	
	/**
	 * Uses the member from each list's first entry when it is a podcast. Exclusion relies on
	 * MemberObject's equals through contains.
	 */
	public List<MemberObject> getDownloadedPodcasters(List<MemberObject> notIn) {
		List<MemberObject> podcaster = new ArrayList<MemberObject>();
		Iterator<String> iter = files.keySet().iterator();
		while (iter.hasNext()) {
			String key = iter.next();
			if (files.get(key) != null && !files.get(key).isEmpty() && files.get(key).get(0).feedObject.isPodcast()) {
				if (!notIn.contains(files.get(key).get(0).feedObject.getUser()))
					podcaster.add(files.get(key).get(0).feedObject.getUser());
			}
		}
		return podcaster;
	}

	/**
	 * Returns the live stored list, or null when the member has no entries.
	 */
	public List<FileObject> getFilesOfMember(String memberId) {
		return files.get(memberId);
	}
	
	public void finishUpload() {
		for (FinishUploadListener l : uploadListeners) {
			l.onUploadFinished();
		}
	}
	
	
}
