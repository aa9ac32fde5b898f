/*
 * Streams a file into a Retrofit request body and reports the running byte count to a progress
 * listener. Inside the copy loop, reports are throttled to at most one every 250 ms. A final
 * report with the total is always sent when writing ends, whether or not it failed.
 */
package com.brisatix.utilities;

import com.brisatix.utilities.helpers.FileDownloaderHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

import retrofit.mime.TypedFile;

public class CountingTypedFile extends TypedFile{
    private final FileDownloaderHelper.ProgressListener listener;
    private static final int BUFFER_SIZE = 4096;
    /**
     * Time of the last progress report; it starts at construction, so the first report inside the
     * loop waits until 250 ms after the object was made.
     */
    long currentTimestamp=0l;

    public CountingTypedFile(String mimeType, File file, FileDownloaderHelper.ProgressListener listener) {
        super(mimeType, file);
        currentTimestamp = System.currentTimeMillis();
        this.listener = listener;
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        FileInputStream in = new FileInputStream(super.file());
        long total = 0;
        try {
            int read = 0;
            while ((read = in.read(buffer)) != -1) {
                total += read;
                out.write(buffer, 0, read);
                // Example: after a report at 1000 ms, a chunk finishing at 1200 ms is not
                // reported, but one finishing at 1260 ms is.
                if(currentTimestamp+250l<System.currentTimeMillis()){
                    listener.transferred(total);
                    currentTimestamp = System.currentTimeMillis();
                }
            }
        } finally {
            listener.transferred(total);
            in.close();
        }
    }
}
