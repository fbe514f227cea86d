/*
 * Base for the app's screens: it keeps the action bar at creation, tells the application on each
 * resume and pause whether one of its screens is in the foreground, and offers navigation that
 * swaps the current screen for another.
 */
package com.ralvotia.examifychat;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class BaseActivity extends Activity {

    protected ActionBar actionBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        actionBar = getActionBar();
    }

    @Override
    protected void onResume() {
        super.onResume();
        ExamifyChatApplication.setInForeground(true);
    }

    @Override
    protected void onPause() {
        ExamifyChatApplication.setInForeground(false);
        super.onPause();
    }

    /**
     * The current screen is finished after the start, so Back does not return to it.
     */
    protected void _goTo(Class<?> activity) {
        startActivity(new Intent(this, activity));
        finish();
    }

    protected void _goToChat() {
        _goTo(ChatActivity.class);
    }
}
