/*
 * Signs a user in from the email and password fields. On success it runs the import and mentor
 * steps for that email, makes the returned session current and opens the chat. A login error is
 * shown as a toast, and other server errors are only logged.
 */
package com.ralvotia.examifychat;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.parse.ParseException;
import com.parse.ParseUser;

public class LoginActivity extends BaseActivity {

    private EditText inEmail, inPassword;
    private Button btnLogin;

    private static String TAG = "LoginActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        inEmail = (EditText) findViewById(R.id.email);
        inPassword = (EditText) findViewById(R.id.password);
        btnLogin = (Button) findViewById(R.id.btn_login);

        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String email = inEmail.getText().toString(),
                       password = inPassword.getText().toString();
                try {
                    ParseUser user = Examify.login(email, password);
                    // A null user leaves the screen as it is, with no message.
                    if (user != null) {
                        Examify.importDetails(email);
                        Examify.getMentor(email);
                        // The session must be current before the chat opens, since ChatActivity
                        // sends a user with no current session back to login.
                        ParseUser.become(user.getSessionToken());
                        _goToChat();
                    }
                } catch (LoginException le) {
                    Toast.makeText(LoginActivity.this, le.getMessage(), Toast.LENGTH_LONG).show();
                } catch (ParseException pe) {
                    Log.e(TAG, pe.toString());
                }
            }
        });
    }
}
