/*
 * List adapter over ParseUser rows. The rows are always read from the local datastore, while a
 * background server query pins any users missing there and then reloads the list. _prepareQuery
 * picks the filter: non-admin mentee mode shows users whose mentor is the current user, ordered by
 * newChats; mentor mode uses MentorsAdapter's static filter; admin mode shows all non-mentors.
 * Each row shows the user's name and passes taps to performOnClickAction, which subclasses
 * override.
 */
package com.ralvotia.examifychat;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseQueryAdapter;
import com.parse.ParseUser;

import java.util.List;

public class MenteesAdapter extends ParseQueryAdapter<ParseUser> {

    /**
     * Select the branch in _prepareQuery. In non-admin mode, any other value matches no case and
     * leaves the query unfiltered.
     */
    protected static final int QUERY_MENTEES = 0, QUERY_MENTORS = 1;
    private static String TAG = "MenteesAdapter";
    private static int TIMER_REFRESH_MENTEES = 3 * 60 * 60 * 1000;

    private boolean isAdmin;
    protected Context context;
    protected int type;

    public MenteesAdapter(Context context) {
        this(context, false, QUERY_MENTEES);
    }

    public MenteesAdapter(Context context, boolean isAdmin) {
        this(context, isAdmin, QUERY_MENTEES);
    }

    public MenteesAdapter(Context context, int type) {
        this(context, false, type);
    }

    public MenteesAdapter(Context context, final boolean isAdmin, final int type) {
        // The factory builds a local-datastore query, so server data reaches the list only through
        // the pins made in _refreshMenteesList.
        super(context, new ParseQueryAdapter.QueryFactory<ParseUser>() {
            @Override
            public ParseQuery<ParseUser> create() {
                ParseQuery<ParseUser> query = ParseUser.getQuery();
                query.fromLocalDatastore();
                // The factory uses the captured constructor arguments, because the fields can only
                // be assigned after super returns.
                _prepareQuery(query, isAdmin, type);

                return query;
            }
        });

        this.context = context;
        this.isAdmin = isAdmin;
        this.type = type;
        // Runs last, so isAdmin and type are already set when _prepareQuery reads them.
        _refreshMenteesList();
    }

    private void _refreshMenteesList() {
        ParseQuery<ParseUser> query = ParseUser.getQuery();
        // Uses the same filter as the factory, but runs against the server.
        _prepareQuery(query, isAdmin, type);

        Log.d(TAG, "Type " + type + " query being made");
        query.findInBackground(new FindCallback<ParseUser>() {
            @Override
            public void done(List<ParseUser> list, ParseException e) {
                if (e == null) {
                    for (final ParseUser mentee : list) {

                        Log.d(TAG, "Hit the loop!");
                        ParseQuery<ParseUser> localQuery = ParseUser.getQuery();

                        localQuery.fromLocalDatastore();
                        // Each server result is looked up locally with a blocking get. A not-found
                        // exception leads to a blocking pin, so only users absent from the local
                        // store get pinned.
                        try {
                            localQuery.get(mentee.getObjectId());
                        } catch (ParseException e1) {
                            try {
                                mentee.pin();
                            } catch (ParseException e2) {
                                Log.e(TAG, "Error while pinning the object");
                            }
                        }
                    }

                    // Reloads only when the server returned more users than the adapter shows, for
                    // example 3 local rows against 5 server results. With an equal or smaller
                    // count there is no reload, even if the members differ.
                    if (getCount() < list.size()) {
                        Log.d(TAG, "Loading objects");
                        clear(); // drops a load still running from before the pins, which would win over this one
                        loadObjects();
                        notifyDataSetChanged();
                    }
                }
            }
        });
    }

    private static void _prepareQuery(ParseQuery<ParseUser> query, boolean isAdmin, int type) {
        // The admin flag overrides type: admins get every non-mentor, whatever type was given.
        if (!isAdmin) {
            Log.d(TAG, "Prepared Query!");
            switch (type) {
                case QUERY_MENTEES:

                    prepareQuery(query);
                    addOrderingToQuery(query);
                    break;

                case QUERY_MENTORS:

                    // Static methods are hidden rather than overridden, so MentorsAdapter's
                    // versions must be named explicitly here; an unqualified prepareQuery in this
                    // class always means MenteesAdapter's version.
                    MentorsAdapter.prepareQuery(query);
                    MentorsAdapter.addOrderingToQuery(query);
                    break;
            }
        }

        else query.whereEqualTo("isMentor", false);
    }

    protected static void prepareQuery(ParseQuery<ParseUser> query) {
        query.whereEqualTo("mentor", ParseUser.getCurrentUser());
    }

    protected static void addOrderingToQuery(ParseQuery<ParseUser> query) {
        query.orderByDescending("newChats");
    }

    protected void performOnClickAction(ParseUser mentee) {
        // Opens the tapped user's chat only when the adapter is hosted by a ChatActivity; in any
        // other context taps do nothing.
        if (context instanceof ChatActivity) {
            ChatActivity chatActivity = (ChatActivity) context;
            chatActivity.drawChat(mentee);
        }
    }

    @Override
    public View getItemView(final ParseUser mentee, View v, ViewGroup parent) {

        // A recycled row view is reused, and list_mentee is inflated only when none is passed in;
        // ParseQueryAdapter then binds the view before the name is set.
        if (v == null) v = View.inflate(getContext(), R.layout.list_mentee, null);

        super.getItemView(mentee, v, parent);
        TextView txtName = (TextView) v.findViewById(R.id.txt_name);

        txtName.setText(mentee.getString("name"));

        // The listener is replaced on every bind, so a recycled row sends taps for the user it
        // currently shows.
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performOnClickAction(mentee);
            }
        });

        return v;
    }
}
