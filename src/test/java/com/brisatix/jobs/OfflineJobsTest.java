/*
 * Tests how the main screen reacts when the network goes away, how a feed seen once is replayed
 * from stored cache with the server down, and how the server chooser sends later calls to another
 * stub server. connect() is the only way these tests change connectivity: it sets the Robolectric
 * ConnectivityManager shadow's active network and then broadcasts CONNECTIVITY_ACTION so the app's
 * receivers hear of it. Results of fetches are awaited by polling adapter flags (isDownloading,
 * isFetching) with waitUntil. Two tests stop `server`, and the chooser test replaces it with the
 * second stub, so every later call in that test goes to the chosen one.
 */
package com.brisatix.jobs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.brisatix.AppTestBase;
import com.brisatix.R;
import com.brisatix.activities.LoginActivity_;
import com.brisatix.activities.MainActivity_;
import com.brisatix.adapters.FeedAdapterRecyclerView;
import com.brisatix.adapters.ProfileAdapter;
import com.brisatix.objects.MentionObject;
import com.brisatix.objects.MemberObject;
import com.brisatix.fragments.main.ProfileFragment;
import com.brisatix.stubserver.StubServer;
import com.brisatix.utilities.helpers.CacheHelper;
import com.brisatix.utilities.views.ServerChooser;
import com.brisatix.utilities.views.ServerChooserView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Jobs 37 (offline banner, response cache) and 38 (server chooser). */
public class OfflineJobsTest extends AppTestBase {

    @Test
    public void offlineBannerShowsWhileTheConnectionIsGone() throws Exception {
        MainActivity_ a = signedInMain().get();
        View banner = a.findViewById(R.id.offlineMessage);
        assertFalse(banner.isShown());
        connect(false);
        assertTrue(banner.isShown());
        connect(true);
        // GONE is checked rather than isShown() so the banner view itself must be hidden;
        // isShown() would also be false if only a parent were hidden.
        assertEquals(View.GONE, banner.getVisibility());
    }

    @Test
    public void dismissedBannerStaysAwayUntilReconnectAndOfflineErrorsGetNoDialog() throws Exception {
        MainActivity_ a = signedInMain().get();
        View banner = a.findViewById(R.id.offlineMessage);
        connect(false);
        // The remove button dismisses the banner while the device is still offline.
        banner.findViewById(R.id.removeBtn).performClick();
        idle(1000);
        // A second offline broadcast without a reconnect in between must not bring the dismissed
        // banner back.
        connect(false);
        assertEquals(View.GONE, banner.getVisibility());
        // Reconnecting clears the dismissal, so the next loss of connection shows the banner
        // again.
        connect(true);
        connect(false);
        assertTrue(banner.isShown());

        // A failed call of an uncached profile: no dialog while offline, one once connected.
        server.stop();
        openFailingProfile(a, "m3");
        // A null latest dialog means no dialog was made at all; this holds only because nothing
        // earlier in this test opened one.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        connect(true);
        // Another uncached member, so the failed fetch after reconnecting is again a first fetch
        // of that profile.
        openFailingProfile(a, "m4");
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // The title is read through the shadow because AlertDialog has no public getter for it.
        assertEquals(a.getString(R.string.SERVER_CONNECTION_ERROR_TITLE),
                ((ShadowAlertDialog) Shadow.extract(ShadowAlertDialog.getLatestAlertDialog())).getTitle().toString());
    }

    @Test
    public void feedSeenBeforeIsReplayedFromTheStoredCacheWhenTheServerIsDown() throws Exception {
        ActivityController<MainActivity_> first = signedInMain();
        List<String> seen = feedTitles(first.get());
        assertEquals("Morning walk by the river", seen.get(0));
        // Destroying the first screen makes the second launch a fresh activity that has to load
        // its feed again.
        first.pause().stop().destroy();

        // With the stub server stopped, any feed the new screen shows can only come from the
        // cache.
        server.stop();
        // A new start of the app: the cache comes back from storage.
        Field instance = CacheHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        CacheHelper.initInstance(app);
        MainActivity_ again = launch(MainActivity_.class, new Intent(app, MainActivity_.class)).get();
        // The whole list is compared, so the replayed feed must have the same rows in the same
        // order.
        assertEquals(seen, feedTitles(again));
    }

    @Test
    public void chosenServerTakesTheNextCall() throws Exception {
        // A second stub server, separate from `server`, for the chooser to point at.
        StubServer other = StubServer.start(0);
        LoginActivity_ login = launch(LoginActivity_.class, new Intent(app, LoginActivity_.class)).get();
        // The chooser is on the start screen of .dev builds only; this build is not one.
        new ServerChooserView(login).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) ((ShadowAlertDialog) Shadow.extract(dialog)).getView()).setText(" " + other.baseUrl() + " ");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(10);
        assertEquals(other.baseUrl(), ServerChooser.getHostAddress(login));
        // Stopping the first server means the login below can only succeed by going to the chosen
        // address.
        server.stop();
        server = other;

        // The login button of the start fragment opens the login form fragment.
        View choose = login.getSupportFragmentManager().findFragmentById(R.id.chooseFragment).getView();
        choose.findViewById(R.id.loginBtn).performClick();
        idle(500);
        View form = login.getSupportFragmentManager().findFragmentById(R.id.loginFragment).getView();
        ((EditText) form.findViewById(R.id.email)).setText("testuser");
        ((EditText) form.findViewById(R.id.password)).setText("testpassword");
        form.findViewById(R.id.loginBtn).performClick();
        // A one-element array lets the lambda store the intent, since a captured local must be
        // effectively final.
        final Intent[] next = new Intent[1];
        // The assignment inside the condition keeps the intent that was seen when the wait ended.
        waitUntil("the main screen", () -> (next[0] = nextStarted(login)) != null);
        assertEquals(MainActivity_.class.getName(), next[0].getComponent().getClassName());
    }

    private ActivityController<MainActivity_> signedInMain() throws Exception {
        signIn("testuser", "testpassword");
        return launch(MainActivity_.class, new Intent(app, MainActivity_.class));
    }

    /** Opens a member's profile and waits until its fetch has failed. */
    private void openFailingProfile(MainActivity_ a, String id) throws Exception {
        // The profile list is a ListView with a header, so its adapter is a HeaderViewListAdapter
        // wrapping the ProfileAdapter.
        a.onProfileSelected(new MemberObject(new MentionObject(id, id)), ProfileFragment.ProfileType.OTHER_PROFILE, null, true, false);
        idle(500);
        ListView list = (ListView) a.getSupportFragmentManager().findFragmentByTag("profileFragment").getView().findViewById(R.id.yappsContainer);
        // Waiting for isDownloading() to turn false covers both outcomes of the fetch; in this
        // test the server is stopped, so it ends in failure.
        waitUntil("the failed fetch", () -> !((ProfileAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter()).isDownloading());
    }

    /** Switches the device's network off or to Wi-Fi, as the system tells the app. */
    private void connect(boolean online) {
        ShadowConnectivityManager cm = Shadow.extract(app.getSystemService(Context.CONNECTIVITY_SERVICE));
        // A null active network stands for no connection at all; otherwise a connected Wi-Fi
        // network is reported.
        cm.setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
        // Changing the shadow's state alone notifies no receiver; the broadcast is what tells the
        // app.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle(1000);
    }

    /** The titles of the feed's episode rows, once the feed has loaded. */
    private List<String> feedTitles(MainActivity_ a) throws Exception {
        // Finds the feed's adapter and waits until it has stopped fetching and holds at least one
        // item.
        RecyclerView list = (RecyclerView) a.findViewById(R.id.feedListView);
        FeedAdapterRecyclerView adapter = (FeedAdapterRecyclerView) list.getAdapter();
        waitUntil("the feed", () -> !adapter.isFetching() && adapter.getItemCount() > 0);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Only rows of view type 2 are read; these are the rows this helper takes as episode
            // rows.
            if (adapter.getItemViewType(i) == 2) {
                // A fresh holder is created and bound for each row instead of reading on-screen
                // children, so rows outside the visible area are read too.
                FeedAdapterRecyclerView.Holder row = adapter.createViewHolder(list, 2);
                adapter.bindViewHolder(row, i);
                titles.add(((TextView) row.itemView.findViewById(R.id.title)).getText().toString().trim());
            }
        }
        return titles;
    }
}
