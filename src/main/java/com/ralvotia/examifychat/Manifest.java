/*
 * Holds the app's custom C2D_MESSAGE permission name as a constant for code that refers to it.
 */
package com.ralvotia.examifychat;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.ralvotia.examifychat.permission.C2D_MESSAGE";
    }
}
