/*
 * Gson mapping of a response that groups member lists by category, with one field per fixed JSON
 * key; a category missing from the payload leaves its list null.
 */
package com.brisatix.objects;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class CategoriesObject {

    @SerializedName("Music")
    public List<MemberObject> music;
    @SerializedName("Arts")
    public List<MemberObject> arts;
    @SerializedName("Health")
    public List<MemberObject> health;
    @SerializedName("Comedy")
    public List<MemberObject> comedy;
    @SerializedName("News")
    public List<MemberObject> news;
    @SerializedName("Business")
    public List<MemberObject> business;
    /**
     * The JSON key has spaces and an ampersand, so the field name alone could not match it.
     */
    @SerializedName("Games & Hobby")
    public List<MemberObject> gamesAndHobby;

}
