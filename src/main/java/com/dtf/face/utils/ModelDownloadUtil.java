/*
 * Fetches up to three model files (face, quality, mouth) into the app's files directory and
 * records, per model, the URL its stored copy came from. checkAndDownloadModelAsync walks the
 * three models in a fixed order on a ThreadControl worker. The chooseValid helpers give a
 * downloaded file only when it is non-empty, and the hasAsset helpers check whether the APK
 * bundles a model. Recording a URL goes through LocalPreferencesUtil.putString, so
 * LocalPreferencesUtil.init must have run before a download completes.
 */
package com.dtf.face.utils;

import android.content.Context;

import com.dtf.face.log.RecordService;
import com.dtf.face.network.APICallback;
import com.dtf.face.request.VerifyTask;
import com.dtf.face.thread.ThreadControl;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

/**
 * 模型下载到应用目录，URL记录在LocalPreferencesUtil中(faceModelURL、qualityModelURL、mouthModelURL)
 */
public class ModelDownloadUtil {
    /**
     * These names serve both as file names in the files directory and as asset names for hasAsset.
     */
    private static final String FACE_MODEL = "dtf_face_model.bin";
    private static final String QUALITY_MODEL = "dtf_quality_model.bin";
    private static final String MOUTH_MODEL = "dtf_mouth_model.bin";

    /**
     * Downloads the first URL of each list on a worker thread. With skipValid, a model already
     * stored from the same URL is kept. The callback answers once: onError names the failed URL.
     */
    public static void checkAndDownloadModelAsync(final Context context, final List<String> faceUrls,
                                                  final List<String> qualityUrls, final List<String> mouthUrls,
                                                  final boolean skipValid, final APICallback<String> callback) {
        ThreadControl.run(new Runnable() {
            @Override
            public void run() {
                // Each row pairs a preference key with a file name, and row i belongs to urls[i],
                // so the two arrays must keep the same order.
                String[][] models = {{"faceModelURL", FACE_MODEL}, {"qualityModelURL", QUALITY_MODEL},
                        {"mouthModelURL", MOUTH_MODEL}};
                List<?>[] urls = {faceUrls, qualityUrls, mouthUrls};
                for (int i = 0; i < models.length; i++) {
                    // The lists must be non-null; an empty list skips that model, and only the
                    // first URL of a list is ever used.
                    if (urls[i].isEmpty()) {
                        continue;
                    }
                    String url = (String) urls[i].get(0);
                    File file = chooseValidModel(context, models[i][1]);
                    // A download is skipped only when all three conditions hold. For example, with
                    // skipValid set, a changed first URL still forces a fresh download.
                    if (skipValid && file != null && url.equals(LocalPreferencesUtil.getString(models[i][0], null))) {
                        continue;
                    }
                    try (InputStream in = VerifyTask.open(url, 20).getInputStream()) {
                        Files.copy(in, new File(context.getFilesDir(), models[i][1]).toPath(),
                                StandardCopyOption.REPLACE_EXISTING);
                        // The URL is recorded only after the copy succeeds, so a failed download
                        // leaves the previous URL, or none, in preferences.
                        LocalPreferencesUtil.putString(models[i][0], url);
                    } catch (Exception e) {
                        if (callback != null) {
                            callback.onError("MODEL-DOWNLOAD-FAIL", url, String.valueOf(e));
                        }
                        // The first failure ends the loop: later models are not tried and
                        // onSuccess is not called, so the callback answers at most once.
                        return;
                    }
                }
                if (callback != null) {
                    // On success the payload is the current session id, not a file path.
                    callback.onSuccess(RecordService.getInstance().getSessionId());
                }
            }
        });
    }

    public static boolean hasAssetFaceModel(Context context) {
        return hasAsset(context, FACE_MODEL);
    }

    public static boolean hasAssetMouthModel(Context context) {
        return hasAsset(context, MOUTH_MODEL);
    }

    public static File chooseValidFaceModel(Context context) {
        return chooseValidModel(context, FACE_MODEL);
    }

    public static File chooseValidMouthModel(Context context) {
        return chooseValidModel(context, MOUTH_MODEL);
    }

    private static boolean hasAsset(Context context, String name) {
        // Opening the asset is enough to show that it exists; try-with-resources closes the stream
        // at once.
        try (InputStream in = context.getAssets().open(name)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    // The downloaded file when it is not empty, else null.
    private static File chooseValidModel(Context context, String name) {
        // A null context gives null instead of throwing.
        File file = context == null ? null : new File(context.getFilesDir(), name);
        return file != null && file.length() > 0 ? file : null;
    }
}
