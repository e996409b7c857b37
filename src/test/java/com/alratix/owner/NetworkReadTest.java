/*
 * Tests NetworkRead's three helpers: retry, complete and body. Retry runs an action again only
 * after a plain IOException. Complete checks the Content-Length header against the number of bytes
 * read by comparing the text. Body wraps only the stream of a successful GET. A fake
 * HttpURLConnection returns a fixed status, and it returns the same value for every header that is
 * asked for.
 */
package com.alratix.owner;

import static org.junit.Assert.*;

import java.io.*;
import java.net.*;
import java.util.concurrent.atomic.AtomicInteger;
import javax.net.ssl.SSLException;
import org.junit.Test;

public class NetworkReadTest {
    /**
     * Counts how many times retry ran the action. The exception that comes out must be the same
     * instance that was thrown.
     */
    private static int calls(Exception thrown) {
        AtomicInteger calls = new AtomicInteger();
        try {
            NetworkRead.retry(() -> { calls.incrementAndGet(); throw thrown; });
        } catch (Exception e) {
            assertSame(thrown, e);
        }
        return calls.get();
    }

    @Test
    public void onlyPlainIOExceptionRetries() {
        // A plain IOException gives a second attempt. Its subclasses, such as a timeout or an SSL
        // error, stop after the first attempt, as do unchecked exceptions.
        assertEquals(2, calls(new IOException()));
        assertEquals(1, calls(new SocketTimeoutException()));
        assertEquals(1, calls(new SSLException("x")));
        assertEquals(1, calls(new IllegalStateException()));
    }

    private static HttpURLConnection connection(String method, int status, String bodyBytes) throws Exception {
        HttpURLConnection connection = new HttpURLConnection(new URL("http://127.0.0.1/")) {
            @Override public int getResponseCode() { return status; }
            // Every header lookup returns bodyBytes, so this value stands in for the declared
            // length.
            @Override public String getHeaderField(String name) { return bodyBytes; }
            @Override public void disconnect() {}
            @Override public boolean usingProxy() { return false; }
            @Override public void connect() {}
        };
        connection.setRequestMethod(method);
        return connection;
    }

    @Test
    public void completeComparesDeclaredLengthAsText() throws Exception {
        // With no header there is nothing to compare, so any count passes.
        NetworkRead.complete(connection("GET", 200, null), 7);
        NetworkRead.complete(connection("GET", 200, "512"), 512);
        assertThrows(IOException.class, () -> NetworkRead.complete(connection("GET", 200, "512"), 510));
        // "0512" equals 512 as a number, but it is refused because the length is compared as text.
        assertThrows(IOException.class, () -> NetworkRead.complete(connection("GET", 200, "0512"), 512));
    }

    @Test
    public void onlySuccessfulGetBodiesAreGuarded() throws Exception {
        InputStream raw = new ByteArrayInputStream(new byte[]{1, 2});
        // A POST, or a GET whose status is 304, gets the raw stream back unchanged.
        assertSame(raw, NetworkRead.body(connection("POST", 200, null), raw));
        assertSame(raw, NetworkRead.body(connection("GET", 304, null), raw));
        InputStream guarded = NetworkRead.body(connection("GET", 200, null), raw);
        assertEquals(1, guarded.read());
        // Only one of the two bytes is left, so the read into the array returns 1.
        assertEquals(1, guarded.read(new byte[4], 0, 4));
        InputStream stalled = NetworkRead.body(connection("GET", 200, null), new InputStream() {
            @Override public int read() throws IOException { throw new SocketTimeoutException(); }
        });
        IOException error = assertThrows(IOException.class, stalled::read);
        // The wrapper turns a read timeout into an IOException that is not a
        // SocketTimeoutException.
        assertFalse(error instanceof SocketTimeoutException);
    }
}
