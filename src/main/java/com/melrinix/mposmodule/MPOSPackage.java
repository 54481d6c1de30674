/*
 * Gives React Native one native module, an MPOSModule built on the given context, and no view
 * managers; the host calls both methods when it loads its packages.
 */
package com.melrinix.mposmodule;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Registers {@link MPOSModule} with React Native: the app adds this package to its host's list.
 */
public class MPOSPackage implements ReactPackage {

  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    List<NativeModule> modules = new ArrayList<>();
    // Each call builds a new module, so every context gets its own instance.
    modules.add(new MPOSModule(reactContext));
    return modules;
  }

  @Override
  public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
    return Collections.emptyList();
  }
}
