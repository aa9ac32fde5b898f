/*
 * Shows a grid of square thumbnails from an InstagramImagesResponse and reports the
 * standard-resolution URL of a tapped image to the caller's callback. Data and view binding can
 * arrive in either order: setData stores the response and fills the grid if galleryView is bound,
 * and init fills it if a response was stored first. fillView builds a fresh adapter over the
 * stored response and wires the tap handler.
 */
package com.brisatix.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.brisatix.R;
import com.brisatix.base.BaseAdapter;
import com.brisatix.objects.InstagramImagesResponse;
import com.brisatix.utilities.Utilities;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

@EViewGroup(R.layout.widget_instagram_gallery)
public class InstagramGalleryWidget extends LinearLayout {
    /**
     * Callback replaced on every setData, including calls with null data.
     */
    private OnInstagramImageSelectedCallback listener = null;
    private InstagramImagesResponse imagesToShow;

    @ViewById
    protected GridView galleryView;

    public InstagramGalleryWidget(final Context context) {
        super(context);
    }

    public InstagramGalleryWidget(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public InstagramGalleryWidget(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    @AfterViews
    protected void init() {
        Utilities.overrideFonts(getContext(), this);

        if(imagesToShow != null){
            fillView();
        }
    }

    /**
     * Expects imagesToShow and its data array to be non-null; both callers check the response, and
     * getCount reads data.length.
     */
    private void fillView() {
        adapter = new InstagramGalleryAdapter(imagesToShow);
        galleryView.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        // Position i indexes the shown adapter's items, which a later null setData leaves in place.
        galleryView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> adapterView, final View view, final int i, final long l) {
                if(listener != null){
                    listener.onInstagramImageSelected(((InstagramImagesResponse.InstagramData) adapter.getItem(i)).images.standard_resolution.url);
                }
            }
        });
    }

    private InstagramGalleryAdapter adapter;

    /**
     * Indexes the response's data array directly, and every item id is 0. Cells are
     * SquareImageViews, reused when the grid offers one, and each thumbnail is loaded by
     * ImageLoader.
     */
    private class InstagramGalleryAdapter extends BaseAdapter{
        private InstagramImagesResponse items;

        public InstagramGalleryAdapter(final InstagramImagesResponse items){
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.data.length;
        }

        @Override
        public Object getItem(final int position) {
            return items.data[position];
        }

        @Override
        public long getItemId(final int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            if(convertView == null){
                convertView = new SquareImageView(InstagramGalleryWidget.this.getContext());
            }

            ImageLoader.getInstance().displayImage(((InstagramImagesResponse.InstagramData)getItem(position)).images.thumbnail.url, (ImageView) convertView);
            return convertView;
        }
    }

    /**
     * A null response updates the callback and stored value but leaves any grid already showing
     * untouched.
     */
    public void setData(final InstagramImagesResponse imagesToShow, final OnInstagramImageSelectedCallback callback){
        this.listener = callback;
        this.imagesToShow = imagesToShow;

        if(galleryView != null && imagesToShow != null){
            fillView();
        }
    }

    public interface OnInstagramImageSelectedCallback{
        abstract void onInstagramImageSelected(final String imageUrl);
    }
}
