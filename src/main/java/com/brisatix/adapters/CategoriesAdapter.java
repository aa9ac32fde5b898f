/*
 * Shows one row per category from a map of category names to member lists. Each row is a category
 * widget that also gets the fragment the user came from. setItems replaces the map and refreshes
 * the list, and each position is mapped to a key through the key set's iteration order.
 */
package com.brisatix.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.brisatix.base.BaseAdapter;
import com.brisatix.fragments.main.ProfileFragment;
import com.brisatix.objects.MemberObject;
import com.brisatix.widgets.SingleCategoryWidget;
import com.brisatix.widgets.SingleCategoryWidget_;

import java.util.HashMap;
import java.util.List;

public class CategoriesAdapter extends BaseAdapter {

    private Context context;
    private ProfileFragment.PreviousFragment previousFragment;
    private HashMap<String, List<MemberObject>> items;

    public CategoriesAdapter(Context context, ProfileFragment.PreviousFragment previousFragment) {
        this.context = context;
        this.previousFragment = previousFragment;
    }

    /**
     * The map is kept by reference, and null gives an empty list.
     */
    public void setItems(HashMap<String,List<MemberObject>> items){
        this.items=items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items!=null?items.size():0;
    }

    private String getCategoryName(int position){
        // The position indexes the key set turned into an array, so row order follows the
        // HashMap's unspecified iteration order. getItem uses the same conversion, so the name and
        // list for one position match while the map is unchanged.
        return (String)items.keySet().toArray()[position];
    }

    @Override
    public Object getItem(int position) {
        return items==null?null:items.get(items.keySet().toArray()[position]);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Every view built here is a SingleCategoryWidget, so a recycled view can be cast without
        // checking.
        if(convertView==null)
            convertView= SingleCategoryWidget_.build(context);
        ((SingleCategoryWidget)convertView).setData((List<MemberObject>)getItem(position),getCategoryName(position),previousFragment);
        return convertView;
    }
}
