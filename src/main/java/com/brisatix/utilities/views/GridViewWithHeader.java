package com.brisatix.utilities.views;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;

import com.brisatix.widgets.ObservableGridView;

import java.util.ArrayList;
import java.util.List;

/**
 * ObservableGridView with header views above the grid, each spanning the full width. The adapter
 * given to setAdapter is wrapped: every header takes one whole row, its first cell holding the
 * header stretched to the grid's width and the other cells empty placeholders of the same height.
 */
public class GridViewWithHeader extends ObservableGridView {

    /**
     * List order is display order; header i fills positions i * numColumns to i * numColumns +
     * numColumns - 1.
     */
    private final List<HeaderContainer> headers = new ArrayList<>();
    private HeaderAdapter headerAdapter = null;

    public GridViewWithHeader(Context context) {
        super(context);
    }

    public GridViewWithHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GridViewWithHeader(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Adds a header below the ones already added; it may come before or after setAdapter.
     */
    public void addHeaderView(View view) {
        HeaderContainer container = new HeaderContainer(getContext());
        // The caller's view sits inside the container, which forces the full grid width.
        container.addView(view);
        headers.add(container);

        // Without an adapter there is nothing to notify; a later setAdapter reads the headers list
        // directly.
        if (headerAdapter != null) {
            headerAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void setAdapter(android.widget.ListAdapter adapter) {
        // A null adapter leaves the grid with no adapter at all, so the headers are not shown
        // until one is set.
        headerAdapter = null;
        if (adapter != null) {
            headerAdapter = new HeaderAdapter(adapter);
            // Before the first measure the count may not be final; setNumColumns turns values
            // below 1 into 1.
            headerAdapter.setNumColumns(getNumColumns());
        }
        super.setAdapter(headerAdapter);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The column count is known only after measuring (it may be auto_fit); when it changes the
        // header rows are rebuilt.
        if (headerAdapter != null) {
            headerAdapter.setNumColumns(getNumColumns());
        }
    }

    private int contentWidth() {
        // Zero before the grid is first measured; HeaderContainer then keeps the width spec it was
        // given.
        return getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
    }

    /**
     * Holds one header in the grid's first column, measured to the grid's full width instead of
     * the column width. Drawing and touches follow its layout bounds, so it covers the whole row.
     */
    private class HeaderContainer extends FrameLayout {

        HeaderContainer(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = contentWidth();
            if (width > 0) {
                widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
            }
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * Empty cell beside a header. GridView starts the next row below the last cell of a row, so
     * the placeholder takes the header's height.
     */
    private static class Placeholder extends View {
        private final View header;

        Placeholder(Context context, View header) {
            super(context);
            this.header = header;
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Uses the header's latest measured height, which is 0 before the header is first
            // measured.
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), header.getMeasuredHeight());
        }
    }

    /**
     * Puts numColumns cells per header in front of the wrapped adapter's items.
     */
    private class HeaderAdapter extends BaseAdapter {
        private final android.widget.ListAdapter wrapped;
        private final DataSetObservable observable = new DataSetObservable();
        private int numColumns = 1;

        HeaderAdapter(android.widget.ListAdapter wrapped) {
            this.wrapped = wrapped;
        }

        void setNumColumns(int columns) {
            // An unmeasured or auto_fit grid can report less than 1; clamping keeps getView from
            // dividing by zero.
            columns = Math.max(1, columns);
            if (columns != numColumns) {
                numColumns = columns;
                notifyDataSetChanged();
            }
        }

        private int headerCells() {
            // E.g. 2 headers and 3 columns: positions 0 to 5 are header cells and wrapped item 0
            // is position 6.
            return headers.size() * numColumns;
        }

        @Override
        public int getCount() {
            return headerCells() + wrapped.getCount();
        }

        @Override
        public Object getItem(int position) {
            return position < headerCells() ? null : wrapped.getItem(position - headerCells());
        }

        @Override
        public long getItemId(int position) {
            return position < headerCells() ? -1 : wrapped.getItemId(position - headerCells());
        }

        @Override
        public boolean hasStableIds() {
            return wrapped.hasStableIds();
        }

        @Override
        public boolean areAllItemsEnabled() {
            // Header cells are disabled, so any header makes this false.
            return headers.isEmpty() && wrapped.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            return position >= headerCells() && wrapped.isEnabled(position - headerCells());
        }

        @Override
        public int getViewTypeCount() {
            // The header type is negative and outside this count, so AbsListView never recycles
            // header or placeholder views.
            return wrapped.getViewTypeCount();
        }

        /**
         * Header cells are never recycled into item rows.
         */
        @Override
        public int getItemViewType(int position) {
            return position < headerCells() ? AdapterView.ITEM_VIEW_TYPE_HEADER_OR_FOOTER
                    : wrapped.getItemViewType(position - headerCells());
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (position >= headerCells()) {
                return wrapped.getView(position - headerCells(), convertView, parent);
            }
            // With 3 columns, positions 3, 4 and 5 all belong to header 1.
            HeaderContainer header = headers.get(position / numColumns);
            if (position % numColumns == 0) {
                // The same container instance is returned on every call for that header.
                return header;
            }
            // A new placeholder on each call; convertView is ignored because header types are
            // never recycled.
            return new Placeholder(parent.getContext(), header);
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            observable.registerObserver(observer);
            // The observer also hears the wrapped adapter, so its changes reach the grid directly.
            wrapped.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            observable.unregisterObserver(observer);
            wrapped.unregisterDataSetObserver(observer);
        }

        @Override
        public void notifyDataSetChanged() {
            // Reaches only this adapter's own observers; the wrapped adapter is not notified.
            observable.notifyChanged();
        }
    }
}
