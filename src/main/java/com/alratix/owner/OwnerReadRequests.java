/*
 * The caller that gets a non-null Request from start owns the read and must later call publish or
 * fail on it, then finish with the same key and object; a null return means it only joined an
 * existing read. The map is the only shared state and has no locking. clear drops pending entries
 * without notifying their subscribers.
 */
package com.alratix.owner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Coalesces reads that share a key: later callers subscribe to the pending request instead of
 * starting a new one.
 */
final class OwnerReadRequests<T> {
    private final Map<String, Request<T>> active = new HashMap<>();

    Request<T> start(String key, Consumer<T> success, Consumer<String> failure) {
        Request<T> existing = active.get(key);
        if (existing != null) {
            existing.subscribe(success, failure);
            return null;
        }
        Request<T> request = new Request<>();
        request.subscribe(success, failure);
        active.put(key, request);
        return request;
    }

    /**
     * The identity check keeps an owner whose entry was cleared from removing a newer request
     * stored under the same key.
     */
    void finish(String key, Request<T> request) {
        if (active.get(key) == request) active.remove(key);
    }

    void clear() { active.clear(); }

    static final class Request<T> {
        private final ArrayList<Consumer<T>> successes = new ArrayList<>();
        private final ArrayList<Consumer<String>> failures = new ArrayList<>();
        private boolean complete;
        private T value;

        private void subscribe(Consumer<T> success, Consumer<String> failure) {
            successes.add(success);
            if (failure != null) failures.add(failure);
            // A caller joining after publish but before finish receives the stored value at once.
            if (complete) success.accept(value);
        }

        void publish(T result) {
            value = result;
            complete = true;
            // Iterates a copy so a callback that subscribes during publish cannot break the loop.
            for (Consumer<T> success : new ArrayList<>(successes)) success.accept(result);
        }

        /** Returns false when no subscriber registered a failure handler. */
        boolean fail(String error) {
            for (Consumer<String> failure : new ArrayList<>(failures)) failure.accept(error);
            // Failing does not mark the request complete; false means no subscriber saw the error.
            return !failures.isEmpty();
        }
    }
}
