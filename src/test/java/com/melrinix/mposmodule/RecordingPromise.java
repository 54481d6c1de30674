/*
 * Keeps the last way it was settled: resolve stores the value, both reject forms store the code
 * and the error, and settled tells a call that never settled apart from one that resolved with
 * null.
 */
package com.melrinix.mposmodule;

import com.facebook.react.bridge.Promise;

/**
 * Test helper: the host's side of a promise, which keeps how it settled.
 */
public class RecordingPromise implements Promise {
    public boolean settled;
    public Object value;
    public String rejection;
    public Throwable error;

    @Override
    public void resolve(Object value) {
        settled = true;
        this.value = value;
    }

    @Override
    public void reject(String message) {
        reject(message, null);
    }

    @Override
    public void reject(String code, Throwable error) {
        settled = true;
        rejection = code;
        this.error = error;
    }

    @Override
    public String toString() {
        // Gives one readable line per promise for HostExample's printed output.
        return !settled ? "unsettled" : rejection == null ? "resolved " + value : "rejected " + rejection + (error == null ? "" : " (" + error + ")");
    }
}
