/*
 * Runs as a program. main starts StubServer, passes its origin and the command-line words through
 * system properties, and runs the start test through JUnit so Robolectric hosts OwnerActivity. The
 * exit code is 0 only when the test passed.
 */
package com.alratix.owner;

import com.alratix.owner.server.StubServer;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

/**
 * Start: the server stand-in on a free loopback port, then OwnerActivity under Robolectric,
 * printing the screen's texts; given "organization account password" it signs in and prints Today.
 */
@RunWith(RobolectricTestRunner.class)
public class OwnerStart {
    public static void main(String[] args) throws Exception {
        StubServer server = StubServer.start(0);
        System.setProperty("k1.apiOrigin", server.origin());
        // The test reads this property in the same JVM, so it must be set before JUnit runs.
        System.setProperty("k1.signIn", String.join(" ", args));
        System.out.println("Server stand-in at " + server.origin());
        Result result = new JUnitCore().run(Request.aClass(OwnerStart.class));
        // Failures are printed in full because the exit code alone only tells pass or fail.
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        Screen screen = Screen.launch().settle();
        System.out.println(String.join("\n", screen.texts()));
        // Fewer than three words, including no arguments at all, skip the sign-in and print only
        // the first screen.
        String[] account = System.getProperty("k1.signIn", "").trim().split("\\s+");
        if (account.length < 3) return;
        screen.signIn(account[0], account[1], account[2]).settle();
        System.out.println("\n" + String.join("\n", screen.texts()));
    }
}
