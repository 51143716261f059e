/*
 * Handles uncaught exceptions by logging the throwable, passing its stack trace text to
 * GodSdk.getInstace().app_crash, and then handing the exception to the default handler that
 * existed when this instance was constructed.
 */
package com.cocos.game;

import android.content.Context;
import android.util.Log;

public class MyExceptionHandler implements Thread.UncaughtExceptionHandler {

    private final Thread.UncaughtExceptionHandler defaultUEH;
    private final Context context;

    public MyExceptionHandler(Context context) {
        this.context = context;
        // Captured at construction, so the instance must be built before it is installed as the
        // default handler; otherwise it would capture itself and recurse.
        this.defaultUEH = Thread.getDefaultUncaughtExceptionHandler(); // 保留系统默认处理逻辑
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {

        Log.e("UncaughtException", "Uncaught exception", throwable);

        String stackTrace = Log.getStackTraceString(throwable);
        GodSdk.getInstace().app_crash(stackTrace);
        // 交给系统默认处理器
        defaultUEH.uncaughtException(thread, throwable);
    }

    private void uploadCrashLogToServer(Throwable throwable) {
    }

    private void saveCrashLogToFile(Throwable throwable) {
    }
}
