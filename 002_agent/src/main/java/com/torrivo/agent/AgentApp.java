/*
 * Serves as both the application object and the Shizuku client binder. When the Shizuku server
 * calls bindApplication, the first non-null binder among the bundle's BinderContainer values is
 * passed to Shizuku. Static accessors lazily create one McpServer on port 8765 and one McpTools,
 * and register the other tool groups on that same server once. startServer builds the tools before
 * starting, so they are registered first.
 */
package com.torrivo.agent;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;

import moe.shizuku.api.BinderContainer;
import moe.shizuku.server.IShizukuApplication;

import rikka.shizuku.Shizuku;

public class AgentApp extends Application implements IShizukuApplication {

    private static McpServer server;
    private static McpTools tools;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Forwards each incoming binder call to the matching method of this Application, which
     * asBinder exposes.
     */
    private final Stub stub = new Stub() {
        @Override
        public void bindApplication(Bundle data) {
            AgentApp.this.bindApplication(data);
        }

        @Override
        public void showPermissionConfirmation(int requestUid, int requestPid, String requestPackageName, int requestCode) {
            AgentApp.this.showPermissionConfirmation(requestUid, requestPid, requestPackageName, requestCode);
        }

        @Override
        public void dispatchRequestPermissionResult(int requestCode, Bundle data) {
            AgentApp.this.dispatchRequestPermissionResult(requestCode, data);
        }
    };

    @Override
    public IBinder asBinder() {
        return this.stub;
    }

    @Override
    public void bindApplication(Bundle data) {
        try {
            // The class loader must be set before values are read, or the BinderContainer entries
            // could not be unmarshalled.
            data.setClassLoader(BinderContainer.class.getClassLoader());
            for (String key : data.keySet()) {
                Object value = data.get(key);
                if (value instanceof BinderContainer) {
                    IBinder binder = ((BinderContainer) value).binder;
                    if (binder != null) {
                        Shizuku.onBinderReceived(binder, getPackageName());
                        // Stops at the first usable binder, so any later entries are ignored.
                        break;
                    }
                }
            }
        } catch (Throwable th) {
        }
    }

    @Override
    public void showPermissionConfirmation(int uid, int pid, String packageName, int requestCode) {
    }

    @Override
    public void dispatchRequestPermissionResult(int requestCode, Bundle bundle) {
    }

    public static McpServer getServer() {
        if (server == null) server = new McpServer(8765);
        return server;
    }

    public static McpTools getTools(Context context) {
        // Registration runs only on the first call, so no tool group is registered twice.
        if (tools == null) {
            tools = new McpTools(context.getApplicationContext(), getServer());
            DecompileTools.register(context.getApplicationContext(), getServer());
            SessionTools.register(getServer());
            ReaAliasTools.register(getServer());
        }
        return tools;
    }

    public static void startServer(Context context) {
        getTools(context);
        McpServer s = getServer();
        // A second call while the server is running does nothing, and a start failure is reported
        // with its message instead of being thrown.
        if (s.isRunning()) return;
        try {
            s.start();
        } catch (Exception e) {
            T.err(context, "启动失败: " + e.getMessage());
        }
    }

    public static void stopServer() {
        if (server != null && server.isRunning()) server.stop();
    }
}
