/*
 * Lists upload and download files under two header rows: row 0 is the uploads header, and a second
 * header sits before the first download. notifyDataSetChanged works out where that header goes,
 * calculatePosition maps every other row back to an index in items, and getView builds the headers
 * fresh and binds feed rows to the mapped file. The header position is computed only on notify, so
 * each change to items must be followed by a notify.
 */
package com.brisatix.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brisatix.R;
import com.brisatix.activities.MainActivity;
import com.brisatix.base.BaseAdapter;
import com.brisatix.objects.FileObject;
import com.brisatix.utilities.Utilities;
import com.brisatix.utilities.helpers.FileDownloaderHelper;
import com.brisatix.widgets.SingleFeedItemWidget;
import com.brisatix.widgets.SingleFeedItemWidget_;

import java.util.ArrayList;

public class UploadDownloadAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<FileObject> items;
    /**
     * Adapter row of the downloads header; stays -1 until the first notify.
     */
    private int positionOfDownloadSeparator = -1;

    public UploadDownloadAdapter(Context context) {
        this.context = context;
        items = new ArrayList<>();
    }

    /**
     * Keeps the given list itself and notifies, so the header position is recomputed for it.
     */
    public void updateItems(ArrayList<FileObject> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        return super.getItemViewType(position);
    }

    @Override
    public int getCount() {
        // Two extra rows for the two headers, present even when items is empty.
        return items.size() + 2;
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (position == 0) {
            convertView = LayoutInflater.from(context).inflate(R.layout.uploads_separator, null);
            Utilities.overrideFonts(context, convertView);
            animate(context, convertView, position);
        }
        else if (position == positionOfDownloadSeparator){
            convertView = LayoutInflater.from(context).inflate(R.layout.downloads_separator, null);
            Utilities.overrideFonts(context, convertView);
            animate(context, convertView, position);
        }
        else {
            if (convertView == null || !(convertView instanceof SingleFeedItemWidget)) {
                convertView = SingleFeedItemWidget_.build(context);
            }
            // Covers the state before any notify: with no items and the header still at -1, row 1
            // maps to index 0 of an empty list and is left as an unbound widget.
            if (items.size() > calculatePosition(position)) {
                // context is cast to MainActivity for the feed row, so it must be that activity.
                try {
                    ((SingleFeedItemWidget) convertView).setData(items.get(calculatePosition(position)).feedObject, ((MainActivity) context), null);
                }
                catch (Exception ignored) {}
                animate(context, convertView, position);
            }

        }
        return convertView;
    }

    /**
     * Example: items U, U, D put the header at row 3; row 4 gives 3, which is at or past 3, so
     * index 2, the D, while row 1 gives index 0. A result below 0 is raised to 0.
     */
    private int calculatePosition(int realPosition) {
        int position = realPosition - 1;
        if (position >= positionOfDownloadSeparator) {
            position--;
        }
        position = position < 0 ? 0 : position;

        return position;
    }

    public void setItemsViewed() {
        FileDownloaderHelper.getInstance().setFilesAsViewed(items);
    }

    /**
     * Rows before the first DOWNLOAD go under the uploads header and every later item, whatever
     * its type, under the downloads header; with no download the header becomes the last row,
     * items.size() + 1.
     */
    @Override
    public void notifyDataSetChanged() {
        positionOfDownloadSeparator = -1;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).fileType == FileDownloaderHelper.FileType.DOWNLOAD) {
                positionOfDownloadSeparator = i + 1;
                break;
            }
        }
        if (positionOfDownloadSeparator == -1) {
            positionOfDownloadSeparator = items.size() + 1;
        }
        super.notifyDataSetChanged();
    }
}
