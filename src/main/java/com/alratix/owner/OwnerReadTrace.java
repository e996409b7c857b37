package com.alratix.owner;

import android.util.Log;

/** Opt-in read timing trace, written only when verbose logging is enabled for the tag. */
final class OwnerReadTrace {
    private static final String TAG = "K1ReadPerf";
    static long start() { return System.nanoTime(); }

    static void end(String stage, String resource, long startedAt, int count) {
        if (!Log.isLoggable(TAG, Log.VERBOSE)) return;
        // Elapsed nanoseconds divided by 1_000_000D give fractional milliseconds; for example,
        // 2_500_000 ns logs 2.5.
        Log.v(TAG, "stage=" + stage + " resource=" + resource
            + " ms=" + (System.nanoTime() - startedAt) / 1_000_000D + " count=" + count);
    }
}
