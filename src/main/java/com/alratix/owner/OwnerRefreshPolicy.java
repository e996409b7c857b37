package com.alratix.owner;

/** Foreground business-read refresh state. */
final class OwnerRefreshPolicy {
    static final long INTERVAL_MILLIS = 120_000L;

    private boolean foreground;
    private boolean refreshPending;

    /**
     * Returning to the foreground always queues one refresh for the next take.
     */
    void resume() {
        foreground = true;
        refreshPending = true;
    }

    void pause() {
        foreground = false;
    }

    boolean foreground() { return foreground; }

    /** Marks a refresh as pending. */
    void request() { refreshPending = true; }

    /** Requests a periodic refresh only while in the foreground and connected. */
    boolean periodic(boolean networkConnected) {
        if (foreground && networkConnected) {
            refreshPending = true;
            return true;
        }
        return false;
    }

    /**
     * Hands out a pending refresh at most once. While unauthenticated it stays pending. A
     * suspended projection transfer discards it. In the background it is left unchanged.
     */
    boolean take(boolean authenticated, boolean projectionTransferSuspended) {
        if (!foreground || !refreshPending) return false;
        if (projectionTransferSuspended) {
            // Drop the pending refresh instead of keeping it queued.
            refreshPending = false;
            return false;
        }
        if (!authenticated) return false;
        refreshPending = false;
        return true;
    }
}
