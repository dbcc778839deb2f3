package com.melvarex.controllers;

import com.tordarex.grimper.MainActivity;
import com.tordarex.grimper.TestDevice;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;

import localserver.PublisherServer;

/** The start of the account tests: the local server, then MainActivity with its data loaded. */
public abstract class AccountTestBase {
    protected PublisherServer server;
    protected MainActivity main;

    @Before
    public void startApp() throws Exception {
        server = PublisherServer.start();
        TestDevice.prepare();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestDevice.runFor(1500);
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }
}
