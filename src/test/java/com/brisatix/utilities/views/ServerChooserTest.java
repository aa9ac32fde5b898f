/*
 * Checks ServerChooser's stored address: before any set here it is the test server's base URL; a
 * set value is trimmed; a blank or null value makes it the first entry of host_addresses.
 */
package com.brisatix.utilities.views;

import com.brisatix.AppTestBase;
import com.brisatix.R;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** The server address behind job 38. */
public class ServerChooserTest extends AppTestBase {

    @Test
    public void defaultIsTheFirstListedHostAndBlankGoesBackToIt() {
        String first = app.getResources().getStringArray(R.array.host_addresses)[0];
        assertEquals(server.baseUrl(), ServerChooser.getHostAddress(app));
        // Whitespace only counts as blank after trimming.
        ServerChooser.setHostAddress(app, "   ");
        assertEquals(first, ServerChooser.getHostAddress(app));
        ServerChooser.setHostAddress(app, " http://localhost:9 ");
        assertEquals("http://localhost:9", ServerChooser.getHostAddress(app));
        ServerChooser.setHostAddress(app, null);
        assertEquals(first, ServerChooser.getHostAddress(app));
    }
}
