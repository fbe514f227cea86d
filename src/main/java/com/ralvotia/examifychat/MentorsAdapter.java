/*
 * Mentor-picking variant of MenteesAdapter. It lists local users flagged isMentor, and a tap
 * assigns the tapped mentor to the mentee given through setMentee, then tells ChatActivity the
 * assignment happened.
 */
package com.ralvotia.examifychat;

import android.content.Context;
import android.util.Log;

import com.parse.ParseQuery;
import com.parse.ParseUser;

public class MentorsAdapter extends MenteesAdapter {

    private static String TAG = "MentorsAdapter";
    private ParseUser mentee;

    public MentorsAdapter(Context context) {
        super(context, QUERY_MENTORS);

        Log.d(TAG, "Count: " + this.getCount());
    }

    /**
     * Hides MenteesAdapter.prepareQuery and is reached only through the explicit call in the
     * mentor branch of _prepareQuery. No ordering method of its own exists, so the inherited
     * newChats-descending order applies.
     */
    protected static void prepareQuery(ParseQuery<ParseUser> query) {
        Log.d(TAG, "Query Prepared");
        query.whereEqualTo("isMentor", true);
    }

    public void setMentee(ParseUser mentee) {
        this.mentee = mentee;
    }

    public ParseUser getMentee() {
        return mentee;
    }

    @Override
    protected void performOnClickAction(ParseUser mentor) {
        // setMentee is expected to have been called before a tap; the mentee field is passed to
        // assignMentor as it stands.
        if (context instanceof ChatActivity) {
            ChatActivity chatActivity = (ChatActivity) context;
            chatActivity.assignMentor(mentee, mentor);
            chatActivity.onMentorAssignment();
        }
    }
}
