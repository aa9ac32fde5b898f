/*
 * Opens the register screen of LoginActivity and presses the header's done button with different
 * field contents to check the required and required-email rules. Each failing field shows its
 * error text, ending in a newline, and a right-hand error icon; fields that pass show neither.
 * Only when every field passes does a request go out, seen as the new member appearing in the test
 * server's store.
 */
package com.brisatix.utilities.views;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.brisatix.AppTestBase;
import com.brisatix.R;
import com.brisatix.activities.LoginActivity_;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/**
 * The field rules (required, required email) as the register screen applies them before it sends.
 */
public class EditTextWithValidationTest extends AppTestBase {

    private static View fragmentView(FragmentActivity activity, int containerId) {
        return activity.getSupportFragmentManager().findFragmentById(containerId).getView();
    }

    @Test
    public void registerMarksEachBadFieldAndSendsOnlyWhenAllPass() throws Exception {
        LoginActivity_ activity = launch(LoginActivity_.class, new Intent(app, LoginActivity_.class)).get();
        // Register is reached through the choose screen; the idle lets the fragment transaction
        // finish before its views are looked up.
        fragmentView(activity, R.id.chooseFragment).findViewById(R.id.registerBtn).performClick();
        idle(500);
        View register = fragmentView(activity, R.id.registerFragment);
        View done = fragmentView(activity, R.id.header).findViewById(R.id.rightBtn);
        EditTextWithValidation name = (EditTextWithValidation) register.findViewById(R.id.name);
        EditTextWithValidation username = (EditTextWithValidation) register.findViewById(R.id.username);
        EditTextWithValidation email = (EditTextWithValidation) register.findViewById(R.id.email);
        EditTextWithValidation password = (EditTextWithValidation) register.findViewById(R.id.password);
        // Error texts end with a newline, so the expected strings add one.
        String empty = app.getString(R.string.FIELD_CANT_BE_EMPTY) + "\n";

        username.setText("val_id");
        email.setText("not-an-email");
        done.performClick();
        assertEquals(empty, name.getError().toString());
        assertEquals(empty, password.getError().toString());
        assertEquals(app.getString(R.string.EMAIL_NOT_VALID) + "\n", email.getError().toString());
        // Index 2 of getCompoundDrawables is the right-hand drawable, where the error icon
        // appears.
        assertNotNull(email.getCompoundDrawables()[2]);
        assertNull(username.getError());
        assertNull(username.getCompoundDrawables()[2]);
        // No dialog means the register request was not started.
        assertNull("nothing is sent", ShadowDialog.getLatestDialog());

        // An empty email field says only that it is empty.
        email.setText("");
        done.performClick();
        // An empty email gets only the empty-field error, not the invalid-email one.
        assertEquals(empty, email.getError().toString());

        name.setText("Val Id");
        email.setText("val@example.com");
        password.setText("secret");
        done.performClick();
        assertNull(email.getError());
        assertNull(email.getCompoundDrawables()[2]);
        assertNull(name.getError());
        // The request is sent asynchronously, so the test waits for the member to appear on the
        // server.
        waitUntil("the new account", () -> server.store().memberByLogin("val_id") != null);
    }
}
