/*
 * Builds test data on the server through its REST interface, switches the app's session to a
 * chosen user, and uses waitFor to drive the main looper while polling for the results of
 * background work. Users made through user() are recorded and deleted after each test, and the
 * app's chat adapters and Parse's static state are cleared at the same point; rows of other
 * classes stay on the server.
 */
package com.ralvotia.examifychat;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.parse.ParseReset;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

/** Runs the app in Robolectric against the server that stubs/start serves; makes test data there with the master key. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {

    /**
     * Static, so it holds the ids across calls; reset empties it once each user has been deleted.
     */
    private static final List<String> users = new ArrayList<>();

    @After
    public void reset() throws Exception {
        ExamifyChatApplication.getChatAdapters().clear();
        ParseReset.reset();
        for (String user : users) rest("DELETE", "users/" + user, null);
        users.clear();
    }

    /**
     * Returns the parsed JSON body; for a status of 400 or above it reads the error stream, so a
     * failed request yields the server's error object rather than an exception.
     */
    static JSONObject rest(String method, String path, JSONObject body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:1337/parse/" + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("X-Parse-Application-Id", "YOUR_PARSE_APPLICATION_ID");
        c.setRequestProperty("X-Parse-Master-Key", "local-master-key");
        c.setRequestProperty("Content-Type", "application/json");
        if (body != null) {
            c.setDoOutput(true);
            c.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    static JSONObject create(String className, Object... fields) throws Exception {
        return rest("POST", "classes/" + className, json(fields));
    }

    /** A signed-up mentee with password "secret", unless the fields say otherwise. */
    static JSONObject user(Object... fields) throws Exception {
        String email = UUID.randomUUID().toString().substring(0, 8) + "@test.examify";
        JSONObject user = json("username", email, "email", email, "password", "secret", "name", "Name " + email,
                "phone", "9876543210", "location", "Pune");
        // Fields given later override the defaults, e.g. user("phone", "12345") replaces the valid
        // phone.
        for (int i = 0; i < fields.length; i += 2) user.put((String) fields[i], fields[i + 1]);
        JSONObject saved = rest("POST", "users", user);
        users.add(saved.getString("objectId"));
        // Returns the request fields plus objectId and sessionToken, so callers still have the
        // email and password.
        return user.put("objectId", saved.getString("objectId")).put("sessionToken", saved.getString("sessionToken"));
    }

    static JSONObject json(Object... fields) throws Exception {
        JSONObject json = new JSONObject();
        for (int i = 0; i < fields.length; i += 2) json.put((String) fields[i], fields[i + 1]);
        return json;
    }

    static JSONObject pointer(String className, JSONObject object) throws Exception {
        return json("__type", "Pointer", "className", className, "objectId", object.getString("objectId"));
    }

    static ParseUser become(JSONObject user) throws Exception {
        return ParseUser.become(user.getString("sessionToken"));
    }

    /** The screen that the activity opens next. */
    static String nextScreen(final Activity activity) throws Exception {
        final Intent[] next = new Intent[1];
        // The lambda stores each intent it polls, so the first non-null one is kept.
        waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0].getComponent().getClassName();
    }

    static JSONObject date(long millisAgo) throws Exception {
        // A Parse Date field that many milliseconds before now, e.g. date(31L * 24 * 3600 * 1000)
        // for 31 days ago.
        return json("__type", "Date", "iso", Instant.now().minusMillis(millisAgo).toString());
    }

    /** Runs the main looper until the condition holds, for at most 15 s. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            // Fails the test once 15 s have passed without the condition holding.
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            // Idling runs the tasks queued on the main thread, such as handler messages, and the
            // sleep gives background threads time to progress.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }
}
