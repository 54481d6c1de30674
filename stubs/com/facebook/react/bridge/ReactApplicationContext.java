// Stands in for React Native's bridge, the host of this module, which cannot run on this JVM:
// only the members that MPOSModule and its package use.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's context as the host gives it to modules: it keeps the activity on screen and the
 * modules' activity-event listeners, and passes an activity result on to them.
 */
public class ReactApplicationContext extends ContextWrapper {
    private final List<ActivityEventListener> listeners = new ArrayList<>();
    private Activity currentActivity;

    public ReactApplicationContext(Context base) {
        super(base);
    }

    /**
     * Only stores the activity, unlike React Native, which also notifies lifecycle listeners.
     */
    public void onHostResume(Activity activity) {
        currentActivity = activity;
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public void addActivityEventListener(ActivityEventListener listener) {
        // Duplicates are kept and called twice, unlike React Native's set of listeners.
        listeners.add(listener);
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        for (ActivityEventListener listener : listeners) {
            listener.onActivityResult(activity, requestCode, resultCode, data);
        }
    }
}
