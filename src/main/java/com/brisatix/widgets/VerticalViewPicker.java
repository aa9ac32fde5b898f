/*
 * Shows a vertical list of strings three items tall and keeps the item the user last picked. It
 * must be inflated before use: onFinishInflate creates the adapter and a spare item view, and both
 * setItems and onMeasure depend on them. onMeasure measures that spare view to size the picker and
 * to compute verticalMargin. The adapter puts that margin above the first item and below the last
 * one, so either end can scroll to the centre. The ViewPicker callback records each pick for
 * getSelectedItem.
 */
package com.brisatix.widgets;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brisatix.R;
import com.brisatix.utilities.views.ListAdapter;
import com.brisatix.utilities.views.ViewPicker;

import java.util.List;

public class VerticalViewPicker extends ViewPicker implements ViewPicker.ViewPickerCallback {
    private View measurementHelperView;
    private Adapter adapter;
    private String currentSelection;
    private int verticalMargin = 0;
    public VerticalViewPicker(Context context) {
        super(context);
    }

    public VerticalViewPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VerticalViewPicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The list is replaced first and then scrolled, so startSelection is resolved against the new
     * items.
     */
    public void setItems(List<String> items, int startSelection){
        adapter.setItems(items);
        scrollToPosition(startSelection);
    }
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        super.setCallback(this);
        adapter = new Adapter();
        setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        setAdapter(adapter);
        // Never added as a child; it is only measured, to learn one item's height.
        measurementHelperView = LayoutInflater.from(getContext()).inflate(R.layout.single_time_view, this, false);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        measureChild(measurementHelperView, widthSpec, heightSpec);
        // Height fits three items; a margin lets the first and last item scroll to the centre
        super.onMeasure(widthSpec, measurementHelperView.getMeasuredHeight() * 3);
        // For example, a 300 px tall picker with 100 px items gives 150 - 50 = 100 px, so the
        // first item starts 100 px down and is centred.
        verticalMargin = getMeasuredHeight() / 2 - measurementHelperView.getMeasuredHeight() / 2;
    }

    @Override
    public void onViewPicked(int itemPositionInAdapter) {
        // Until the first pick, getSelectedItem returns null.
        currentSelection = adapter.getItem(itemPositionInAdapter);
    }

    public String getSelectedItem(){
        return currentSelection;
    }

    private class Adapter extends ListAdapter<Holder, String> {

        @Override
        public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new Holder(LayoutInflater.from(getContext()).inflate(R.layout.single_time_view, parent, false));
        }

        @Override
        public void onBindViewHolder(Holder holder, int position) {
            holder.value.setText(getItem(position));
            // With a single item, only the top margin is applied, because position 0 is checked
            // first.
            if (position == 0) {
                holder.setTopMargin(verticalMargin);
            } else if (position == getItemCount() - 1) {
                holder.setBottomMargin(verticalMargin);
            } else {
                // Holders are reused, so a middle item must drop any margin left from an earlier
                // first or last position.
                holder.clearMargins();
            }
        }

        /**
         * Reads the items list held by ListAdapter; onViewPicked uses this to turn a position into
         * its string.
         */
        public String getItem(int position) {
            return items.get(position);
        }

    }

    private class Holder extends RecyclerView.ViewHolder {
        public TextView value;

        public Holder(View itemView) {
            super(itemView);
            value = (TextView) itemView.findViewById(R.id.value);
        }

        /**
         * Margins on the item view; they need MarginLayoutParams, which the
         * LinearLayoutManager's item params provide.
         */
        public void clearMargins() {
            ((ViewGroup.MarginLayoutParams) itemView.getLayoutParams()).topMargin = 0;
            ((ViewGroup.MarginLayoutParams) itemView.getLayoutParams()).bottomMargin = 0;
        }

        /**
         * Clears the bottom margin as well, in case this holder last showed the final item.
         */
        public void setTopMargin(int topMargin) {
            ((ViewGroup.MarginLayoutParams) itemView.getLayoutParams()).topMargin = topMargin;
            ((ViewGroup.MarginLayoutParams) itemView.getLayoutParams()).bottomMargin = 0;
        }

        /**
         * Clears the top margin as well, in case this holder last showed the first item.
         */
        public void setBottomMargin(int bottomMargin) {
            ((ViewGroup.MarginLayoutParams) itemView.getLayoutParams()).bottomMargin = bottomMargin;
            ((ViewGroup.MarginLayoutParams) itemView.getLayoutParams()).topMargin = 0;
        }

    }

}
