package com.torrotix.release.rest;

import com.jayway.restassured.RestAssured;
import com.torrotix.stubs.release.ReleaseServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;

/**
 * Starts the release-server stand-in on a free loopback port and points the client at it.
 */
public abstract class ReleaseServerTest {
    protected static ReleaseServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = ReleaseServer.start(0);
        RestAssured.baseURI = "http://127.0.0.1";
        RestAssured.port = server.getPort();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }
}
