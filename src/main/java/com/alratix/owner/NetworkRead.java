/*
 * Enforces read rules for owner HTTP calls. retry runs an operation and repeats it once after an
 * ordinary I/O failure. complete checks a received byte count against a total declared by the
 * server. body wraps the stream of a successful GET so that a single read blocked for ten seconds
 * disconnects the connection and fails. All wrappers share one daemon scheduler thread that fires
 * these idle alarms.
 */
package com.alratix.owner;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.util.concurrent.Callable;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLException;

/** Shared bounded/fail-closed read policy for owner HTTP operations. */
final class NetworkRead {
    private static final ScheduledThreadPoolExecutor IDLE = new ScheduledThreadPoolExecutor(1,
            runnable -> {
                Thread thread = new Thread(runnable, "K1-read-idle");
                thread.setDaemon(true);
                return thread;
            });

    static {
        // Removes cancelled alarms from the queue right away instead of keeping them until their
        // delay runs out.
        IDLE.setRemoveOnCancelPolicy(true);
    }

    static <T> T retry(Callable<T> operation) throws Exception {
        try {
            return operation.call();
        } catch (IOException e) {
            // Interrupts, socket timeouts and TLS failures are rethrown without a retry, since
            // SocketTimeoutException is an InterruptedIOException. Any other IOException gets
            // exactly one more call, and a failure of that call propagates.
            if (e instanceof InterruptedIOException || e instanceof SSLException) throw e;
            return operation.call();
        }
    }

    static void complete(HttpURLConnection connection, int received) throws IOException {
        String declared = connection.getHeaderField("x-k1-body-bytes");
        // A missing header passes. Otherwise the decimal text must match exactly, so a header of
        // 512 with 480 bytes received throws.
        if (declared != null && !declared.equals(String.valueOf(received))) {
            throw new IOException("Incomplete response body");
        }
    }

    static InputStream body(HttpURLConnection connection, InputStream raw) throws IOException {
        if (!connection.getRequestMethod().equals("GET") || connection.getResponseCode() < 200
                || connection.getResponseCode() >= 300) return raw;
        return new FilterInputStream(raw) {
            private volatile boolean stalled;
            private java.util.concurrent.ScheduledFuture<?> alarm() {
                return IDLE.schedule(() -> {
                    // Disconnecting unblocks the pending read, and the flag lets checked report
                    // the stall even if that read returns normally.
                    stalled = true;
                    connection.disconnect();
                }, 10, TimeUnit.SECONDS);
            }
            private int checked(int value) throws IOException {
                if (stalled) throw new IOException("Response body stopped transmitting");
                return value;
            }
            @Override public int read() throws IOException {
                // Each read arms its own alarm and cancels it in finally, so the limit applies to
                // each read call and not to the whole body.
                java.util.concurrent.ScheduledFuture<?> idle = alarm();
                try { return checked(super.read()); }
                catch (SocketTimeoutException e) { throw new IOException("Response body stopped transmitting", e); }
                finally { idle.cancel(false); }
            }
            @Override public int read(byte[] b, int offset, int length) throws IOException {
                java.util.concurrent.ScheduledFuture<?> idle = alarm();
                try { return checked(super.read(b, offset, length)); }
                catch (SocketTimeoutException e) { throw new IOException("Response body stopped transmitting", e); }
                finally { idle.cancel(false); }
            }
        };
    }

    private NetworkRead() {}
}
