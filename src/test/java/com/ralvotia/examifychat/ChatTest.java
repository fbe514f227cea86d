/*
 * Drives ChatActivity against the server and checks the mentor and admin lists, the chat's
 * contents and order, mentor assignment, push handling in foreground and background, and the push
 * sent again at start-up. Messages reach the chat only once pinned locally, so the helpers either
 * pin a message as they create it or hand it to the push receiver.
 */
package com.ralvotia.examifychat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

public class ChatTest extends ServerTest {

    /** The texts of the list's items, once it shows count of them. */
    private static String shown(final ListView list, final int count, int textId) throws Exception {
        // The adapter loads in the background, so the count is polled; a list that settles on
        // another count times out.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == count);
        String texts = "";
        for (int i = 0; i < count; i++) {
            // Each text ends in ";", so two rows "a" and "b" give "a;b;".
            texts += ((TextView) list.getAdapter().getView(i, null, list).findViewById(textId)).getText() + ";";
        }
        return texts;
    }

    private static void tap(final ListView list, JSONObject user) throws Exception {
        final String id = user.getString("objectId");
        // A one-slot array is used because the lambda can only read effectively final locals; if
        // the id appears twice, the later row wins.
        final int[] at = { -1 };
        waitFor(() -> {
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                if (id.equals(((ParseObject) list.getAdapter().getItem(i)).getObjectId())) at[0] = i;
            }
            return at[0] >= 0;
        });
        // The row is built afresh and clicked, so this relies on the row's own click listener;
        // ListView item listeners are not triggered this way.
        list.getAdapter().getView(at[0], null, list).performClick();
    }

    private static String message(JSONObject from, JSONObject to, String text, boolean pin) throws Exception {
        // With pin set, the message is fetched and pinned so ChatAdapter's local query finds it;
        // without it, the message exists only on the server, like a message still to arrive by
        // push.
        String id = create("ChatMessage", "from", pointer("_User", from), "to", pointer("_User", to), "message", text).getString("objectId");
        if (pin) ParseQuery.getQuery("ChatMessage").get(id).pin();
        return id;
    }

    private static void receive(JSONObject data) {
        new ExamifyChatBroadcastReceiver().onReceive(RuntimeEnvironment.getApplication(), new Intent().putExtra("com.parse.Data", data.toString()));
    }

    @Test
    public void mentorSeesOwnMenteesMostNewChatsFirst() throws Exception {
        JSONObject mentor = user("isMentor", true);
        // New-chat counts of 1 and 5 mean Busy Mentee must come first; Other Mentee belongs to
        // another mentor and must not appear.
        user("mentor", pointer("_User", mentor), "name", "Quiet Mentee", "newChats", 1);
        user("mentor", pointer("_User", mentor), "name", "Busy Mentee", "newChats", 5);
        user("mentor", pointer("_User", user("isMentor", true)), "name", "Other Mentee");
        become(mentor);

        ChatActivity activity = Robolectric.setupActivity(ChatActivity.class);
        ListView people = (ListView) activity.findViewById(R.id.list_people);
        assertEquals("Busy Mentee;Quiet Mentee;", shown(people, 2, R.id.txt_name));
        people.getAdapter().getView(0, null, people).performClick();
        assertTrue(((ListView) activity.findViewById(R.id.list_chat)).getAdapter() instanceof ChatAdapter);
    }

    @Test
    public void chatShowsTheMessagesWithTheChosenUserOldestFirst() throws Exception {
        JSONObject mentor = user("isMentor", true), mentee = user("mentor", pointer("_User", mentor));
        // A message between another user and the mentor, which the chat with this mentee must
        // leave out.
        message(user(), mentor, "elsewhere", true);
        message(mentor, mentee, "first", true);
        message(mentee, mentor, "second", true);
        become(mentor);

        ChatActivity activity = Robolectric.setupActivity(ChatActivity.class);
        activity.drawChat(ParseUser.getQuery().get(mentee.getString("objectId")));
        assertEquals("first;second;", shown((ListView) activity.findViewById(R.id.list_chat), 2, android.R.id.text1));
    }

    @Test
    public void adminAssignsAMentor() throws Exception {
        JSONObject mentee = user("isMentor", false), mentor = user("isMentor", true);
        // This user is both admin and mentor; ChatActivity checks admin first, so the mentee list
        // with assignment is shown.
        become(user("isAdmin", true, "isMentor", true));
        ChatActivity activity = Robolectric.setupActivity(ChatActivity.class);
        ListView people = (ListView) activity.findViewById(R.id.list_people);

        tap(people, mentee);
        assertTrue(people.getAdapter() instanceof MentorsAdapter);
        tap(people, mentor);
        // The server now holds the mentor pointer on the mentee, and the people list is back to
        // mentees.
        assertEquals(mentor.getString("objectId"), rest("GET", "users/" + mentee.getString("objectId"), null)
                .getJSONObject("mentor").getString("objectId"));
        assertFalse(people.getAdapter() instanceof MentorsAdapter);
    }

    @Test
    public void pushedMessageIsPinnedShownCountedAndNotifiedInBackground() throws Exception {
        final JSONObject mentor = user("isMentor", true), mentee = user("mentor", pointer("_User", mentor));
        become(mentor);
        ActivityController<ChatActivity> controller = Robolectric.buildActivity(ChatActivity.class).setup();
        tap((ListView) controller.get().findViewById(R.id.list_people), mentee);
        ListView chat = (ListView) controller.get().findViewById(R.id.list_chat);
        final ShadowNotificationManager notifications = shadowOf((NotificationManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));

        // Pausing marks the app as in the background, which is what makes the push raise a
        // notification.
        controller.pause();
        // The message is not pinned, so it can appear only through the receiver.
        receive(json("objectId", message(mentee, mentor, "hello", false)));
        assertEquals("hello;", shown(chat, 1, android.R.id.text1));
        waitFor(() -> ParseUser.getQuery().fromLocalDatastore().get(mentee.getString("objectId")).getInt("newChats") == 1);
        waitFor(() -> notifications.size() == 1);
        Intent open = shadowOf(notifications.getAllNotifications().get(0).contentIntent).getSavedIntent();
        assertEquals(ChatActivity.class.getName(), open.getComponent().getClassName());

        // Back in the foreground, the next push still reaches the chat but adds no notification,
        // so the count stays at 1.
        controller.resume();
        receive(json("objectId", message(mentee, mentor, "again", false)));
        shown(chat, 2, android.R.id.text1);
        assertEquals(1, notifications.size());
    }

    @Test
    public void pushWithoutObjectIdChangesNothing() throws Exception {
        become(user("isMentor", true));
        // A push with only an alert has no object id, so nothing is pinned locally.
        receive(json("alert", "hello"));
        assertEquals(0, ParseQuery.getQuery("ChatMessage").fromLocalDatastore().count());
    }

    @Test
    public void downtimeRecoveryPushesTheNewerMessagesAgain() throws Exception {
        JSONObject mentor = user("isMentor", true), mentee = user("mentor", pointer("_User", mentor));
        // Only the older message is pinned; starting the chat screen must push the unpinned newer
        // one again and leave the older one out.
        String older = message(mentee, mentor, "older", true), newer = message(mentee, mentor, "newer", false);
        become(mentor);

        Robolectric.setupActivity(ChatActivity.class);
        waitFor(() -> rest("GET", "classes/_PushStatus?limit=1000", null).toString().contains(newer));
        assertFalse(rest("GET", "classes/_PushStatus?limit=1000", null).toString().contains(older));
    }
}
