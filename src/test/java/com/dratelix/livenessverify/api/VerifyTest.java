/*
 * Runs whole verify sessions under Robolectric against an in-process VerifyServer started fresh
 * for each test. startVerify only begins a session. verify also builds the activity named in the
 * started intent, idles the main looper until the callback answers, and checks that the screen
 * closed. The tests cover a pass followed by a replay refusal, an unknown id and a stopped server,
 * Back while waiting, the mapping from result codes to response codes, and how the config map is
 * parsed.
 */
package com.dratelix.livenessverify.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.dratelix.livenessverify.server.VerifyServer;
import com.dtf.face.ToygerConfig;
import com.dtf.face.network.model.NetworkEnv;
import com.dtf.face.request.VerifyTask;
import com.dtf.face.ui.FaceLoadingActivity;
import com.dtf.face.ui.LandFaceLoadingActivity;
import com.dtf.face.ui.PortFaceLoadingActivity;
import com.dtf.face.ui.UICustomParams;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class VerifyTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final DTResponse[] last = new DTResponse[1];
    private VerifyServer server;

    @Before
    public void setUp() throws Exception {
        server = VerifyServer.start(0);
        DTFacade.init(app, null);
        // Port 0 gives each test a new free port, so the network environment is pointed at this
        // test's server after init.
        ToygerConfig.getInstance().setNetworkEnv(new NetworkEnv(false, "http://127.0.0.1:" + server.http.getAddress().getPort()));
    }

    @After
    public void tearDown() {
        server.http.stop(0);
    }

    private void startVerify(String zimId, HashMap<String, String> config) {
        last[0] = null;
        new DTFacade(app).verify(zimId, false, config, new IDTCallback() {
            @Override
            public void response(DTResponse response) {
                last[0] = response;
            }
        });
    }

    // Launches the screen that verify started, as Android would, and waits for the answer.
    private DTResponse verify(String zimId) throws Exception {
        startVerify(zimId, null);
        Intent intent = shadowOf(app).getNextStartedActivity();
        // The class is read from the intent because the config chooses between portrait and
        // landscape loading screens.
        Activity activity = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        // This waits up to about 5 seconds (500 × 10 ms), idling the main looper so that posted
        // callbacks run.
        for (int i = 0; i < 500 && last[0] == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(activity.isFinishing());
        return last[0];
    }

    private String issueZimId() throws Exception {
        // Ids from /zimId are the only ones /init accepts; any other id gets Z1001.
        return JSON.parseObject(VerifyTask.post("/zimId", "{}", 5)).getString("zimId");
    }

    @Test
    public void serverPassesOnceThenRefuses() throws Exception {
        String zimId = issueZimId();
        DTResponse passed = verify(zimId);
        // The first verify of an issued id passes with 1000. Its message comes from the
        // retMessageSub table that /init returned.
        assertEquals(1000, passed.code);
        assertEquals("Verification passed", passed.retMessageSub);
        assertEquals("Z5120", JSON.parseObject(passed.extInfo).getString("retCode"));

        DTResponse refused = verify(zimId);
        // The replay gets VerifyError|Z5121 from the server, which maps to 2006 with reason Z5121,
        // the part after the bar.
        assertEquals(2006, refused.code);
        assertEquals("Z5121", refused.reason);
        assertEquals("Already verified", refused.retMessageSub);
        // Each session's end posts its log lines to the server.
        for (int i = 0; i < 500 && !server.logs.toString().contains("\"reason\":\"Z5121\""); i++) {
            Thread.sleep(10);
        }
        // Posting is asynchronous, hence the wait above, of up to about 5 seconds.
        assertTrue(server.logs.toString().contains("\"event\":\"finalResult\""));
        assertTrue(server.logs.toString().contains("\"reason\":\"Z5121\""));
    }

    @Test
    public void unknownZimIdAndServerDown() throws Exception {
        assertEquals("Z1001", verify("not-issued").reason);
        server.http.stop(0);
        // A stopped server gives 2002.
        assertEquals(2002, verify("zim-down").code);
    }

    @Test
    public void backCancels() throws Exception {
        // The server never answers, so the screen is still waiting when Back comes.
        try (ServerSocket silentServer = new ServerSocket(0)) {
            ToygerConfig.getInstance().setNetworkEnv(new NetworkEnv(false, "http://127.0.0.1:" + silentServer.getLocalPort()));
            startVerify("zim-back", null);
            FaceLoadingActivity activity = Robolectric.buildActivity(FaceLoadingActivity.class,
                    shadowOf(app).getNextStartedActivity()).setup().get();
            // Back answers synchronously with 1003 and reason Z1008, which are read without idling
            // the looper.
            activity.onBackPressed();
            assertEquals(1003, last[0].code);
            assertEquals("Z1008", last[0].reason);
        }
    }

    @Test
    public void resultCodesAreMapped() {
        // Each row is {result code, expected code, expected reason}. VerifyError|Z7 gives 2006
        // with reason Z7, but VerifyError|a|b keeps the whole string as the reason. Z1099 falls to
        // 1001, and an empty code gives 1001 with reason Z1000.
        Object[][] table = {{"Z5120", 1000, "Z5120"}, {"Z6000", 1000, "Z6000"}, {"VerifyError|Z7", 2006, "Z7"},
                {"VerifyError|a|b", 2006, "VerifyError|a|b"}, {"A7001", 2006, "A7001"}, {"Z1040", 2002, "Z1040"},
                {"2002", 2002, "2002"}, {"Z3001", 1003, "Z3001"}, {"2003", 2003, "2003"}, {"Z1099", 1001, "Z1099"},
                {"", 1001, "Z1000"}};
        for (Object[] row : table) {
            startVerify("zim-map", null);
            // This calls the result callback that startVerify left in ToygerConfig directly,
            // bypassing the screen and the server.
            ToygerConfig.getInstance().getResultCallBack().sendResAndExit((String) row[0], null);
            assertEquals((String) row[0], row[1], last[0].code);
            assertEquals(row[2], last[0].reason);
            assertEquals("zim-map", last[0].id);
        }
    }

    @Test
    public void configIsApplied() {
        HashMap<String, String> config = new HashMap<>();
        config.put("ext_params_key_timeout_for_init", "0");
        config.put("ext_params_key_timeout_for_verify", "abc");
        config.put("ext_params_key_face_circle_size", "XL");
        config.put("ext_params_key_face_progress_color", "#zz");
        config.put("ext_params_key_ocr_bottom_button_color", "#FF0000");
        config.put("ext_params_key_top_tip_index", "ext_params_key_tip_index_tt");
        config.put("ext_params_key_wave_animate_close", "true");
        config.put("ext_params_key_screen_orientation", "ext_params_val_screen_land");
        config.put("ext_params_key_languageFromApp", "zh");
        startVerify("zim-config", config);
        // An init timeout of 0 becomes 1, and the unparsable verify timeout abc leaves 20.
        assertEquals(1, ToygerConfig.getInstance().getTimeoutForInit());
        assertEquals(20, ToygerConfig.getInstance().getTimeoutForVerify());
        // The unknown size XL falls back to M, and the malformed colour #zz leaves the progress
        // colour null, while #FF0000 is kept.
        assertEquals("M", UICustomParams.FACE_CIRCLE_SIZE);
        assertNull(UICustomParams.FACE_PROGRESS_COLOR);
        assertEquals("#FF0000", UICustomParams.OCR_BOTTOM_COLOR);
        // The tip index picks a preset text, which is English here even though languageFromApp is
        // zh.
        assertEquals("Please face the screen", UICustomParams.TOP_TIP_TEXT);
        assertEquals(false, UICustomParams.APPLY_WAVE_LOADING);
        assertEquals("zh", ToygerConfig.getInstance().getCustomerLan());
        assertEquals(LandFaceLoadingActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // A null orientation falls back to the portrait screen.
        config.put("ext_params_key_screen_orientation", null);
        startVerify("zim-config", config);
        assertEquals(PortFaceLoadingActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
