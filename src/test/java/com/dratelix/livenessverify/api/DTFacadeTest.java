/*
 * Exercises DTFacade's static init, its meta info, and the refusal codes verify returns before a
 * session starts, under Robolectric. Each callback response lands in the one-slot last array.
 * refusal clears that slot before each call, so a missing answer fails on null rather than passing
 * on a stale response.
 */
package com.dratelix.livenessverify.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.dtf.face.ToygerConfig;
import com.dtf.face.network.model.NetworkEnv;
import com.dtf.face.ui.PortFaceLoadingActivity;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;
import java.util.Collections;
import java.util.HashMap;

// The facade keeps its init state in statics for the JVM: earlyRefusals must run before any init.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@RunWith(RobolectricTestRunner.class)
public class DTFacadeTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A one-element array lets the anonymous callback store the response through a final field.
     */
    private final DTResponse[] last = new DTResponse[1];
    private final IDTCallback callback = new IDTCallback() {
        @Override
        public void response(DTResponse response) {
            last[0] = response;
        }
    };

    private String refusal(DTFacade facade, String zimId) {
        last[0] = null;
        facade.verify(zimId, false, null, callback);
        // The refusal is read right after verify returns, without idling the looper, so these
        // answers must arrive synchronously.
        assertEquals(1001, last[0].code);
        return last[0].reason;
    }

    @Test
    public void earlyRefusals() throws Exception {
        // Meta info without a context comes first: it must not crash, nor take the one-time setup
        // that the Z1024 check below rests on.
        assertEquals("", JSON.parseObject(DTFacade.getMetaInfo(null, null)).getString("appName"));
        // The call order encodes the checks. A null context gives Z1035, a context before init
        // gives Z1036, and after init an empty zim id gives Z1037.
        assertEquals("Z1035", refusal(new DTFacade(null), "zim"));
        assertEquals("Z1036", refusal(new DTFacade(app), "zim"));
        assertEquals(0, DTFacade.init(app, Collections.<String, Object>singletonMap("isIPv6", false)));
        assertEquals("Z1037", refusal(new DTFacade(app), ""));

        // A verify whose loading screen is still up (its server never answers) makes the next one
        // answer Z1024 and close it.
        ServerSocket silentServer = new ServerSocket(0);
        // This socket is bound but never read, so the session's request gets no reply and its
        // loading screen stays open.
        ToygerConfig.getInstance().setNetworkEnv(new NetworkEnv(false, "http://127.0.0.1:" + silentServer.getLocalPort()));
        new DTFacade(app).verify("zim-1", false, null, callback);
        // The started intent is built into a real activity, which gives the second verify a live
        // screen to close.
        PortFaceLoadingActivity running = Robolectric.buildActivity(PortFaceLoadingActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        assertEquals("Z1024", refusal(new DTFacade(app), "zim-2"));
        assertEquals(true, running.isFinishing());
    }

    @Test
    public void initReturnsCodes() {
        assertEquals(-1, DTFacade.init(null, null));
        assertEquals(0, DTFacade.init(app, new HashMap<String, Object>()));
        assertEquals(0, DTFacade.init(app, null));
    }

    @Test
    public void metaInfoDescribesTheDevice() {
        String metaInfo = DTFacade.getMetaInfo(app, null);
        JSONObject json = JSON.parseObject(metaInfo);
        // 64 is the zero-padded hex width of a SHA-256 digest.
        assertEquals(64, json.getString("apdidToken").length());
        assertEquals(app.getPackageName(), json.getString("appName"));
        assertEquals("1.0", json.getString("appVersion"));
        assertEquals("android", json.getString("deviceType"));
        assertNotNull(json.getString("sessionId"));
        assertEquals("1.0.0-standin", json.getString("securityVersion"));
        // getMetaInfo also stores the same string in ToygerConfig.
        assertEquals(metaInfo, ToygerConfig.getInstance().getMetaInfo());
    }
}
