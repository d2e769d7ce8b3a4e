/*
 * Runs the SDK end to end inside a Robolectric JUnit test. main starts the test through JUnitCore
 * and turns its result into the exit code. run starts a local server on the port of the
 * dtf_server_url resource, then calls the facade's init, getMetaInfo, preload and verify in turn.
 * Asynchronous answers land in one-element arrays that the test polls. Because verify only asks
 * for an activity to start, the test builds that activity itself and idles the main looper until
 * the callback fills last.
 */
package com.dratelix.livenessverify.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.dratelix.livenessverify.antdigitalfacadeverify.R;
import com.dratelix.livenessverify.api.DTFacade;
import com.dratelix.livenessverify.api.DTResponse;
import com.dratelix.livenessverify.api.IDTCallback;
import com.dratelix.livenessverify.server.VerifyServer;
import com.dtf.face.network.APICallback;
import com.dtf.face.request.VerifyTask;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The host app's part, under Robolectric: the server stand-in, then each call of the facade.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleMain {
    /**
     * Holds the response of the latest verify. It is a one-element array so the anonymous callback
     * can write to it; verify clears it before each call so an old answer is never printed.
     */
    private final DTResponse[] last = new DTResponse[1];

    public static void main(String[] args) {
        // Same switch as surefire's argLine: instrument android-all at run time.
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        // Running the class as a JUnit test lets the Robolectric runner build the Android
        // environment that a plain main lacks; the exit status is 0 only when every test passed.
        Result result = JUnitCore.runClasses(ExampleMain.class);
        for (Failure failure : result.getFailures()) {
            System.out.println("example failed: " + failure.getTrace());
        }
        System.out.println("example: " + (result.wasSuccessful() ? "OK" : "FAILED"));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String url = app.getString(R.string.dtf_server_url);
        // The server listens on the port of the configured URL, so a URL with port 8080 gives 8080
        // and the SDK's requests to that URL reach it.
        VerifyServer.start(Uri.parse(url).getPort());
        System.out.println("server stand-in: " + url);

        System.out.println("init: " + DTFacade.init(app, Collections.<String, Object>singletonMap("isIPv6", false)));
        System.out.println("getMetaInfo: " + DTFacade.getMetaInfo(app, null));

        Map<String, Object> preloadConfig = new HashMap<>();
        preloadConfig.put("modelURL", url + "/model/face");
        preloadConfig.put("mouthModelURL", url + "/model/mouth");
        final String[] preloaded = new String[1];
        DTFacade.preload(app, preloadConfig, new APICallback<String>() {
            @Override
            public void onSuccess(String data) {
                preloaded[0] = "success " + data;
            }

            @Override
            public void onError(String code, String message, String originCode) {
                preloaded[0] = "error " + code + " " + message;
            }
        });
        // Waits up to 500 rounds of 10 ms, about 5 s, for either callback; if neither ran in time,
        // "preload: null" is printed.
        for (int i = 0; i < 500 && preloaded[0] == null; i++) {
            Thread.sleep(10);
        }
        System.out.println("preload: " + preloaded[0]);

        // The app's backend asks the server for a zim id.
        String zimId = JSON.parseObject(VerifyTask.post("/zimId", "{}", 5)).getString("zimId");
        HashMap<String, String> config = new HashMap<>();
        config.put("ext_params_key_languageFromApp", "zh");
        config.put("ext_params_key_screen_orientation", "ext_params_val_screen_land");
        verify(app, zimId, config);
        // Robolectric records the started intent instead of launching it, so the test reads the
        // activity class name from it and creates that activity with setup(), which drives create,
        // start and resume.
        Intent intent = shadowOf(app).getNextStartedActivity();
        Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class),
                intent).setup();
        // Each round idles the main looper, because VerifyTask delivers its answers there; without
        // idle() the callback would never run and last would stay null.
        for (int i = 0; i < 500 && last[0] == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        print("verify " + zimId);

        // Nothing waits or builds an activity here, so print relies on the facade having answered
        // before verify returns.
        verify(app, "", null);
        print("verify with an empty zim id");
    }

    private void verify(Application app, String zimId, HashMap<String, String> config) {
        last[0] = null;
        new DTFacade(app).verify(zimId, false, config, new IDTCallback() {
            @Override
            public void response(DTResponse response) {
                last[0] = response;
            }
        });
    }

    /**
     * Reads last[0] without a null check, so the callback must already have run.
     */
    private void print(String what) {
        System.out.println(what + ": code " + last[0].code + ", reason " + last[0].reason
                + ", retMessageSub " + last[0].retMessageSub);
    }
}
