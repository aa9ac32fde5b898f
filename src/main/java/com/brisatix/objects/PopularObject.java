/*
 * Gson shape holding member lists keyed by category name, plus a top5 list and the top_charts
 * list.
 */
package com.brisatix.objects;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.List;

public class PopularObject {

    public HashMap<String, List<MemberObject>> categories;
    public List<MemberObject> top5;
    @SerializedName("top_charts")
    public List<MemberObject> topCharts;

}
