/*
 * Tests the signup screen and the profile checks behind it. Submit appears only after a year is
 * chosen, a bad name is refused with a toast and nothing is saved, and a good profile is saved and
 * opens the chat. The phone, year and name rules are then checked one by one.
 */
package com.ralvotia.examifychat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

public class SignupTest extends ServerTest {

    @Test
    public void submitSavesAGoodProfileOnly() throws Exception {
        JSONObject user = user("name", "Nobody");
        become(user);
        SignupActivity activity = Robolectric.setupActivity(SignupActivity.class);
        View submit = activity.findViewById(R.id.btn_submit);
        assertEquals(View.GONE, submit.getVisibility());
        ((Spinner) activity.findViewById(R.id.spinner_year)).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, submit.getVisibility());

        ((EditText) activity.findViewById(R.id.phone)).setText("+91 99887 76655");
        ((EditText) activity.findViewById(R.id.location)).setText("Mumbai");
        // "Nobody" is a single word, so the name check fails and the server keeps the old name.
        submit.performClick();
        assertEquals(String.format(activity.getString(R.string.error_signup), "name"), ShadowToast.getTextOfLatestToast());
        assertEquals("Nobody", rest("GET", "users/" + user.getString("objectId"), null).getString("name"));

        ((EditText) activity.findViewById(R.id.name)).setText("Asha Rao");
        submit.performClick();
        assertEquals(ChatActivity.class.getName(), nextScreen(activity));
        final String path = "users/" + user.getString("objectId");
        // The profile is saved in the background, so the server is polled until the new name
        // appears.
        waitFor(() -> rest("GET", path, null).optString("name").equals("Asha Rao"));
        JSONObject saved = rest("GET", path, null);
        // The phone is stored as typed, and the second year entry is the current year.
        assertEquals("+91 99887 76655 Mumbai " + Calendar.getInstance().get(Calendar.YEAR),
                saved.getString("phone") + " " + saved.getString("location") + " " + saved.getInt("year"));
    }

    @Test
    public void phoneNeedsTenDigitsOrAnIndianPrefix() {
        // Ten digits pass alone, after a leading 0, or after +91; eleven digits starting with 1,
        // another country prefix, nine digits and null all fail.
        assertTrue(Examify.isValidPhone("98765 43210"));
        assertTrue(Examify.isValidPhone("098765-43210"));
        assertTrue(Examify.isValidPhone("+91 98765 43210"));
        assertFalse(Examify.isValidPhone("19876543210"));
        assertFalse(Examify.isValidPhone("+44 98765 43210"));
        assertFalse(Examify.isValidPhone("987654321"));
        assertFalse(Examify.isValidPhone(null));
    }

    @Test
    public void yearIsThisOrOneOfTheNextTwo() {
        int year = Calendar.getInstance().get(Calendar.YEAR);
        // Valid years run from the current year to two years on, both ends included.
        assertTrue(Examify.isValidYear(year) && Examify.isValidYear(year + 2));
        assertFalse(Examify.isValidYear(year - 1) || Examify.isValidYear(year + 3));
    }

    @Test
    public void nameNeedsTwoWordsAndSixCharacters() {
        // "Asharao" has seven characters but one word, and "A Rao" has two words but five
        // characters, so each breaks one rule.
        for (String name : new String[] { "Asharao", "A Rao" }) {
            ParseUser user = new ParseUser();
            user.put("name", name);
            try {
                Examify.signup(user);
                fail(name);
            } catch (SignupException e) {
                assertTrue(e.getMessage().contains("name"));
            }
        }
    }
}
