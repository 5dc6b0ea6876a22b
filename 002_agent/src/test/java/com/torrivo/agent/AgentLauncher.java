package com.torrivo.agent;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: runs the app in its host here (Robolectric), presses MainActivity's
 * start button and serves MCP until -Dagent.seconds have passed. Not part of the plain test run
 * (its name matches no test pattern).
 */
@RunWith(RobolectricTestRunner.class)
public class AgentLauncher {

    @Test
    public void serve() throws Exception {
        long seconds = Long.getLong("agent.seconds", 600);
        // stand-ins: this machine's root as the Linux userland, the jadx zip where ensureJadx looks first
        Agent.linuxUserland();
        File zip = new File("/sdcard/.wuyou/tools/jadx-1.5.3.zip");
        zip.getParentFile().mkdirs();
        Files.copy(new File(System.getProperty("agent.jadxZip")).toPath(), zip.toPath(), StandardCopyOption.REPLACE_EXISTING);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Agent.button(activity, "启动服务").performClick();
        if (!AgentApp.getServer().isRunning()) throw new AssertionError("MCP server did not start");
        System.out.println("MCP server: " + Agent.URL + " (device commands from stubs/device, stops in " + seconds + " s)");

        long end = System.currentTimeMillis() + seconds * 1000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            Thread.sleep(100);
        }
        Agent.button(activity, "停止服务").performClick();
    }
}
