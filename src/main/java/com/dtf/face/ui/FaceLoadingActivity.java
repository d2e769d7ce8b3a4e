/*
 * Loading screen that drives one verify session. onCreate records the start time, styles the
 * progress bar and tip from UICustomParams, then chains an init request and a verify request for
 * the zim id in ToygerConfig. Every outcome, including the back key, goes through sendResult,
 * which passes a code to the result callback in ToygerConfig and finishes the activity. The zim id
 * and the result callback must be set before this activity starts.
 */
package com.dtf.face.ui;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.dratelix.livenessverify.antdigitalfacadeverify.R;
import com.dtf.face.ToygerConfig;
import com.dtf.face.ToygerResponse;
import com.dtf.face.network.APICallback;
import com.dtf.face.request.VerifyTask;
import com.dtf.face.utils.MultiLangUtils;
import com.dtf.face.utils.ResourceUtil;

/**
 * 刷脸加载界面：向服务端init、verify，结果经ToygerConfig的结果回调返回后关闭。
 */
public class FaceLoadingActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ToygerConfig.getInstance().setLoadingStartTime(System.currentTimeMillis());
        setContentView(R.layout.dtf_face_loading);
        ProgressBar progress = findViewById(R.id.dtf_loading_progress);
        String progressColor = UICustomParams.FACE_PROGRESS_COLOR;
        // A null or empty custom color selects the resource color; otherwise Color.parseColor is
        // used, which throws IllegalArgumentException on a bad string.
        progress.setIndeterminateTintList(ColorStateList.valueOf(TextUtils.isEmpty(progressColor)
                ? getResources().getColor(ResourceUtil.getResId("toyger_circle_progress_foreground"), null)
                : Color.parseColor(progressColor)));
        TextView tip = findViewById(R.id.dtf_loading_tip);
        // Custom tip text wins when set. Otherwise it shows what MultiLangUtils returns for the
        // key "loading", given R.string.dtf_loading_tip.
        tip.setText(TextUtils.isEmpty(UICustomParams.TOP_TIP_TEXT)
                ? MultiLangUtils.getLanguageValue(this, "loading", R.string.dtf_loading_tip)
                : UICustomParams.TOP_TIP_TEXT);

        final String zimId = ToygerConfig.getInstance().getZimId();
        // The meta info comes from the intent extra toyger_meta_info and is null when that extra
        // is absent.
        VerifyTask.init(zimId, getIntent().getStringExtra("toyger_meta_info"), new APICallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject data) {
                // Any retCode other than OK ends the session with that code, so verify runs only
                // after a successful init.
                if (!"OK".equals(data.getString("retCode"))) {
                    sendResult(data.getString("retCode"));
                    return;
                }
                // Stored before verify, so the client config and messages of this init answer are
                // in place when the result is sent.
                ToygerConfig.getInstance().setAndroidClientProtocol(data.toJSONString());
                VerifyTask.verify(zimId, new APICallback<JSONObject>() {
                    @Override
                    public void onSuccess(JSONObject data) {
                        // Keeps the whole verify answer, which DTFacadeFaceExt.updateResult later
                        // copies into the response.
                        ToygerResponse.getInstance().setExtInfo(data.toJSONString());
                        sendResult(data.getString("retCode"));
                    }

                    @Override
                    public void onError(String code, String message, String originCode) {
                        sendResult(code);
                    }
                });
            }

            @Override
            public void onError(String code, String message, String originCode) {
                sendResult(code);
            }
        });
    }

    // 用户返回，取消刷脸
    @Override
    public void onBackPressed() {
        // Sends Z1008 and does not call super, so the back key does not finish the activity
        // directly; sendResult finishes it.
        sendResult("Z1008");
    }

    private void sendResult(String code) {
        // Stops a second result. For example, if back is pressed and a network answer arrives
        // later, the first call finishes the activity and the second returns here.
        if (isFinishing()) {
            return;
        }
        ToygerConfig.getInstance().getResultCallBack().sendResAndExit(code, null);
        finish();
    }
}
