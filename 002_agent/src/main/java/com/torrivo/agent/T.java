/*
 * Shows short toasts from any thread by posting them to one dedicated Looper thread; err differs
 * from show only by its '✗ ' prefix.
 */
package com.torrivo.agent;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.widget.Toast;

/** 极简 Toast。*/
public final class T {
    // Toast 在独立的 Looper 线程上显示
    private static final HandlerThread TOAST_THREAD = new HandlerThread("agent-toast");
    static {
        // Must start before HANDLER is built below, since getLooper needs a running thread.
        TOAST_THREAD.start();
    }
    private static final Handler HANDLER = new Handler(TOAST_THREAD.getLooper());

    private T() {}

    public static void show(Context c, String s) { post(c, s); }

    public static void err(Context c, String s) { post(c, "✗ " + s); }

    private static void post(Context c, final String s) {
        // Only the application context is queued, so a pending toast does not keep an Activity
        // alive.
        final Context app = c.getApplicationContext();
        HANDLER.post(new Runnable() {
            @Override
            public void run() {
                try {
                    Toast.makeText(app, s, Toast.LENGTH_SHORT).show();
                } catch (Throwable ignored) {
                    // 显示失败时静默忽略
                }
            }
        });
    }
}
