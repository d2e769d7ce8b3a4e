/*
 * Static setup helpers. They put the server URL and HTTP proxy into the shared ToygerConfig, check
 * that the host app's manifest declares what the SDK needs, report missing classes, and fetch the
 * device token on a worker thread. initNetwork must run before initNetworkProxy, because the proxy
 * is written into the NetworkEnv that initNetwork creates. Both read the context from
 * ToygerConfig, so it must be set first.
 */
package com.dratelix.livenessverify.api;

import android.Manifest;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.alipay.zoloz.toyger.SgomInfoManager;
import com.dratelix.livenessverify.antdigitalfacadeverify.R;
import com.dtf.face.ToygerConfig;
import com.dtf.face.network.APICallback;
import com.dtf.face.network.model.NetworkEnv;
import com.dtf.face.thread.ThreadControl;
import com.dtf.face.ui.LandFaceLoadingActivity;
import com.dtf.face.ui.LandOpaqueFaceLoadingActivity;
import com.dtf.face.ui.PortFaceLoadingActivity;
import com.dtf.face.ui.PortOpaqueFaceLoadingActivity;
import com.dtf.face.utils.ProguardCheckUtil;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DTFacadeExt {

    // 服务端地址取自资源dtf_server_url / dtf_server_url_ipv6，业务方可覆盖
    public static void initNetwork(boolean isIPv6) {
        Context context = ToygerConfig.getInstance().getContext();
        // Picks the IPv6 or the plain URL resource, and replaces any earlier NetworkEnv together
        // with its proxy.
        String url = context.getString(isIPv6 ? R.string.dtf_server_url_ipv6 : R.string.dtf_server_url);
        ToygerConfig.getInstance().setNetworkEnv(new NetworkEnv(isIPv6, url));
    }

    // 使用系统HTTP代理，没有则直连
    public static void initNetworkProxy(Context context) {
        String host = System.getProperty("http.proxyHost");
        String port = System.getProperty("http.proxyPort");
        // An empty host means a direct connection. The port defaults to 80, so a host with no port
        // gives host:80; a non-numeric port throws NumberFormatException.
        ToygerConfig.getInstance().getNetworkEnv().proxy = TextUtils.isEmpty(host) ? null
                : new Proxy(Proxy.Type.HTTP, new InetSocketAddress(host, TextUtils.isEmpty(port) ? 80 : Integer.parseInt(port)));
    }

    /**
     * The app must declare the INTERNET permission and the four loading activities; otherwise
     * Z1038. Before init, the start context given to DTFacade is checked.
     */
    public static String validateSdk() {
        // Prefers the context set at init and falls back to the start context, so the check also
        // works before init.
        Context context = ToygerConfig.getInstance().getContext() != null
                ? ToygerConfig.getInstance().getContext() : ToygerConfig.getInstance().getStartContext();
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_ACTIVITIES | PackageManager.GET_PERMISSIONS);
            List<String> declared = new ArrayList<>();
            if (info.requestedPermissions != null) {
                declared.addAll(Arrays.asList(info.requestedPermissions));
            }
            if (info.activities != null) {
                for (ActivityInfo activity : info.activities) {
                    declared.add(activity.name);
                }
            }
            // All five names must appear among the requested permissions and the declared activity
            // class names, compared as full class names; if any one is absent, the result is
            // Z1038.
            if (declared.containsAll(Arrays.asList(Manifest.permission.INTERNET,
                    PortFaceLoadingActivity.class.getName(), LandFaceLoadingActivity.class.getName(),
                    PortOpaqueFaceLoadingActivity.class.getName(), LandOpaqueFaceLoadingActivity.class.getName()))) {
                // An empty string means everything needed is declared.
                return "";
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        // Also reached when the package lookup throws NameNotFoundException.
        return "Z1038";
    }

    public static String checkClass() {
        // Passes the three class names to ProguardCheckUtil.findMissingClass and returns its
        // result unchanged.
        return ProguardCheckUtil.findMissingClass("com.dtf.face.request.VerifyTask",
                "com.dtf.face.thread.ThreadControl", "com.dtf.face.ui.ZimActivityLifeCircle");
    }

    /**
     * Returns the token known now and fetches it again on a worker thread; the new token is kept as
     * the apdid device token and handed to the callback, or onError when it is empty.
     */
    public static String initApdid(final Context context, final APICallback<String> callback) {
        // The returned value is the token stored before this call, which is null on first use; the
        // newly fetched token reaches the caller only through the callback.
        ThreadControl.run(new Runnable() {
            @Override
            public void run() {
                String token = SgomInfoManager.getTokenResult(context);
                // Stored even when empty, so a later initApdid returns that empty token.
                ToygerConfig.getInstance().setApdidDeviceToken(token);
                if (TextUtils.isEmpty(token)) {
                    callback.onError("APDID-EMPTY", "empty device token", null);
                } else {
                    callback.onSuccess(token);
                }
            }
        });
        return ToygerConfig.getInstance().getApdidDeviceToken();
    }

    public static void verifyInit() {
        // Only creates the shared executor ahead of time; no task is submitted.
        ThreadControl.getExecutor();
    }
}
