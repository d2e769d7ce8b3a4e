/*
 * Server URL, IP-family flag and optional proxy, which VerifyTask.open and post read on every
 * request.
 */
package com.dtf.face.network.model;

import java.net.Proxy;

public class NetworkEnv {
    public boolean isIPv6;
    public String url;
    // null: no proxy
    public Proxy proxy;

    public NetworkEnv(boolean isIPv6, String url) {
        this.isIPv6 = isIPv6;
        this.url = url;
    }
}
