// Stands in for React Native's bridge, the host of this module, which cannot run on this JVM:
// only the members that MPOSModule and its package use.
package com.facebook.react.bridge;

public class Arguments {
    /**
     * Returns a plain Java map; React Native returns a native-backed WritableNativeMap.
     */
    public static WritableMap createMap() {
        return new WritableMap();
    }
}
