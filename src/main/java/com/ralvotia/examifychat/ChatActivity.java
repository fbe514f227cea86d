/*
 * Routes the current user and fills the screen to match. No session goes to login, an unfinished
 * profile goes to signup, and a plain mentee goes to the coupon screen if they have no renewal
 * date or if the subscription check answers. Otherwise admins see the mentees and then a mentor
 * picker, mentors see their own mentees, and a mentee goes straight to the chat with their mentor.
 */
package com.ralvotia.examifychat;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseUser;

import java.util.HashMap;

public class ChatActivity extends BaseActivity {

    private ListView listPeople, listChat;
    private boolean isAdmin;

    private static String TAG = "ChatActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ParseUser currentUser = ParseUser.getCurrentUser();
        if (currentUser == null) {
            _goTo(LoginActivity.class);
            return;
        }
        if (!Examify.isSignedUp(currentUser)) {
            _goTo(SignupActivity.class);
            return;
        }

        boolean isMentor = currentUser.getBoolean("isMentor");
        isAdmin = currentUser.getBoolean("isAdmin");
        if (!isMentor && !isAdmin) {
            if (currentUser.getDate("lastRenewal") == null) {
                _goTo(CouponActivity.class);
                return;
            }
            // The handler is bound to the main looper, so its message is handled only after this
            // onCreate has built the lists; any message it gets sends the user to the coupon
            // screen.
            Examify.checkSubscription(currentUser, new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    _goTo(CouponActivity.class);
                }
            });
        }

        setContentView(R.layout.activity_chat);
        listPeople = (ListView) findViewById(R.id.list_people);
        listChat = (ListView) findViewById(R.id.list_chat);

        // Admin is checked before mentor, so a user with both flags gets the admin view.
        if (isAdmin) listPeople.setAdapter(new MenteesAdapter(this, true));
        else if (isMentor) listPeople.setAdapter(new MenteesAdapter(this));
        else drawChat(currentUser.getParseUser("mentor"));

        Examify.downtimeRecovery();
    }

    /**
     * For an admin the tapped user is a mentee, and the list becomes a mentor picker for that
     * mentee; anyone else gets the chat with that user, with the people list hidden.
     */
    public void drawChat(ParseUser user) {
        if (isAdmin) {
            MentorsAdapter mentorsAdapter = new MentorsAdapter(this);
            mentorsAdapter.setMentee(user);
            listPeople.setAdapter(mentorsAdapter);
            return;
        }

        listPeople.setVisibility(View.GONE);
        listChat.setVisibility(View.VISIBLE);
        listChat.setAdapter(new ChatAdapter(this, user));
    }

    public void assignMentor(ParseUser mentee, ParseUser mentor) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("mentee", mentee.getObjectId());
        params.put("mentor", mentor.getObjectId());

        // callFunction waits for the server's answer; a failure is only logged, so callers learn
        // nothing of it.
        try {
            ParseCloud.callFunction("assignMentor", params);
        } catch (ParseException pe) {
            Log.e(TAG, pe.toString());
        }
    }

    public void onMentorAssignment() {
        listPeople.setAdapter(new MenteesAdapter(this, true));
    }
}
