/*
 * Tests the profile editor's Instagram photo picker against a local server. The test restarts the
 * stub server with an Instagram port the app's Instagram addresses point to, opens the editor from
 * the profile, and follows the picker's intent into InstagramWebViewActivity. It reads the sign-in
 * page the WebView loaded, passes its link to the WebViewClient as a tap would, then returns that
 * activity's result to the main activity, whose gallery dialog must list six pictures. Picking one
 * saves the temporary image, and leaving the editor must change the signed-in member's avatar.
 * authorizeLink fetches the authorize page over a real connection and takes the first href from
 * it.
 */
package com.brisatix.jobs;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.brisatix.AppTestBase;
import com.brisatix.R;
import com.brisatix.activities.InstagramWebViewActivity;
import com.brisatix.activities.MainActivity_;
import com.brisatix.adapters.ProfileAdapter;
import com.brisatix.fragments.main.EditProfileFragment;
import com.brisatix.stubserver.InstagramStandIn;
import com.brisatix.stubserver.StubServer;
import com.brisatix.utilities.SessionManager;
import com.brisatix.utilities.helpers.ImageHelper;
import com.brisatix.utilities.helpers.SPHelper;
import com.brisatix.utilities.views.ServerChooser;
import com.brisatix.widgets.InstagramGalleryWidget;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job 33: the Instagram photo picker, from the profile editor. */
public class InstagramJobsTest extends AppTestBase {

    @Test
    public void instagramSignInBringsThePicturesAndThePickedOneBecomesTheAvatar() throws Exception {
        // The app's Instagram addresses name https://localhost:8443, so the stand-in runs there.
        server.stop();
        // The restarted server gets InstagramStandIn.DEFAULT_PORT as its Instagram port, and the
        // app is pointed at its new base URL because the earlier server is gone.
        server = StubServer.start(0, InstagramStandIn.DEFAULT_PORT, StubServer.DEFAULT_SEED);
        ServerChooser.setHostAddress(app, server.baseUrl());
        ((ShadowApplication) Shadow.extract(app)).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Signing in happens after the swap so that the session is made on the new server.
        signIn("testuser", "testpassword");
        MainActivity_ a = launch(MainActivity_.class, new Intent(app, MainActivity_.class)).get();
        a.findViewById(R.id.profileBtn).performClick();
        idle(500);
        ListView list = (ListView) a.getSupportFragmentManager().findFragmentByTag("profileFragment").getView().findViewById(R.id.yappsContainer);
        // The ListView wraps ProfileAdapter in a HeaderViewListAdapter, so it is unwrapped to wait
        // until the profile has loaded.
        waitUntil("the profile", () -> !((ProfileAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter()).isDownloading());
        // getView with a null convert view builds a fresh row 0 whose edit button can be clicked
        // without depending on what the list has laid out.
        list.getAdapter().getView(0, null, list).findViewById(R.id.editProfile).performClick();
        idle(500);
        View edit = a.getSupportFragmentManager().findFragmentByTag("editProfileFragment").getView();
        edit.findViewById(R.id.avatar).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.fromInstagram).performClick();
        // nextStarted returns the intent the Instagram option started, checked to target
        // InstagramWebViewActivity.
        Intent request = nextStarted(a);
        assertEquals(InstagramWebViewActivity.class.getName(), request.getComponent().getClassName());

        // setup runs the activity through create, start and resume, so the WebView has already
        // loaded the authorize URL when it is read.
        InstagramWebViewActivity web = Robolectric.buildActivity(InstagramWebViewActivity.class, request).setup().get();
        WebView webView = (WebView) web.findViewById(R.id.webView);
        ShadowWebView page = Shadow.extract(webView);
        String authorize = page.getLastLoadedUrl();
        assertTrue(authorize, authorize.contains("&redirect_uri=") && authorize.contains("&response_type=code"));
        // The query must join its parameters with a raw "&", never the HTML escape.
        assertFalse(authorize, authorize.contains("&amp;"));
        // The person taps Authorize on the stand-in's sign-in page, a link back to the callback address.
        assertTrue(page.getWebViewClient().shouldOverrideUrlLoading(webView, authorizeLink(authorize)));
        waitUntil("the pictures", web::isFinishing);
        ShadowActivity result = Shadow.extract(web);
        assertEquals(InstagramWebViewActivity.IMAGES_DATA_RESULT_CODE, result.getResultCode());
        // The fetched Instagram user is saved as JSON under "instagram_object", and the id checked
        // must appear in it.
        assertTrue(SPHelper.getData(web, "instagram_object").contains("\"id\":\"1574083\""));

        ((ShadowActivity) Shadow.extract(a)).receiveResult(request, result.getResultCode(), result.getResultIntent());
        GridView gallery = (GridView) ShadowDialog.getLatestDialog().findViewById(R.id.galleryView);
        assertEquals(6, gallery.getAdapter().getCount());
        // A later empty answer leaves the grid as it was, and its pictures can still be picked.
        ((InstagramGalleryWidget) gallery.getParent()).setData(null, (EditProfileFragment) a.getSupportFragmentManager().findFragmentByTag("editProfileFragment"));
        // Position 2 picks the third picture in the grid.
        gallery.performItemClick(null, 2, 0);
        waitUntil("the picked picture saved", () -> new File(ImageHelper.getTempImageFilepath()).exists());
        String avatarBefore = SessionManager.getInstance().getMember().getAvatar();
        a.onBackPressed();
        // The avatar is read before leaving the editor so that the wait can detect any change to
        // it.
        waitUntil("the new avatar", () -> !avatarBefore.equals(SessionManager.getInstance().getMember().getAvatar()));
    }

    /** The link of the stand-in's sign-in page, read as the WebView would show it. */
    private static String authorizeLink(String authorizeUrl) throws Exception {
        try (InputStream in = new URL(authorizeUrl).openStream(); Scanner s = new Scanner(in, "UTF-8")) {
            // The "\\A" delimiter makes next return the whole page, and the first href on it is
            // taken as the Authorize link.
            Matcher m = Pattern.compile("href=\"([^\"]+)\"").matcher(s.useDelimiter("\\A").next());
            assertTrue(m.find());
            // The href comes from HTML source, so "&amp;" is turned back into "&" before the URL
            // is used.
            return m.group(1).replace("&amp;", "&");
        }
    }
}
