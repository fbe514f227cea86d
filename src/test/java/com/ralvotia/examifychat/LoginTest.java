/*
 * Tests the login screen and the start-up routing. A right password makes the user current, gives
 * a mentee a mentor and opens the chat, while a wrong one toasts the login error. ChatActivity
 * sends each kind of user to its own screen.
 */
package com.ralvotia.examifychat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.widget.EditText;

import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends ServerTest {

    /**
     * Fills both fields and clicks login; the helper's users all have the password "secret".
     */
    private LoginActivity logIn(JSONObject user, String password) throws Exception {
        LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
        ((EditText) activity.findViewById(R.id.email)).setText(user.getString("email"));
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        activity.findViewById(R.id.btn_login).performClick();
        return activity;
    }

    @Test
    public void rightPasswordLogsInWithAMentor() throws Exception {
        // A mentor is made first so that one exists to be assigned at login.
        user("isMentor", true);
        JSONObject mentee = user();
        LoginActivity activity = logIn(mentee, "secret");

        assertEquals(mentee.getString("objectId"), ParseUser.getCurrentUser().getObjectId());
        assertNotNull(ParseUser.getCurrentUser().getParseUser("mentor"));
        assertEquals(ChatActivity.class.getName(), nextScreen(activity));
    }

    @Test
    public void wrongPasswordShowsTheLoginError() throws Exception {
        LoginActivity activity = logIn(user(), "wrong");

        assertNull(ParseUser.getCurrentUser());
        assertEquals(activity.getString(R.string.error_login), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void startRoutesEachUserToItsScreen() throws Exception {
        assertEquals(LoginActivity.class.getName(), nextScreen(Robolectric.setupActivity(ChatActivity.class)));

        // Changing only the phone to "12345" leaves the profile unfinished, so the signup screen
        // opens.
        become(user("phone", "12345"));
        assertEquals(SignupActivity.class.getName(), nextScreen(Robolectric.setupActivity(ChatActivity.class)));

        // Subscription rows outlive the test because reset deletes only users, so a random type
        // keeps earlier rows from matching.
        int type = (int) (Math.random() * 1000000);
        create("Subscription", "type", type, "days", 30, "minutes", 60);
        // Renewed 31 days ago on a 30-day subscription, so the check finds it expired.
        become(user("subscriptionType", type, "lastRenewal", date(31L * 24 * 3600 * 1000)));
        assertEquals(CouponActivity.class.getName(), nextScreen(Robolectric.setupActivity(ChatActivity.class)));
    }
}
