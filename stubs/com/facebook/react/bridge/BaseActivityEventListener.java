// Stands in for React Native's bridge, the host of this module, which cannot run on this JVM:
// only the members that MPOSModule and its package use.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Intent;

public class BaseActivityEventListener implements ActivityEventListener {
    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }
}
