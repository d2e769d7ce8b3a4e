/*
 * Drives DTFacade.preload against an in-process VerifyServer and checks the downloaded models, the
 * recorded URLs and the texts chosen for the app's language. The helper turns preload's
 * asynchronous callback into a single string through a blocking queue, so each call yields one
 * answer to compare.
 */
package com.dratelix.livenessverify.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;

import com.dratelix.livenessverify.antdigitalfacadeverify.R;
import com.dratelix.livenessverify.server.VerifyServer;
import com.dtf.face.ToygerConfig;
import com.dtf.face.network.APICallback;
import com.dtf.face.network.model.NetworkEnv;
import com.dtf.face.utils.LocalPreferencesUtil;
import com.dtf.face.utils.ModelDownloadUtil;
import com.dtf.face.utils.MultiLangUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PreloadTest {
    private final Application app = RuntimeEnvironment.getApplication();

    // "ok" or "CODE message", once the callback answers.
    private String preload(Map<String, Object> config) throws Exception {
        // Capacity 2 lets a stray second answer be added without add throwing. poll gives null
        // after 20 seconds of silence, which then fails the comparison.
        final BlockingQueue<String> answer = new ArrayBlockingQueue<>(2);
        DTFacade.preload(app, config, new APICallback<String>() {
            @Override
            public void onSuccess(String data) {
                answer.add("ok");
            }

            @Override
            public void onError(String code, String message, String originCode) {
                answer.add(code + " " + message);
            }
        });
        return answer.poll(20, TimeUnit.SECONDS);
    }

    @Test
    public void modelsAreDownloaded() throws Exception {
        VerifyServer server = VerifyServer.start(0);
        String url = "http://127.0.0.1:" + server.http.getAddress().getPort();
        ToygerConfig.getInstance().setNetworkEnv(new NetworkEnv(false, url));
        Map<String, Object> config = new HashMap<>();
        // modelURL is the key for the face model, and the assertions below show it recorded as
        // faceModelURL. No quality URL is given.
        config.put("modelURL", url + "/model/face");
        config.put("mouthModelURL", url + "/model/mouth");
        assertEquals("ok", preload(config));
        assertEquals(url + "/model/face", LocalPreferencesUtil.getString("faceModelURL", null));
        assertEquals(url + "/model/mouth", LocalPreferencesUtil.getString("mouthModelURL", null));
        // VerifyServer answers /model/NAME with a short non-empty body, which is enough for
        // chooseValidMouthModel to accept the file.
        assertNotNull(ModelDownloadUtil.chooseValidMouthModel(app));

        config.put("mouthModelURL", url + "/missing");
        // /missing matches no VerifyServer route and gets a 404, so the error code comes with that
        // URL as its message.
        assertEquals("MODEL-DOWNLOAD-FAIL " + url + "/missing", preload(config));
        server.http.stop(0);
        final String[] nullContext = new String[1];
        DTFacade.preload(null, null, new APICallback<String>() {
            @Override
            public void onSuccess(String data) {
            }

            @Override
            public void onError(String code, String message, String originCode) {
                nullContext[0] = code;
            }
        });
        // With the server stopped and no context, preload still answers, and synchronously, since
        // the result is read right after the call.
        assertEquals("NULL-PARAMS", nullContext[0]);
    }

    @Test
    public void languageFromAppChoosesTexts() throws Exception {
        assertEquals("ok", preload(Collections.<String, Object>singletonMap("ext_params_key_languageFromApp", "zh")));
        // languageFromApp in the preload config sets the customer language, so this text comes
        // from the zh asset file.
        assertEquals("请正对屏幕", MultiLangUtils.getLanguageValue(app, "scanCompare", R.string.dtf_tantan_top_tip_text));
        // A key absent from the zh file falls back to the string resource, which is English here.
        assertEquals("Verifying, please wait", MultiLangUtils.getLanguageValue(app, "noSuchKey", R.string.dtf_loading_tip));

        MultiLangUtils.customerLanguage(Collections.<String, Object>singletonMap("ext_params_key_languageFromApp", "fr"), "verify");
        // customerLanguage drops the cached map. The reload for fr has no scanCompare entry, so
        // the English resource text comes back.
        assertEquals("Look at the screen", MultiLangUtils.getLanguageValue(app, "scanCompare", R.string.dtf_tantan_top_tip_text));
    }
}
