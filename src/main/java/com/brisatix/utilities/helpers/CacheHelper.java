/*
 * Keeps an in-memory map from request path to raw JSON response, loaded from and saved to
 * SharedPreferences under a key made of the cache name plus the current member's id.
 * getCachedResponse and saveResponse load the member's stored map on first use, and changes reach
 * storage only when storeCache is called. mockupRequest builds a request path by filling a
 * template from requests.
 */
package com.brisatix.utilities.helpers;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.brisatix.utilities.SessionManager;

import java.lang.reflect.Type;
import java.util.HashMap;

public class CacheHelper {


    private static CacheHelper instance = null;

    private Context context;
    private HashMap<String, String> cache;
    private final String CACHE_SP = "com.brisatix.cache";

    /**
     * Maps request names to path templates whose placeholders mockupRequest replaces literally.
     */
    public static final HashMap<String, String> requests = new HashMap<>();

    static {
        requests.put("getPodcastDetails", "/api/podcasts/{podcast_id}/details");
        requests.put("getFollowers", "/api/members/{member_id}/followers");
        requests.put("getFollowing", "/api/members/{member_id}/following");
        requests.put("getMemberEpisodes", "/api/members/{memberID}/episodes");
        requests.put("getFeed", "/api/podcasts/episodes/{offset}");
        requests.put("getSubscribedPodcasts", "/api/podcasts/followed");
        requests.put("getNotifications", "/api/notifications");
        requests.put("getComments", "/api/episodes/{episodeId}/comments");
        requests.put("getSubscribers", "/api/podcasts/{podcaster_id}/followers");
    }

    private CacheHelper(Context context) {
        this.context = context;
    }

    public static CacheHelper getInstance() {
        return instance;
    }

    /**
     * Later calls keep the first context; getInstance returns null until this has run.
     */
    public static void initInstance(Context context) {
        if (instance == null)
            instance = new CacheHelper(context);
    }

    private void readCache(String memberId) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(CACHE_SP, Context.MODE_PRIVATE);
        String cacheString = sharedPreferences.getString(CACHE_SP+memberId, null);
        if (cacheString != null) {
            Gson gson = new Gson();
            Type typeOfHashMap = new TypeToken<HashMap<String, String>>() { }.getType();
            cache = gson.fromJson(cacheString, typeOfHashMap);
        }
        // Covers both a missing entry and JSON that parses to null, so the map is usable
        // afterwards.
        if (cache == null) {
            cache = new HashMap<>();
        }
    }

    /**
     * Only the in-memory map is emptied; the stored copy stays until storeCache writes over it.
     */
    public void clearCache() {
        cache.clear();
    }

    public String getCachedResponse(String requestUrl) {
        // An empty map also triggers a reload, so a lookup after clearCache reads the stored copy
        // back.
        if (cache == null || cache.isEmpty()) {
            readCache(SessionManager.getInstance().getMember().getId());
        }
        if (cache != null && cache.get(requestUrl)!=null) {
            String jsonString = cache.get(requestUrl);
            return jsonString;
        }
        return null;
    }

    public void saveResponse(String requestUrl, String response) {
        if (cache == null) {
            readCache(SessionManager.getInstance().getMember().getId());
        }
        cache.put(requestUrl, response);
    }

    public void storeCache() {
        String memberID = SessionManager.getInstance().getMember().getId();
        Gson gson = new Gson();
        String json = gson.toJson(cache);
        SharedPreferences sharedPreferences = context.getSharedPreferences(CACHE_SP, Context.MODE_PRIVATE);
        // commit writes synchronously, so this blocks the calling thread until the data is saved.
        sharedPreferences.edit().putString(CACHE_SP+memberID, json).commit();
    }

    public static String mockupRequest(String request, HashMap<String, String> pathParams) {
        String requestPath = requests.get(request);
        if (pathParams != null) {
            for(String key : pathParams.keySet()) {
                // Keys must include the braces, e.g. key "{member_id}" with value "42" turns
                // "/api/members/{member_id}/followers" into "/api/members/42/followers"; null
                // values leave the placeholder as is.
                if (pathParams.get(key) != null)
                    requestPath = requestPath.replace(key, pathParams.get(key));
            }
        }

        return requestPath;
    }
}
