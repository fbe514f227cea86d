/*
 * Collects name, phone, location and expected year for the current user, puts them on the
 * ParseUser and submits them through Examify.signup. On success it moves to chat; on failure it
 * shows the exception's message in a toast. The submit button appears only after a real year is
 * chosen in the spinner, and both back and the up arrow are disabled, so signup cannot be left
 * that way.
 */
package com.ralvotia.examifychat;

import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.parse.ParseUser;

import java.util.Calendar;

public class SignupActivity extends BaseActivity {

    private EditText inName, inPhone, inLocation;
    private Spinner inYear;
    private Button btnSubmit;

    private static String TAG = "SignupActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);

        inName = (EditText) findViewById(R.id.name);
        inPhone = (EditText) findViewById(R.id.phone);
        inLocation = (EditText) findViewById(R.id.location);
        inYear = (Spinner) findViewById(R.id.spinner_year);
        btnSubmit = (Button) findViewById(R.id.btn_submit);

        actionBar.setDisplayHomeAsUpEnabled(false);

        // The button stays hidden until the spinner selects a year item; the selection listener
        // below controls it from then on.
        btnSubmit.setVisibility(View.GONE);
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ParseUser user = ParseUser.getCurrentUser();
                // With no current user, the tap does nothing.
                if (user != null) {
                    String name = inName.getText().toString(),
                            phone = inPhone.getText().toString(),
                            location = inLocation.getText().toString();
                    // The button is visible only when the selected index is above 0, so the item
                    // here is a year string; index 0 is the hint text, which Integer.valueOf could
                    // not parse.
                    int year = Integer.valueOf(inYear.getSelectedItem().toString());

                    // The fields are put on the user before validation, so after a failed attempt
                    // the in-memory user keeps these values; only a successful signup starts
                    // saving them.
                    user.put("name", name);
                    user.put("phone", phone);
                    user.put("location", location);
                    user.put("year", year);

                    try {
                        Examify.signup(user);
                        _goToChat();
                    } catch (SignupException se) {
                        Toast.makeText(SignupActivity.this, se.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }
            }
        });

        // In year Y the items are the hint, Y, Y+1 and Y+2, the exact range isValidYear accepts,
        // so any selectable year passes that check.
        int year = Calendar.getInstance().get(Calendar.YEAR);
        String[] items = { getString(R.string.hint_year),
                           String.valueOf(year), String.valueOf(year + 1),
                           String.valueOf(year + 2)};

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, items);

        inYear.setAdapter(adapter);
        // Starting on the hint keeps submit hidden until the user picks a year.
        inYear.setSelection(0);
        inYear.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int i, long id) {
                Log.d(TAG, "int i = " + i);
                if (i > 0) btnSubmit.setVisibility(View.VISIBLE);
                else btnSubmit.setVisibility(View.GONE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                btnSubmit.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        //DO NOTHING.
    }
}
