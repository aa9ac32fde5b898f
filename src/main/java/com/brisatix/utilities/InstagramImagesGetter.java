package com.brisatix.utilities;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;
import com.brisatix.R;
import com.brisatix.objects.InstagramObject;
import com.brisatix.utilities.helpers.SPHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;

import javax.net.ssl.HttpsURLConnection;

/**
 * Fetches the signed-in Instagram user's recent images with the token saved under
 * "instagram_object". Creating it starts the request; the JSON reply (null when there is no token
 * or the request fails) goes to handleResult on the main thread.
 */
public abstract class InstagramImagesGetter {

    public InstagramImagesGetter(final Context context) {
        // On the thread pool, so this request does not wait behind other AsyncTasks on the default
        // serial executor.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                try {
                    String saved = SPHelper.getData(context, "instagram_object");
                    if (saved == null || saved.isEmpty()) {
                        return null;
                    }
                    InstagramObject instagram = new Gson().fromJson(saved, InstagramObject.class);
                    if (instagram == null || instagram.accessToken == null) {
                        return null;
                    }

                    URL imagesURL = new URL(context.getString(R.string.instagramImagesUrl)
                            + "?access_token=" + URLEncoder.encode(instagram.accessToken, "UTF-8"));
                    HttpsURLConnection con = (HttpsURLConnection) imagesURL.openConnection();
                    con.setRequestMethod("GET");
                    con.setDoInput(true);
                    try {
                        // getInputStream throws IOException on an HTTP error status
                        return streamToString(con.getInputStream());
                    } finally {
                        // Runs even when reading fails; the stream itself is closed by
                        // streamToString.
                        con.disconnect();
                    }
                } catch (Exception e) {
                    // Any failure, including a saved object that is not valid JSON or an HTTP
                    // error status, is logged and reported as null rather than thrown.
                    Log.e("Instagram", "Getting the images failed", e);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(String result) {
                // The only place handleResult is called, always on the main thread.
                handleResult(result);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Called on the main thread with the reply JSON, or null when it could not be fetched.
     */
    public abstract void handleResult(String resultJson);

    private static String streamToString(InputStream is) throws IOException {
        StringBuilder sb = new StringBuilder();
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                // readLine drops the line breaks, so lines are joined with none; a JSON reply is
                // not changed by that.
                sb.append(line);
            }
        } finally {
            is.close();
        }
        return sb.toString();
    }
}
