/*
 * Follows started intents until a screen starts no other, building each next screen from the very
 * intent that started it. Only visible views are printed, each text view with its id name, class,
 * text and hint.
 */
package com.ralvotia.examifychat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The start command (README): Robolectric, the app's host here, launches the launcher activity,
 *  follows the screens it opens, and prints the one that shows with its fields. */
public class Start extends ServerTest {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        Activity screen = Robolectric.setupActivity(ChatActivity.class);
        for (Intent next; (next = shadowOf(screen).getNextStartedActivity()) != null; ) {
            // The class name is looked up at run time, hence the unchecked cast to an Activity
            // class.
            screen = Robolectric.buildActivity((Class<Activity>) Class.forName(next.getComponent().getClassName()), next).setup().get();
        }
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        print(screen.findViewById(android.R.id.content));
    }

    private static void print(View view) {
        // A hidden view ends the walk for its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            // Each printed text view needs an id, since its entry name is looked up from it.
            System.out.println("  " + view.getResources().getResourceEntryName(view.getId()) + " ("
                    + view.getClass().getSimpleName() + "): " + ((TextView) view).getText() + " / " + ((TextView) view).getHint());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
