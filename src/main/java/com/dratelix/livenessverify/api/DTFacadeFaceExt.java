/*
 * Hooks for the face flow. They register the activity tracker once per process, clear the shared
 * verify answer at init and release, drop the answers of pending requests, and copy timing and the
 * server's verify answer into the response.
 */
package com.dratelix.livenessverify.api;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.dtf.face.ToygerConfig;
import com.dtf.face.ToygerResponse;
import com.dtf.face.request.VerifyTask;
import com.dtf.face.ui.ZimActivityLifeCircle;

import java.util.HashMap;

public class DTFacadeFaceExt {
    private static boolean sLifeCircleRegistered = false;

    public static void initOthers(Context ctx, boolean isIPv6) {
        // The static flag stops the tracker being registered twice, which would deliver each
        // lifecycle event to it twice. The application context must be an Application, or the cast
        // throws ClassCastException.
        if (!sLifeCircleRegistered) {
            sLifeCircleRegistered = true;
            ((Application) ctx.getApplicationContext())
                    .registerActivityLifecycleCallbacks(ZimActivityLifeCircle.getInstance());
        }
    }

    public static void init() {
        ToygerResponse.getInstance().setExtInfo(null);
    }

    public static void release() {
        ToygerResponse.getInstance().setExtInfo(null);
    }

    // 停止上一次还未结束的网络请求
    public static void initWorkState() {
        // Bumps the request generation, so answers of earlier requests are dropped on delivery;
        // the HTTP calls themselves still run.
        VerifyTask.release();
    }

    public static void updateResult(DTResponse response, long timeCost, ToygerResponse toygerResponse,
                                    ToygerConfig toygerConfig) {
        response.timeCost = timeCost;
        // Null when no verify answer arrived in this session, because init and release clear it.
        response.extInfo = toygerResponse.getExtInfo();
    }

    public static String getFaceGuardVersion() {
        // The face guard module is not part of this SDK.
        return "";
    }

    public static void initCallBack(DTFacade facade, HashMap<String, String> config, Intent intent) {
        // Hook for the multi-factor module, which this SDK does not ship.
    }
}
