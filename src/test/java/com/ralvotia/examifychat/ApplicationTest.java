/*
 * Checks that starting the app stores this device's installation on the server, polling up to 1000
 * installations until its id shows up.
 */
package com.ralvotia.examifychat;

import com.parse.ParseInstallation;

import org.junit.Test;

public class ApplicationTest extends ServerTest {

    @Test
    public void startSavesThisInstallationOnTheServer() throws Exception {
        final String id = ParseInstallation.getCurrentInstallation().getInstallationId();
        waitFor(() -> rest("GET", "classes/_Installation?limit=1000", null).toString().contains(id));
    }
}
