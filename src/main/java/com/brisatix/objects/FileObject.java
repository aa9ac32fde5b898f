/*
 * Serializable record of one file transfer: its FileDownloaderHelper state and type, the feed
 * entry and URL involved, progress percent, start timestamp and optional photo and audio file
 * names. compareTo orders records by the order field alone.
 */
package com.brisatix.objects;

import com.brisatix.utilities.helpers.FileDownloaderHelper;

import java.io.Serializable;

public class FileObject implements Serializable, Comparable<FileObject> {

    public FileDownloaderHelper.FileState state = FileDownloaderHelper.FileState.STATE_NONE;
    public FileDownloaderHelper.FileType fileType = FileDownloaderHelper.FileType.DOWNLOAD;

    public String fileSize = "";

    public FeedObject feedObject; // tutaj dodać szczegóły dotyczące tego jaki to plik

    public String url = null;

    public String authorId = null;

    public boolean wasViewed = false;

    public int order = -1; // for sorting only

    public int lastPercentProgress = 0;
    public String idOfFile = null;
    public long timestampOfStart = 0;

    public String photoFileToUpload = null;
    public String audioFileName = null;

    /**
     * Ascending by order: orders 3 and -1 compare as 1, so the -1 record sorts first; equal orders
     * give 0.
     */
    public int compareTo(FileObject comparedObject) {
        int compareOrder = comparedObject.order;

        return order < compareOrder ? -1 : (order == compareOrder ? 0 : 1);
    }
}
