// Stands in for React Native's bridge, the host of this module, which cannot run on this JVM:
// only the members that MPOSModule and its package use.
package com.facebook.react.uimanager;

/**
 * A native view type; this module has none.
 */
public abstract class ViewManager {
}
