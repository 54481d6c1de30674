// Stands in for React Native's bridge, the host of this module, which cannot run on this JVM:
// only the members that MPOSModule and its package use.
package com.facebook.react.bridge;

/**
 * Settles a call from the JS side; the host hands one to each call.
 */
public interface Promise {
    void resolve(Object value);

    void reject(String message);

    void reject(String code, Throwable error);
}
