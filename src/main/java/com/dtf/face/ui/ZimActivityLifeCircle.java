/*
 * Lifecycle listener that remembers the loading screen currently alive, so other code can ask
 * whether one is showing or close it. Only create and destroy events are used, and
 * DTFacadeFaceExt.initOthers registers it once.
 */
package com.dtf.face.ui;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * 跟踪当前的刷脸界面
 */
public class ZimActivityLifeCircle implements Application.ActivityLifecycleCallbacks {
    private static final ZimActivityLifeCircle INSTANCE = new ZimActivityLifeCircle();

    /**
     * Holds at most one screen; a newly created loading screen replaces the one held before.
     */
    private Activity verifyActivity;

    public static ZimActivityLifeCircle getInstance() {
        return INSTANCE;
    }

    public boolean hasVerifyActivity() {
        // A finishing screen counts as gone, so one that called finish is not reported while it
        // waits to be destroyed.
        return verifyActivity != null && !verifyActivity.isFinishing();
    }

    public void finishActivity() {
        if (verifyActivity != null) {
            verifyActivity.finish();
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        if (activity instanceof FaceLoadingActivity) {
            verifyActivity = activity;
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Clears only when the destroyed screen is the tracked one, so destroying an older,
        // replaced screen keeps the newer one.
        if (activity == verifyActivity) {
            verifyActivity = null;
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }
}
