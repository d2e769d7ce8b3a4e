/*
 * Event log. recordEvent appends one JSON line per event, tagged with session id and zim id, to a
 * file in the app's files directory; nothing is written until initSDK or resetLogFilePath sets
 * that file. init starts a new session id, reportLogs uploads the file on a worker thread and
 * trims what was sent, and zimEnd reports and clears the zim id. The instance lock guards file
 * access, and a separate class lock allows only one upload at a time.
 */
package com.dtf.face.log;

import android.content.Context;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.dtf.face.request.VerifyTask;
import com.dtf.face.thread.ThreadControl;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.UUID;

/**
 * 埋点日志：每个事件一行JSON写入应用目录下的日志文件，reportLogs上传到服务端的/log。
 */
public class RecordService {
    private static final RecordService INSTANCE = new RecordService();

    private File logFile;
    /**
     * Random from the start, so events logged before the first session still carry an id.
     */
    private String sessionId = UUID.randomUUID().toString();
    private String zimId;

    public static RecordService getInstance() {
        return INSTANCE;
    }

    public static String getStackTraceString(Throwable throwable) {
        return Log.getStackTraceString(throwable);
    }

    public void initSDK(Context context, String host) {
        resetLogFilePath(context);
        recordEvent(1, "initSDK", "host", host);
    }

    // 新的刷脸session
    public void init(Context context, String zimId) {
        this.zimId = zimId;
        sessionId = UUID.randomUUID().toString();
    }

    public synchronized void resetLogFilePath(Context context) {
        // Fixed file name in getFilesDir; calling this again with another context moves later
        // logging to that context's directory.
        logFile = new File(context.getFilesDir(), "dtf_record.log");
    }

    public String getSessionId() {
        return sessionId;
    }

    /**
     * args alternate key and value; a last key without a value is dropped.
     */
    public synchronized void recordEvent(int level, String event, String... args) {
        if (logFile == null) {
            return;
        }
        // The true flag keeps insertion order, so each line reads time, level, event, sessionId,
        // zimId and then the args.
        JSONObject line = new JSONObject(true);
        line.put("time", System.currentTimeMillis());
        line.put("level", level);
        line.put("event", event);
        line.put("sessionId", sessionId);
        line.put("zimId", zimId);
        // The bound i + 1 < length stops before an unpaired key, so args ("a", "1", "b") write a=1
        // and drop b.
        for (int i = 0; i + 1 < args.length; i += 2) {
            line.put(args[i], args[i + 1]);
        }
        // Opens in append mode. Write errors are swallowed, so logging never throws to the caller.
        try (FileWriter writer = new FileWriter(logFile, true)) {
            writer.write(line.toJSONString() + "\n");
        } catch (IOException ignored) {
        }
    }

    public void recordException(Throwable throwable) {
        // Exceptions are logged at level 4, while initSDK uses level 1.
        recordEvent(4, "exception", "errMsg", getStackTraceString(throwable));
    }

    /**
     * Posts the log file on a worker thread, one report at a time; on success only the lines sent
     * are removed, so lines written meanwhile stay for the next report.
     */
    public void reportLogs() {
        // Copies the field, so the task uploads the file that was current at call time even if
        // resetLogFilePath runs before it starts.
        final File file = logFile;
        if (file == null) {
            return;
        }
        ThreadControl.run(new Runnable() {
            @Override
            public void run() {
                // Uses the class lock rather than the instance lock, so recordEvent can keep
                // appending while an upload waits on the network.
                synchronized (RecordService.class) {
                    report(file);
                }
            }
        });
    }

    private void report(File file) {
        try {
            byte[] sent;
            synchronized (this) {
                // Takes the snapshot under the instance lock, so a line being written is never
                // read half done.
                sent = file.exists() ? Files.readAllBytes(file.toPath()) : new byte[0];
            }
            if (sent.length == 0) {
                return;
            }
            VerifyTask.post("/log", new String(sent, StandardCharsets.UTF_8), 20);
            synchronized (this) {
                // Re-reads under the lock and keeps only the bytes after the sent prefix. For
                // example, if 300 bytes were sent and the file now holds 340, the last 40 remain.
                byte[] now = Files.readAllBytes(file.toPath());
                Files.write(file.toPath(), Arrays.copyOfRange(now, sent.length, now.length));
            }
        } catch (Exception e) {
            // 上传失败，日志保留到下一次
        }
    }

    public void zimEnd() {
        reportLogs();
        // The upload task reads only the file, so clearing the zim id right after scheduling
        // affects only events written later, which carry a null zim id.
        zimId = null;
    }
}
