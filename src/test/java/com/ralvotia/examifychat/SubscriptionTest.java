/*
 * Tests coupons, subscription expiry and the weekly call limit against the server. Each test
 * instance draws a random subscription type so that rows left from earlier runs do not match,
 * since reset deletes only users.
 */
package com.ralvotia.examifychat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

public class SubscriptionTest extends ServerTest {

    /**
     * Milliseconds in a day: 86,400,000.
     */
    private static final long DAY = 24L * 3600 * 1000;
    private final int type = (int) (Math.random() * 1000000);

    @Test
    public void knownCouponSubscribesAndOpensTheChat() throws Exception {
        JSONObject subscription = create("Subscription", "type", type, "days", 30, "minutes", 60);
        String code = "CODE" + type;
        create("Coupon", "code", code, "subscription", pointer("Subscription", subscription));
        final JSONObject user = user();
        become(user);

        CouponActivity activity = Robolectric.setupActivity(CouponActivity.class);
        EditText coupon = (EditText) activity.findViewById(R.id.coupon_code);
        View apply = activity.findViewById(R.id.btn_coupon_apply);
        // Apply starts hidden while the code is empty and is visible once a code is entered.
        assertEquals(View.GONE, apply.getVisibility());
        coupon.setText("UNKNOWN" + type);
        // An unknown code opens nothing and leaves the screen as it is.
        apply.performClick();
        assertEquals(View.VISIBLE, apply.getVisibility());
        assertNull(shadowOf(activity).getNextStartedActivity());

        coupon.setText(code);
        // A known code opens the chat, pins the subscription locally and saves the type and
        // renewal date on the user on the server.
        apply.performClick();
        assertEquals(ChatActivity.class.getName(), nextScreen(activity));
        waitFor(() -> ParseQuery.getQuery("Subscription").fromLocalDatastore().whereEqualTo("type", type).count() == 1);
        waitFor(() -> rest("GET", "users/" + user.getString("objectId"), null).optInt("subscriptionType") == type);
        assertTrue(rest("GET", "users/" + user.getString("objectId"), null).has("lastRenewal"));

        activity = Robolectric.setupActivity(CouponActivity.class);
        // Back on the coupon screen also leads to the chat.
        activity.onBackPressed();
        assertEquals(ChatActivity.class.getName(), nextScreen(activity));
    }

    @Test
    public void checkSubscriptionTellsExpiredFromRenewed() throws Exception {
        create("Subscription", "type", type, "days", 30, "minutes", 60);
        final List<String> heard = new ArrayList<>();
        // Both handlers run on the main looper and record which one fired, so the order in heard
        // shows each result.
        Handler expired = new Handler(Looper.getMainLooper(), msg -> heard.add("expired"));
        Handler renewed = new Handler(Looper.getMainLooper(), msg -> heard.add("renewed"));
        // 31 days since renewal on a 30-day subscription is expired; 29 days is still within it.
        Examify.checkSubscription(become(user("subscriptionType", type, "lastRenewal", date(31 * DAY))), expired, renewed);
        waitFor(() -> heard.size() == 1);
        Examify.checkSubscription(become(user("subscriptionType", type, "lastRenewal", date(29 * DAY))), expired, renewed);
        waitFor(() -> heard.size() == 2);
        assertEquals("[expired, renewed]", heard.toString());
    }

    @Test
    public void callsAreAllowedUnderTheWeeklyMinutes() throws Exception {
        JSONObject mentee = user();
        // This mentee has 20 + 15 = 35 minutes; the 50-minute call belongs to another user.
        create("Call", "mentee", pointer("_User", mentee), "minutes", 20);
        create("Call", "mentee", pointer("_User", mentee), "minutes", 15);
        create("Call", "mentee", pointer("_User", user()), "minutes", 50);
        ParseUser user = become(mentee);
        // A subscription with 40 weekly minutes, pinned only on the device.
        ParseObject subscription = new ParseObject("Subscription");
        subscription.put("minutes", 40);
        subscription.pin();

        assertEquals(35, Examify.minutesSpentThisWeek(user));
        assertTrue(Examify.allowCall(user));
        // Another 5 minutes brings the total to 40, which is no longer under the limit of 40, so
        // the call is refused.
        create("Call", "mentee", pointer("_User", mentee), "minutes", 5);
        assertFalse(Examify.allowCall(user));
    }
}
