/*
 * Process-wide state for the app. On startup it enables the local datastore, initializes Parse and
 * ParseFacebookUtils and registers this installation, then keeps itself as a singleton so static
 * code can look up string resources. It also holds a foreground flag that callers set and the list
 * of ChatAdapters that the push receiver refreshes.
 */
package com.ralvotia.examifychat;

import android.app.Application;

import com.parse.Parse;
import com.parse.ParseFacebookUtils;
import com.parse.ParseInstallation;

import java.util.LinkedList;

public class ExamifyChatApplication extends Application {
    private static ExamifyChatApplication SINGLETON;
    private static boolean inForeground = true;
    private static LinkedList<ChatAdapter> chatAdapters = new LinkedList<>();

    @Override
    public void onCreate() {
        // Initialize the Parse SDK

        Parse.enableLocalDatastore(getApplicationContext());
        // Initialization comes after the local datastore is enabled; the pinning and
        // fromLocalDatastore queries elsewhere in the app rely on that store.
        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId("YOUR_PARSE_APPLICATION_ID")
                .clientKey("YOUR_PARSE_CLIENT_KEY")
                .server(getString(R.string.parse_server))
                .enableLocalDataStore()
                .build());
        ParseFacebookUtils.initialize(this);

        // Creates an entry for this installation in the Installation table.
        ParseInstallation.getCurrentInstallation().saveInBackground();

        super.onCreate();
        // SINGLETON is assigned only at the end of onCreate, so getStringResource, and any static
        // field that calls it, such as those in Examify and LoginException, cannot work before
        // this point.
        SINGLETON = this;
    }

    public static void setInForeground(boolean inForeground) {
        ExamifyChatApplication.inForeground = inForeground;
    }

    public static boolean isInForeground() {
        return inForeground;
    }

    public static void registerChatAdapter(ChatAdapter chatAdapter) {
        // Only appends, so registering the same adapter twice makes it refresh twice per push.
        chatAdapters.add(chatAdapter);
    }

    public static String getStringResource(int rId) {
        return SINGLETON.getResources().getString(rId);
    }

    public static LinkedList<ChatAdapter> getChatAdapters() {
        return chatAdapters;
    }

}
