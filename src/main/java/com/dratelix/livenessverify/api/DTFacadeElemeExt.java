/*
 * init is an empty hook; calling it has no effect.
 */
package com.dratelix.livenessverify.api;

public class DTFacadeElemeExt {
    public static void init() {
        // Hook for a partner module that this SDK does not ship.
    }
}
