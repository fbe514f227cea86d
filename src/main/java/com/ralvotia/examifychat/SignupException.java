/*
 * Formats the signup error resource with the name of the field that failed, e.g. "name".
 */
package com.ralvotia.examifychat;

public class SignupException extends Exception {

    private static String message = ExamifyChatApplication.getStringResource(R.string.error_signup);

    public SignupException(String field) {
        super(String.format(message, field));
    }
}
