package com.quaribex.video.livechat.lite;

import stubserver.StubServer;

/**
 * The stub server for tests: one per Robolectric sandbox, on a free port, which the app's
 * AppConstants.BASE_URL points at. Call it from a test class's static field, before any app class
 * reads AppConstants.
 */
public final class Stub {
    private static StubServer server;

    private Stub() {
    }

    public static synchronized StubServer server() {
        if (server == null) {
            try {
                server = StubServer.start(0);
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
            System.setProperty("quaribex.base_url", "http://localhost:" + server.port + "/");
        }
        server.reset();
        return server;
    }
}
