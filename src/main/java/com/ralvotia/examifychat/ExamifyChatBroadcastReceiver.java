/*
 * Handles Parse push broadcasts that carry a chat message id. It fetches that ChatMessage, pins it
 * locally and, once the pin completes, reloads every registered ChatAdapter so open lists show the
 * message. Alongside that it increments the sender's newChats counter on the local copy and, when
 * the app is not in the foreground, posts a notification that opens ChatActivity. Because
 * onReceive is overridden without calling super, the receiver's default push handling does not
 * run.
 */
package com.ralvotia.examifychat;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParsePushBroadcastReceiver;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.LinkedList;

import org.json.JSONException;
import org.json.JSONObject;

public class ExamifyChatBroadcastReceiver extends ParsePushBroadcastReceiver {

    private static String TAG = "Receiver";

    @Override
    public void onReceive(final Context context, Intent intent) {
        String objectId = null;
        try {
            // The payload is JSON under "com.parse.Data". If it is malformed or lacks objectId,
            // the error is logged, objectId stays null and the push is ignored.
            objectId = new JSONObject(intent.getStringExtra("com.parse.Data")).getString("objectId");
        } catch (JSONException e) {
            Log.e(TAG, e.toString());
        }

        if (objectId != null) {
            ParseQuery<ParseObject> chatQuery = new ParseQuery<>("ChatMessage");
            chatQuery.whereEqualTo("objectId", objectId);
            chatQuery.getFirstInBackground(new GetCallback<ParseObject>() {
                @Override
                public void done(final ParseObject chatMessage, ParseException e) {
                    if (e != null || chatMessage == null) {
                        if (e != null) Log.e(TAG, e.toString());
                        return;
                    }

                    // Adapters are reloaded inside the pin's callback, after the message is stored
                    // locally. The callback's exception is not checked, so the reload happens even
                    // when pinning failed.
                    chatMessage.pinInBackground(new SaveCallback() {
                        @Override
                        public void done(ParseException e) {
                            LinkedList<ChatAdapter> chatAdapters = ExamifyChatApplication.getChatAdapters();
                            for (ChatAdapter chatAdapter : chatAdapters) {
                                chatAdapter.loadObjects();
                                chatAdapter.notifyDataSetChanged();
                            }
                        }
                    });

                    //Increment newChats on the locally stored sender.
                    ParseQuery<ParseUser> localQuery = ParseUser.getQuery();
                    localQuery.fromLocalDatastore();

                    // The sender is looked up by id in the local datastore only; if it is not
                    // pinned, the error is logged and no counter changes. The increment is not
                    // saved here, and MenteesAdapter sorts by newChats descending, so senders with
                    // more new chats rise in that list.
                    localQuery.getInBackground(chatMessage.getParseObject("from").getObjectId(), new GetCallback<ParseUser>() {
                        @Override
                        public void done(ParseUser parseUser, ParseException e) {
                            if (e == null) parseUser.increment("newChats");
                            else Log.e(TAG, e.toString());
                        }
                    });

                    // Notifies only while the app is in the background; in the foreground the
                    // adapter refresh is the only visible effect.
                    if (!ExamifyChatApplication.isInForeground()) {
                        Log.d(TAG, "In Foreground!");
                        Intent resultIntent = new Intent(context, ChatActivity.class);
                        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and
                        // updates it each time rather than creating a new one.
                        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                        NotificationCompat.Builder mBuilder =
                                new NotificationCompat.Builder(context)
                                        .setSmallIcon(R.mipmap.ic_launcher)
                                        .setContentTitle("New message from your mentor")
                                        .setContentText(chatMessage.getString("message"))
                                        .setContentIntent(pendingIntent);

                        // The literal 001 is octal for 1. A fixed id means each new message
                        // notification replaces the previous one instead of stacking.
                        int mNotificationId = 001;

                        NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                        mNotifyMgr.notify(mNotificationId, mBuilder.build());
                    }
                }
            });
        }
    }
}
