/*
 * Shared cached thread pool for SDK work, created on first use. verifyEnd shuts it down and drops
 * it, so the next run or getExecutor creates a fresh one. All methods are synchronized, so
 * creation and shutdown do not race.
 */
package com.dtf.face.thread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 刷脸工作线程。verifyEnd后下一次使用时重新创建。
 */
public class ThreadControl {
    private static ExecutorService sExecutor;

    public static synchronized ExecutorService getExecutor() {
        if (sExecutor == null) {
            sExecutor = Executors.newCachedThreadPool();
        }
        return sExecutor;
    }

    public static synchronized void run(Runnable runnable) {
        getExecutor().execute(runnable);
    }

    // Running tasks finish; new ones go to the next executor.
    public static synchronized void verifyEnd() {
        if (sExecutor != null) {
            // Running and queued tasks still finish, but the old pool refuses new ones; clearing
            // the field sends later calls to a new pool.
            sExecutor.shutdown();
            sExecutor = null;
        }
    }
}
