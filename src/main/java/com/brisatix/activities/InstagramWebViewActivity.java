/*
 * Runs an OAuth authorization-code login in a WebView and hands image data back to the calling
 * activity. onCreate loads the authorization page with MyWebViewClient attached. When a navigation
 * starts with the callback URL, the client takes the code from that URL and starts
 * accessTokenGetter. That task posts the code with the client credentials to the token URL, parses
 * the JSON reply and, when a user object is present, saves the access token and user id through
 * SPHelper. When the task ends, whether or not it succeeded, getImages creates an
 * InstagramImagesGetter whose result is returned to the caller before the activity finishes.
 */
package com.brisatix.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.gson.Gson;
import com.brisatix.R;
import com.brisatix.objects.InstagramObject;
import com.brisatix.utilities.InstagramImagesGetter;
import com.brisatix.utilities.helpers.SPHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;
import org.json.JSONTokener;

public class InstagramWebViewActivity extends Activity {

    /**
     * Result code and extra name that the caller reads from the result intent set in getImages.
     */
    public static int IMAGES_DATA_RESULT_CODE = 321;
    public static String IMAGES_DATA_RESULT_NAME = "images_data";

    private WebView webView;
    private String imagesData = null;
    class MyWebViewClient extends WebViewClient {

        /**
         * Returns true only for the callback URL, so the WebView does not load it and the code is
         * exchanged instead; any other URL returns false and the WebView loads it itself.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            Boolean success = true;
            if (url.startsWith(getString(R.string.instagramCallbackUrl))) {
                // Takes the text between the first and second '=' as the code, e.g.
                // "…/callback?code=abc123" splits into ["…/callback?code", "abc123"] and gives
                // "abc123".
                String[] urlparts = url.split("=");
                String authCode = urlparts[1];

                accessTokenGetter.execute(authCode);
            }
            else {
                success = false;
            }
            return success;
        }

        @Override
        public void onReceivedError(WebView webView, int errorCode, String errorDescription, String failingUrl)
        {
            super.onReceivedError(webView, errorCode, errorDescription, failingUrl);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        setTitle("Login");
        // The redirect_uri here is the same callback string that MyWebViewClient matches, so the
        // redirect carrying the code is the navigation that gets intercepted.
        String myUrl = getString(R.string.instagramAuthUrl) + "?client_id="
                + getString(R.string.instagramClientId) + "&redirect_uri="
                + getString(R.string.instagramCallbackUrl) + "&response_type=code&display=touch&scope=likes+comments+relationships";
        Log.e("WEBVIEW", myUrl);
        WebView webView = (WebView) findViewById(R.id.webView);
        webView.setVisibility(View.VISIBLE);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        // The client is attached before loadUrl so the first redirect is already seen by
        // shouldOverrideUrlLoading.
        webView.setWebViewClient(new MyWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(myUrl);
    }

    AsyncTask<String, Void, Void> accessTokenGetter = new AsyncTask<String, Void, Void>() {
        @Override
        protected Void doInBackground(String... params) {
            // params[0] is the authorization code passed to execute by MyWebViewClient.
            String authCode = params[0];

            try {
                URL tokenUrl = new URL(getResources().getString(R.string.instagramTokenUrl));
                HttpsURLConnection con = (HttpsURLConnection) tokenUrl.openConnection();
                con.setRequestMethod("POST");
                con.setDoInput(true);
                con.setDoOutput(true);

                OutputStreamWriter writer = new OutputStreamWriter(con.getOutputStream());
                String postData = "client_id="+ getResources().getString(R.string.instagramClientId)
                        + "&client_secret="+getResources().getString(R.string.instagramClientSecret)
                        + "&grant_type=authorization_code&redirect_uri="
                        + getResources().getString(R.string.instagramCallbackUrl)
                        + "&code="+authCode;
                writer.write(postData);
                writer.flush();
                // Reading the input stream sends the POST body and waits for the reply; for an
                // error status HttpURLConnection throws an IOException here, which the catch below
                // handles.
                String result = streamToString(con.getInputStream());

                // convert String to JSONObject
                JSONObject jObject = (JSONObject) new JSONTokener(result).nextValue();

                // fetch the access_token string
                String accessToken = jObject.getString("access_token");

                String instaId = null;
                // User fields are looked up under "author" first, then under "user".
                JSONObject data = jObject.optJSONObject("author");
                if (data != null) {
                    Log.e("Instagram", data.toString());
                }
                else {
                    data = jObject.optJSONObject("user");
                }
                if (data != null) {
                    // optString gives an empty string rather than null for a missing key, so
                    // instaId stays null only when neither object exists.
                    instaId = data.optString("id");
                    Log.e("Instagram", instaId);

                    String instaUser = data.optString("username");
                    if (instaUser != null) {
                        Log.e("Instagram", instaUser);
                    }

                    String instaFullName = data.optString("full_name");
                    if (instaFullName != null) {
                        Log.e("Instagram", instaFullName);
                    }
                }

                if (instaId != null) {
                    // Stores the token and id as Gson JSON under the key "instagram_object".
                    SPHelper.saveData(InstagramWebViewActivity.this, "instagram_object", new Gson().toJson(new InstagramObject(accessToken, instaId)));
                }

            } catch (Exception e) {
                // Any failure, whether network, JSON or a missing "access_token", is only printed
                // and nothing is saved.
                e.printStackTrace();
            }

            return null;
        }

        // onPostExecute runs on the UI thread after every doInBackground, even after a caught
        // failure, so getImages is called in every case.
        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            getImages();
        }
    };

    /**
     * handleResult puts the getter's result in the result intent, sets IMAGES_DATA_RESULT_CODE and
     * finishes the activity.
     */
    private void getImages() {

        new InstagramImagesGetter(this) {
            @Override
            public void handleResult(String result) {
                Intent resultData = new Intent();
                resultData.putExtra(IMAGES_DATA_RESULT_NAME, result);
                setResult(IMAGES_DATA_RESULT_CODE, resultData);
                finish();
            }
        };
    }

    /**
     * Joins all lines without their line breaks, e.g. "{\n\"a\":1\n}" becomes "{\"a\":1}"; a null
     * stream yields "". The finally block closes the stream even when reading throws.
     */
    private String streamToString(InputStream is) throws IOException {
        String text = "";

        if (is != null) {
            StringBuilder sb = new StringBuilder();
            String line;

            try {
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(is));

                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }

                reader.close();
            } finally {
                is.close();
            }

            text = sb.toString();
        }

        return text;
    }
}
