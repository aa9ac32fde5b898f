/*
 * Tests the own-profile editor: user name and about-me changes are saved when the editor is left
 * with back, and a taken user name keeps the editor open. Each test opens the own profile with
 * ownProfile, then opens the editor from the profile header and finds it by its fragment tag.
 * Saved values are checked in three places: the stub server's store, the member held by
 * SessionManager, and the profile header rebuilt after the save. profileHeader waits for the
 * profile fetch before returning the header, so it also serves to let a refreshed profile arrive.
 */
package com.brisatix.jobs;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.brisatix.AppTestBase;
import com.brisatix.R;
import com.brisatix.activities.MainActivity_;
import com.brisatix.adapters.ProfileAdapter;
import com.brisatix.objects.MemberObject;
import com.brisatix.utilities.SessionManager;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/** Job 31: edit profile. */
public class ProfileEditJobsTest extends AppTestBase {

    @Test
    public void changedUsernameAndAboutReachTheServerTheSessionAndTheProfile() throws Exception {
        MainActivity_ a = ownProfile();
        // Waits for the profile fetch before nulling the field, so the fetched member does not
        // bring the about-me text back.
        profileHeader(a);
        // a member sent without about-me text
        SessionManager.getInstance().getMember().aboutMe = null;
        View edit = openEditor(a);
        // A null about-me must open as empty text in the editor.
        assertEquals("", ((EditText) edit.findViewById(R.id.aboutMe)).getText().toString());
        EditText username = (EditText) edit.findViewById(R.id.username);
        assertEquals("testuser", username.getText().toString());
        assertEquals("test@example.com", ((EditText) edit.findViewById(R.id.email)).getText().toString());
        username.setText("river_walker");
        ((EditText) edit.findViewById(R.id.aboutMe)).setText("Evening walks now.");
        // Back is what saves the changes; no save button is pressed.
        a.onBackPressed();
        waitUntil("the editor closed", () -> a.getSupportFragmentManager().findFragmentByTag("editProfileFragment") == null);

        assertEquals("river_walker", server.store().member("m1").username);
        assertEquals("Evening walks now.", server.store().member("m1").aboutMe);
        MemberObject me = SessionManager.getInstance().getMember();
        assertEquals("river_walker", me.getName());
        assertEquals("Evening walks now.", me.aboutMe);
        // The email was not edited and must stay as it was.
        assertEquals("test@example.com", me.email);
        // The header's text gets a trailing space for its emoji spans.
        assertEquals("Evening walks now.", ((TextView) profileHeader(a).findViewById(R.id.aboutMe)).getText().toString().trim());
    }

    @Test
    public void takenUsernameStaysOnTheFieldAndBackWithoutChangesJustCloses() throws Exception {
        MainActivity_ a = ownProfile();
        View edit = openEditor(a);
        EditText username = (EditText) edit.findViewById(R.id.username);
        // A name the stub store already gives to another member, as the error below shows.
        username.setText("anna_k");
        a.onBackPressed();
        waitUntil("the error", () -> username.getError() != null);
        assertEquals("This user name is taken", username.getError().toString());
        assertNotNull(a.getSupportFragmentManager().findFragmentByTag("editProfileFragment"));
        // After the refused change neither the server nor the session holds the new name.
        assertEquals("testuser", server.store().member("m1").username);
        assertEquals("testuser", SessionManager.getInstance().getMember().getName());

        // Putting the old name back leaves nothing changed, so back closes the editor without a
        // save.
        username.setText("testuser");
        a.onBackPressed();
        idle(500);
        assertEquals(null, a.getSupportFragmentManager().findFragmentByTag("editProfileFragment"));
    }

    private MainActivity_ ownProfile() throws Exception {
        signIn("testuser", "testpassword");
        MainActivity_ a = launch(MainActivity_.class, new Intent(app, MainActivity_.class)).get();
        // The profile button opens the signed-in member's own profile.
        a.findViewById(R.id.profileBtn).performClick();
        return a;
    }

    private View openEditor(MainActivity_ a) throws Exception {
        profileHeader(a).findViewById(R.id.editProfile).performClick();
        idle(500);
        // The editor fragment is found by its tag once the 500 ms have passed.
        return a.getSupportFragmentManager().findFragmentByTag("editProfileFragment").getView();
    }

    /** The own profile's list header, once the profile's fetch (sent after the animation time) is back. */
    private View profileHeader(MainActivity_ a) throws Exception {
        idle(500);
        ListView list = (ListView) a.getSupportFragmentManager().findFragmentByTag("profileFragment").getView().findViewById(R.id.yappsContainer);
        waitUntil("the profile", () -> !((ProfileAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter()).isDownloading());
        // The outer adapter puts the header at position 0, so getView(0) returns the header view.
        return list.getAdapter().getView(0, null, list);
    }
}
