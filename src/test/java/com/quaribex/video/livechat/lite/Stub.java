/*
 * Holds the single stub server for a sandbox and starts it on first use. The first call starts it
 * on a port the OS picks and publishes its base URL through the quaribex.base_url system property;
 * every call resets it, so each test class that calls it starts clean. The static initializer lets
 * the test JVM send PATCH requests.
 */
package com.quaribex.video.livechat.lite;

import stubserver.StubServer;

/**
 * The stub server for tests: one per Robolectric sandbox, on a free port, which the app's
 * AppConstants.BASE_URL points at. Call it from a test class's static field, before any app class
 * reads AppConstants.
 */
public final class Stub {
    /**
     * Static, so one server is shared within a sandbox; it is null until the first call.
     */
    private static StubServer server;

    private Stub() {
    }

    /**
     * synchronized, so two first calls cannot start two servers.
     */
    public static synchronized StubServer server() {
        if (server == null) {
            try {
                // Port 0 asks the OS for a free port, read back later from server.port.
                server = StubServer.start(0);
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
            // Set once, at creation; an app class that reads the URL before this would not see it.
            System.setProperty("quaribex.base_url", "http://localhost:" + server.port + "/");
        }
        // Runs on every call, not only the first, which clears data left by an earlier test class.
        server.reset();
        return server;
    }

    /*
     * Volley sends PATCH through HttpURLConnection, which takes it on Android but not on the JVM that
     * runs the tests: the JVM's list of allowed methods gets PATCH in place of TRACE, which the app
     * never sends.
     */
    static {
        try {
            java.lang.reflect.Field theUnsafe = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
            theUnsafe.setAccessible(true);
            // Reads the Unsafe instance from its private static field theUnsafe.
            sun.misc.Unsafe unsafe = (sun.misc.Unsafe) theUnsafe.get(null);
            java.lang.reflect.Field methods = java.net.HttpURLConnection.class.getDeclaredField("methods");
            // Reads the static field methods straight from memory, giving the very array
            // HttpURLConnection checks.
            String[] allowed = (String[]) unsafe.getObject(unsafe.staticFieldBase(methods), unsafe.staticFieldOffset(methods));
            for (int i = 0; i < allowed.length; i++) {
                // The array is changed in place, so HttpURLConnection sees PATCH from then on; it
                // still holds the same number of methods.
                if ("TRACE".equals(allowed[i])) allowed[i] = "PATCH";
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
