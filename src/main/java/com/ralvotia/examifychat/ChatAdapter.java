/*
 * Lists the chat messages held on this device that passed between the signed-in user and one other
 * user, oldest first, showing each message's text. The factory rebuilds the query on every load,
 * and the adapter registers itself with the application.
 */
package com.ralvotia.examifychat;

import android.content.Context;

import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseQueryAdapter;
import com.parse.ParseUser;

import java.util.Arrays;

public class ChatAdapter extends ParseQueryAdapter<ParseObject> {

    public ChatAdapter(Context context, final ParseUser user) {
        super(context, new ParseQueryAdapter.QueryFactory<ParseObject>() {
            @Override
            public ParseQuery<ParseObject> create() {
                // The current user is read each time a query runs, not when the adapter is made.
                ParseUser currentUser = ParseUser.getCurrentUser();
                ParseQuery<ParseObject> sent = ParseQuery.getQuery("ChatMessage");
                sent.whereEqualTo("from", currentUser).whereEqualTo("to", user);
                ParseQuery<ParseObject> received = ParseQuery.getQuery("ChatMessage");
                received.whereEqualTo("from", user).whereEqualTo("to", currentUser);

                ParseQuery<ParseObject> query = ParseQuery.or(Arrays.asList(sent, received));
                query.fromLocalDatastore();
                query.orderByAscending("createdAt");

                return query;
            }
        });

        setTextKey("message");
        ExamifyChatApplication.registerChatAdapter(this);
    }
}
