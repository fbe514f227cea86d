/*
 * Static helpers that talk to the Parse backend: cloud functions for login, detail import, mentor
 * lookup, coupon redemption and downtime recovery, plus local checks on signup fields.
 * Subscription state lives on the current ParseUser's subscriptionType and lastRenewal fields.
 * applyCoupon writes them, checkSubscription reads them to compute expiry, and allowCall compares
 * this week's summed Call minutes against the minute allowance of the locally pinned Subscription.
 * Several methods call Parse synchronously and so block their thread, and most backend errors are
 * logged rather than thrown.
 */
package com.ralvotia.examifychat;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.parse.GetCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.RefreshCallback;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class Examify {

    private static String TAG = "Examify/login";
    /**
     * This resource lookup runs when the class loads, so ExamifyChatApplication.onCreate must
     * already have set its singleton before Examify is first used.
     */
    private static String RESPONSE_ERROR_LOGIN = ExamifyChatApplication.getStringResource(R.string.error_login);

    public static final String URL_BUY_SUB_1 = ExamifyChatApplication.getStringResource(R.string.url_buy_sub_1);
    public static final String URL_BUY_SUB_2 = ExamifyChatApplication.getStringResource(R.string.url_buy_sub_2);

    /**
     * A location minimum of 0 means any non-empty location passes isValidLocation.
     */
    private static int MIN_LEN_NAME = 6,
                       MIN_LEN_LOCATION = 0;

    /**
     * @throws LoginException
     */

    public static ParseUser login(String email, String password) throws LoginException {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("email", email);
        params.put("password", password);

        ParseUser user = null;
        try {
            user = ParseCloud.callFunction("login", params);
        } catch (ParseException pe) {
            // Only an exception whose text contains the login-error string becomes LoginException.
            // Any other Parse failure is logged and the method returns null, so callers must
            // handle a null user as well as the exception.
            if (pe.toString().contains(RESPONSE_ERROR_LOGIN)) throw new LoginException();
            else Log.e(TAG, pe.toString());
        }

        return user;
    }

    public static void importDetails(String email) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("email", email);

        try {
            ParseCloud.callFunction("importDetails", params);
        } catch (ParseException pe) {
            Log.e(TAG, pe.toString());
        }
    }

    /**
     * @throws SignupException
     */

    public static void signup(ParseUser user) throws SignupException {

        // Checks run in the order name, phone, location, year, and the first failure throws with
        // that field's key. A name must contain a space and have at least 6 characters, so "Al Bo"
        // (5 characters) fails before the phone is even looked at.
        String name = user.getString("name"),
               phone = user.getString("phone"),
               location = user.getString("location");

        int year = user.getInt("year");

        if (!name.contains(" ") || name.length() < MIN_LEN_NAME) throw new SignupException("name");
        else if (!Examify.isValidPhone(phone)) throw new SignupException("phone");
        else if (!Examify.isValidLocation(location)) throw new SignupException("location");
        else if (!Examify.isValidYear(year)) throw new SignupException("year");

        // The save is started in the background and not awaited, so the method returns before the
        // data reaches the server.
        user.saveInBackground();
    }

    public static void getMentor(String email) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("email", email);

        try {
            // The cloud function's result is discarded; only a failure leaves a trace, in the log.
            ParseCloud.callFunction("getMentor", params);
        } catch (ParseException pe) {
            Log.e(TAG, pe.toString());
        }
    }

    public static boolean applyCoupon(String code) {
        Log.d("Coupon Requested", code);
        HashMap<String, Object> params = new HashMap<>();
        params.put("coupon", code);

        try {
            // Success needs the returned subscription to grant a positive number of days; zero
            // days or an exception both give false. On success the subscription is pinned locally,
            // which is where allowCall reads it, and the user's type and renewal date (now) are
            // set.
            ParseObject subscription = ParseCloud.callFunction("applyCoupon", params);
            if (subscription.getInt("days") > 0) {
                subscription.pinInBackground();

                Date date = new Date();
                ParseUser currentUser = ParseUser.getCurrentUser();

                currentUser.put("subscriptionType", subscription.getInt("type"));
                Log.d("New Renewal Date", date.toString());
                currentUser.put("lastRenewal", date);
                currentUser.saveInBackground();
                // The save and the refresh are started one after the other without waiting on each
                // other, and true is returned before either has finished.
                currentUser.refreshInBackground(new RefreshCallback() {
                    @Override
                    public void done(ParseObject parseObject, ParseException e) {
                        if (e != null) {
                            Log.e(TAG, e.toString());
                        }
                    }
                });

                return true;
            }
        } catch (ParseException pe) {
            Log.d("Coupon Error", pe.getMessage());
            return false;
        }

        return false;
    }

    public static void checkSubscription(final ParseUser user, final Handler expiredSubscription) {
        checkSubscription(user, expiredSubscription, null);
    }

    /**
     * @param user user object
     * @param expiredSubscription message on Handler is sent in case the user's subscription has expired.
     */

    public static void checkSubscription(final ParseUser user, final Handler expiredSubscription, final Handler renewedSubscription) {
        // Expiry is lastRenewal plus the days of the first Subscription whose type matches the
        // user's. For example, a renewal on the 1st with a 30-day plan expires on the 31st, and a
        // check after that sends a what=0 message to expiredSubscription. Otherwise
        // renewedSubscription, if given, gets the same message. A query error is only logged, and
        // then neither handler is called.
        final Date lastRenewal = user.getDate("lastRenewal");

        int subscriptionType = user.getInt("subscriptionType");
        ParseQuery<ParseObject> query = new ParseQuery<>("Subscription");
        query.whereEqualTo("type", subscriptionType);
        query.getFirstInBackground(new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject subscription, ParseException e) {
                if (e == null) {
                    // Pinning keeps the matched plan in the local datastore, where allowCall looks
                    // for it.
                    subscription.pinInBackground();

                    int days = subscription.getInt("days");

                    Calendar c = Calendar.getInstance();
                    c.setTime(lastRenewal);
                    c.add(Calendar.DATE, days);

                    Date expiryDate = new Date(c.getTimeInMillis());
                    Date currentDate = new Date();

                    // A negative compareTo means the expiry lies strictly before now; an expiry
                    // equal to now counts as still valid.
                    if (expiryDate.compareTo(currentDate) < 0) {
                        expiredSubscription.sendMessage(Message.obtain(null, 0, 0, 0));
                    }

                    else if (renewedSubscription != null)
                        renewedSubscription.sendMessage(Message.obtain(null, 0, 0, 0));
                }
                else {
                    Log.e(TAG, e.toString());
                }
            }
        });
    }

    /**
     *
     * @return Minutes spent on a call this week by the current user
     */
    public static int minutesSpentThisWeek() {
        return minutesSpentThisWeek(ParseUser.getCurrentUser());
    }

    public static int minutesSpentThisWeek(ParseUser user) {
        // Moves the calendar to Monday 00:00:00.000 of the current week, with Monday as the first
        // day. On a Wednesday, for example, it lands two days earlier at midnight, and only calls
        // created at or after that instant count.
        Calendar c = Calendar.getInstance();
        c.setFirstDayOfWeek(Calendar.MONDAY);
        c.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);

        Date lastMonday = new Date(c.getTimeInMillis());
        ParseQuery query = new ParseQuery("Call");

        query.whereEqualTo("mentee", user);
        query.whereGreaterThanOrEqualTo("createdAt", lastMonday);

        // If the blocking find throws, the loop never runs and 0 is returned, so a backend failure
        // reads as no minutes used.
        int mins = 0;
        try {
            List<ParseObject> list = query.find();
            for (ParseObject object : list) {
                mins += object.getInt("minutes");
            }
        } catch (ParseException pe) {
            pe.printStackTrace();
        }

        return mins;
    }

    public static boolean allowCall() {
        return allowCall(ParseUser.getCurrentUser());
    }

    public static boolean allowCall(ParseUser user) {
        // Starts as false, so a missing pinned subscription (null or exception) denies the call.
        // Otherwise the call is allowed while this week's minutes are below the plan's minutes: 45
        // used of 60 allows it, 60 of 60 does not.
        boolean allowed = false;
        ParseQuery<ParseObject> query = new ParseQuery<>("Subscription");
        query.fromLocalDatastore();
        try {
            ParseObject subscription = query.getFirst();

            if (subscription == null) Log.e(TAG, "subscription == null");

            else {
                Log.d(TAG, "Minutes spent this week: " + minutesSpentThisWeek());
                if (minutesSpentThisWeek(user) < subscription.getInt("minutes")) allowed = true;
            }
        } catch (ParseException e) {}

        return allowed;
    }

    public static String stripPhone(String phone) {
        // Removes every non-digit; for example "+91 98-7" becomes "91987".
        return phone.replaceAll("[^\\d]", "");
    }

    public static boolean isValidPhone(String phone) {
        boolean valid = true;

        if (phone != null) {
            Log.d(TAG, phone);
            String s = stripPhone(phone);
            Log.d(TAG, "Stripped: " + s);
            int len = s.length();

            // After stripping, 10 digits pass, 11 pass only with a leading 0, and 12 pass only
            // when they begin with "91". For example "+91 9876543210" strips to 12 digits starting
            // with 91 and is valid. A null phone and any other length are invalid.
            switch (len) {
                case 10:

                    break;
                case 11:

                    if (s.charAt(0) == '0') break;
                    else valid = false;
                    break;
                case 12:

                    valid = s.substring(0, 2).equals("91");
                    break;
                default:
                    valid = false;
            }
        }

        else valid = false;

        return valid;
    }

    public static boolean isValidLocation(String location) {
        // Expects a non-null string, because length() is called on it directly.
        return (location.length() > MIN_LEN_LOCATION);
    }

    public static boolean isValidYear(int year) {
        int currentYear = Calendar.getInstance().get(Calendar.YEAR);
        // Accepts the current year and the two after it (Y, Y+1, Y+2), the same three years the
        // signup spinner offers.
        return (year >= currentYear && year <= currentYear + 2);
    }

    public static boolean isSignedUp(ParseUser user) {
        // A user counts as signed up when name and location are set and the stored phone passes
        // isValidPhone; year is not checked here.
        return (user.getString("name") != null && user.getString("location") != null &&
                Examify.isValidPhone(user.getString("phone")));
    }

    public static void downtimeRecovery() {
        // Finds the newest locally pinned chat message and sends its creation time to the
        // downtimeRecovery cloud function. With no local chat nothing is sent, and the cloud call
        // runs synchronously inside the callback.
        ParseQuery<ParseObject> query = ParseQuery.getQuery("ChatMessage");
        query.fromLocalDatastore();
        query.orderByDescending("createdAt");
        query.getFirstInBackground(new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject chat, ParseException e) {

                if (chat == null) {
                    Log.d("DTR", "getting last chat request failed.");
                }
                else {
                    Log.d("DTR", "Retrieved the last chat.");
                    HashMap<String, Object> params = new HashMap<>();
                    params.put("lastChatCreatedAt", chat.getCreatedAt());

                    try {
                        ParseCloud.callFunction("downtimeRecovery", params);
                    } catch (ParseException e1) {
                        Log.e("Parse DTR error", e1.getMessage());
                    }
                }
            }
        });
    }
}
