package com.lorlalia.ec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.StubServer;

/**
 * The README's start command (not one of the tests): the host, Robolectric, creates MainApplication
 * and launches MainActivity against the stand-in server, then this prints what the screen shows.
 * Settings: -Dsite, -Dmin and -Dlatest are the stand-in's verInfo lines; -DfirstLine=down makes the
 * first line fail; the backup line hands out the stand-in's domain, or none with -DbakLine=none.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        StubServer stub = new StubServer(System.getProperty("site", "https://site.example/") + "\n"
                + System.getProperty("min", "397") + "\n" + System.getProperty("latest", "397"), null);
        if (!"none".equals(System.getProperty("bakLine"))) {
            stub.bakDomain = stub.domain();
        }
        String firstLine = stub.domain();
        if ("down".equals(System.getProperty("firstLine"))) {
            StubServer down = new StubServer(null, null);
            firstLine = down.domain();
            down.stop();
        }
        MainActivity activity = Host.launch(firstLine, stub.bakUrl());
        Host.waitFor(() -> Host.screen(activity).matches("(dialog|tip|webview): .*"));
        System.out.println("The screen shows: " + Host.screen(activity));
        stub.stop();
    }
}
