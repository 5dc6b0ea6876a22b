/*
 * Wraps the Shizuku API so callers get plain booleans: every call catches Throwable, so an absent
 * or unreachable Shizuku reads as false or does nothing.
 */
package com.torrivo.agent;

import android.content.Context;
import android.content.pm.PackageManager;

import rikka.shizuku.Shizuku;

/** Shizuku 薄封装（真实 API，非反射）。无 Shizuku 时 available()=false。 */
public final class ShizukuApi {
    private static volatile boolean inited;

    private ShizukuApi() {}

    /**
     * Runs once under the class lock; if registering throws, inited stays false and a later call
     * tries again.
     */
    public static synchronized void init(Context ctx) {
        if (inited) return;
        try {
            // 注册 binder 就绪监听；授权请求由 request() 单独发起。
            Shizuku.addBinderReceivedListenerSticky(() -> {
            });
            inited = true;
        } catch (Throwable t) { /* Shizuku 不可用，忽略 */ }
    }

    public static boolean available() {
        try {
            // Needs both a live binder and a granted permission; ping checks only the binder.
            return Shizuku.pingBinder() && Shizuku.checkSelfPermission() == PackageManager.PERMISSION_GRANTED;
        } catch (Throwable t) { return false; }
    }

    public static boolean ping() {
        try { return Shizuku.pingBinder(); } catch (Throwable t) { return false; }
    }

    public static void request() {
        // Asks for permission with request code 1001; any failure is swallowed.
        try { Shizuku.requestPermission(1001); } catch (Throwable t) {}
    }
}
