/*
 * Gson mapping of one category; JSON "_id" fills categoryId, and the name and image keep their
 * initial values when the payload omits them.
 */
package com.brisatix.objects;

import com.google.gson.annotations.SerializedName;

public class CategoryObject {

    @SerializedName("_id") public int categoryId;

    public String categoryName = "comedy";
    public String image1Url = "http://images.example/square/sample.jpeg";

}
