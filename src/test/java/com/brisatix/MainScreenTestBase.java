package com.brisatix;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.brisatix.activities.MainActivity_;
import com.brisatix.adapters.ProfileAdapter;
import com.brisatix.network.AbstractCallback;
import com.brisatix.network.MyCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import retrofit.RetrofitError;

/**
 * Helpers of the feed, browse and profile tests: the main screen of a signed-in member, and the
 * rows and texts it shows.
 */
public abstract class MainScreenTestBase extends AppTestBase {

    /** Signs in and opens the main screen, as after the login screen. */
    protected MainActivity_ openMain(String login, String password) throws Exception {
        signIn(login, password);
        return launch(MainActivity_.class, new Intent(app, MainActivity_.class)).get();
    }

    /** Taps a button of the main header (feed, podcasts, profile, search) and lets the screen switch. */
    protected void tapHeader(FragmentActivity main, int buttonId) {
        fragment(main, "headerFragment").getView().findViewById(buttonId).performClick();
        // 500 ms of looper time covers the screen switch.
        idle(500);
    }

    /**
     * Opens search from the header, taps the search box and types the query, in the podcasts or
     * the people mode; returns the search screen, whose rows come after the typing delay.
     */
    protected View searchFor(FragmentActivity main, boolean people, String query) {
        tapHeader(main, R.id.searchBtn);
        View search = fragment(main, "searchFragment").getView();
        search.findViewById(R.id.onSearchWidgetClick).performClick();
        // The search screen needs a moment after the tap before the box takes input.
        idle(300);
        if (people) {
            // The right radio button of the simple header switches search to people.
            fragment(main, "simpleHeaderFragment").getView().findViewById(R.id.rightRadioRB).performClick();
        }
        ((EditText) search.findViewById(R.id.search)).setText(query);
        // The typing delay must end within these 600 ms for the rows to be requested.
        idle(600);
        return search;
    }

    /** The profile screen, once it has shown its header and what it fetched. */
    protected View profileShown(FragmentActivity main) throws Exception {
        final View profile = fragment(main, "profileFragment").getView();
        final ListView list = (ListView) profile.findViewById(R.id.yappsContainer);
        // The adapter is wrapped once the header is added; the wait also needs the fetch to have
        // finished.
        waitUntil("the profile", () -> list.getAdapter() instanceof HeaderViewListAdapter
                && !((ProfileAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter()).isDownloading());
        // Lets the rows the fetch produced be laid out.
        idle(100);
        return profile;
    }

    /** A fragment of the activity by tag, or of a parent fragment when tags are given as a path. */
    protected static Fragment fragment(FragmentActivity activity, String... tags) {
        Fragment f = activity.getSupportFragmentManager().findFragmentByTag(tags[0]);
        // Stops at the first missing tag and returns null.
        for (int i = 1; i < tags.length && f != null; i++) {
            f = f.getChildFragmentManager().findFragmentByTag(tags[i]);
        }
        return f;
    }

    /** The views of the class inside the root that are on screen, in layout order. */
    protected static <T extends View> List<T> shownViews(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (T view : views(root, type)) {
            // isShown is false if the view or any ancestor is not visible.
            if (view.isShown()) {
                found.add(view);
            }
        }
        return found;
    }

    /**
     * Makes an API call outside the screens, as if done on another screen, and waits for its
     * reply. The call is given the callback to pass on.
     */
    protected void callApi(String what, Consumer<AbstractCallback> call) throws Exception {
        final boolean[] done = {false};
        // The call must pass this callback on, or waitUntil fails after its timeout.
        call.accept(new MyCallback<Object>(null) {
            @Override
            public void onSuccess(Object o, boolean fromCache) {
                done[0] = true;
            }

            @Override
            public boolean onUnknownError(RetrofitError error) {
                // An error leaves done unset, so a failed call ends in a timeout.
                return true;
            }
        });
        waitUntil(what, () -> done[0]);
    }

    /** The text of the view with the id inside the root. */
    protected static String textIn(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The texts of the views with the id in each of the rows. */
    protected static List<String> texts(List<? extends View> rows, int id) {
        List<String> result = new ArrayList<>();
        for (View row : rows) {
            result.add(textIn(row, id));
        }
        return result;
    }
}
