/*
 * Checked exception that Examify.login throws when the server rejects the credentials; its message
 * is the login-error string resource.
 */
package com.ralvotia.examifychat;

public class LoginException extends Exception {

    private static String message = ExamifyChatApplication.getStringResource(R.string.error_login);

    public LoginException() {
        super(message);
    }
}
