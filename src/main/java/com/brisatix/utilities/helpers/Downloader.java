package com.brisatix.utilities.helpers;

import android.os.AsyncTask;
import android.util.Log;

import com.brisatix.objects.FileObject;
import com.brisatix.utilities.NetworkChangeReceiver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one file to "<id>.wav", resuming from existing bytes and retrying on failure, and
 * reports state through FileDownloaderHelper.
 */
public class Downloader extends AsyncTask<FileObject, Integer, Void> {
    /** Id of file to be downloaded */
    private String idOfFile;
    /** Id of current user, using by application */
    private String memberId;
    private boolean isCancelled = false;
    private int retry = 0;
    private boolean shouldRetry = true;
    private boolean someCrash = false;

    public Downloader(String idOfFile, String memberId) {
        this.idOfFile = idOfFile;
        this.memberId = memberId;
        isCancelled = false;
        someCrash = false;
        //we assume that both cancelled and crash is false at the start
    }

    /**
     * Getters for id of file being downloading
     * @return
     */
    public String getIdOfFile() {
        return idOfFile;
    }
    /**
     * Getter for current user id
     * @return
     */
    public String getMemberId() {
        return memberId;
    }

    @Override
    protected Void doInBackground(FileObject... params) {
        // An attempt that does not throw ends the loop. A thrown exception decides the retry in
        // the catch block.
        shouldRetry = true;
        while (shouldRetry) {
            InputStream input = null;
            OutputStream output = null;
            HttpURLConnection connection = null;
            File file = null;
            // Each attempt starts without the crash flag, so a failed attempt does not stop the next.
            someCrash = false;
            try {
                URL url = new URL(params[0].url);
                connection = (HttpURLConnection) url.openConnection();

                connection.setInstanceFollowRedirects(true);
                connection.setChunkedStreamingMode(0);
                long total = 0;
                file = new File(FileDownloaderHelper.getInstance().getMainBrisatixFolderPath(), idOfFile + ".wav");
                if (!file.exists()) {
                    output = new FileOutputStream(file);
                } else {
                    total = file.length();
                    output = new FileOutputStream(file, true);
                    // Asks the server for only the bytes after what is already on disk. Output
                    // appends to match.
                    connection.setRequestProperty("Range", "bytes=" + file.length() + "-");
                }

                String location = connection.getHeaderField("Location");
                int i = 0;
                // Follows at most 10 Location headers before connecting.
                while (i++ < 10 && location != null) {
                    connection = (HttpURLConnection) new URL(location).openConnection();
                    if (total > 0)
                        connection.setRequestProperty("Range", "bytes=" + total + "-");
                    location = connection.getHeaderField("Location");
                }
                connection.connect();

                // expect HTTP 200 OK or 206 Partial Content, so we don't mistakenly save error report
                // instead of the file
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK &&
                        connection.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
                    Log.e("Downloader error:","Server returned HTTP " + connection.getResponseCode()
                            + " " + connection.getResponseMessage());
                    someCrash = true;
                    // The partial file is removed so the next attempt starts from the beginning.
                    file.delete();
                    throw new Exception("Server returned HTTP " + connection.getResponseCode()
                            + " " + connection.getResponseMessage());
                }

                if (total > 0 && connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    // The server ignored the range and sends the whole file, so the part on disk
                    // is written over instead of appended to.
                    output.close();
                    output = new FileOutputStream(file);
                    total = 0;
                }

                int fileLength = connection.getContentLength();

                if (total > 0) {
                    // The content length covers only the remaining range, so the bytes already
                    // present are added. For example, 1000 on disk plus 3000 remaining gives 4000,
                    // and progress starts at 25.
                    fileLength +=total;
                    FileDownloaderHelper.getInstance().notifyListeners(memberId, idOfFile, null, (int)(total * 100 / fileLength));
                }

                // download the file
                input = connection.getInputStream();

                byte data[] = new byte[4096];
                int count;
                long lastUpdateTime = System.currentTimeMillis();
                while ((count = input.read(data)) != -1) {
                    // The flag set by onCancelled and the task's own cancel state are both
                    // checked, so either stops the copy.
                    if (isCancelled)
                        break;
                    if (isCancelled())
                        break;
                    if (someCrash)
                        break;
                    total += count;
                    if (fileLength > 0) {
                        // only if total length is known
                        if (lastUpdateTime + 500 < System.currentTimeMillis()) {
                            publishProgress((int) (total * 100 / fileLength));
                            lastUpdateTime = System.currentTimeMillis();
                        }
                    }
                    output.write(data, 0, count);
                }
                // A break on cancel or crash also lands here, so no retry follows it.
                shouldRetry = false;
            } catch (Exception e) {
                //somethig went wrong, delete file if needed and retry download if we didn't try too much times
                if (e != null) {
                    // retry goes 0 to 3 and then 4, so up to five attempts in all. The file is
                    // deleted only while online, so an offline failure keeps the partial data for
                    // resuming.
                    if (file != null && retry <= 3) {
                        if (NetworkChangeReceiver.getConnectivityStatus(null) != NetworkChangeReceiver.TYPE_NOT_CONNECTED)
                            file.delete();
                        retry++;
                        shouldRetry = true;
                    } else {
                        if (NetworkChangeReceiver.getConnectivityStatus(null) != NetworkChangeReceiver.TYPE_NOT_CONNECTED)
                            FileDownloaderHelper.getInstance().deleteFile(memberId, idOfFile);
                        someCrash = true;
                        shouldRetry = false;
                    }
                }
            } finally {
                try {
                    if (input != null)
                        input.close();
                    if (output != null)
                        output.close();
                } catch (IOException ignored) {
                    ignored.printStackTrace();
                }

                if (connection != null)
                    connection.disconnect();
            }
        }
        // The counter is reset so a later run of this instance starts fresh.
        retry = 0;

        return null;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        isCancelled = true;
    }

    @Override
    protected void onCancelled(Void aVoid) {
        super.onCancelled(aVoid);
        isCancelled = true;
        // pauseDownloading has already reported the stop and dropped this downloader, and a resumed
        // one may be running by now, so only the queue is checked again.
        FileDownloaderHelper.getInstance().checkDownloadingQueue(null);
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        FileDownloaderHelper.getInstance().onDownloadingFileStateChanged(memberId, idOfFile,
                someCrash ? FileDownloaderHelper.FileState.STATE_CRASHED : isCancelled ? FileDownloaderHelper.FileState.STATE_NONE : FileDownloaderHelper.FileState.STATE_READY);
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        FileDownloaderHelper.getInstance().notifyListeners(memberId, idOfFile, null, values[0]);
    }
}
