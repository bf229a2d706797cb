/*
 * Keeps one shared list of activities that are added and removed by the callers, so finishAll can
 * close all of them at once, for example when logging out.
 */
package com.veltalia.online.util;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * The live activities, so that logging out can finish them all.
 */
public final class ActivityStack {

    private static final ActivityStack instance = new ActivityStack();
    private final List<Activity> activities = new ArrayList<>();

    private ActivityStack() {
    }

    public static ActivityStack getInstance() {
        return instance;
    }

    public void add(Activity activity) {
        activities.add(activity);
    }

    public void remove(Activity activity) {
        activities.remove(activity);
    }

    public void finishAll() {
        // Iterates over a copy, so the list may change while activities finish, for example if
        // remove is called meanwhile.
        for (Activity activity : new ArrayList<>(activities)) {
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
        // Cleared afterwards, so finished activities are not kept in the list.
        activities.clear();
    }
}
