package com.torrivo.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DecompileToolsTest {

    @Before
    public void setUp() throws Exception {
        Agent.start();
        Agent.linuxUserland();
    }

    @After
    public void tearDown() {
        AgentApp.stopServer();
    }

    @Test
    public void disassembleThenAssembleRoundTripsADex() throws Exception {
        File work = Agent.tempDir();
        String smali = work + "/smali";
        JSONObject out = Agent.ok("dex.disassemble", "dex", Agent.dex().getPath(), "out", smali);
        assertEquals(1, out.getInt("smali_files"));
        assertTrue(new File(smali, "com/example/demo/Greeter.smali").isFile());

        File back = new File(work, "back.dex");
        JSONObject dex = Agent.ok("dex.assemble", "dir", smali, "out", back.getPath());
        assertEquals(SessionTools.sha256File(back), dex.getString("sha256"));
        assertTrue(new DexParser(Files.readAllBytes(back.toPath())).allClasses().contains("com.example.demo.Greeter"));
    }

    @Test
    public void jadxDecompileWritesJavaSources() throws Exception {
        // the app's own copy of the jadx zip, which ensureJadx takes when /sdcard has none
        File zip = new File(Agent.app().getFilesDir(), "tools/jadx.zip");
        zip.getParentFile().mkdirs();
        Files.copy(new File(System.getProperty("agent.jadxZip")).toPath(), zip.toPath());
        String out = Agent.tempDir() + "/java";
        JSONObject r = Agent.ok("jadx.decompile", "input", Agent.dex().getPath(), "out", out);
        assertEquals(1, r.getInt("java_files"));
        String source = new String(Files.readAllBytes(new File(out, "sources/com/example/demo/Greeter.java").toPath()),
                StandardCharsets.UTF_8);
        assertTrue(source, source.contains("class Greeter implements Runnable"));
    }

    @Test
    public void bugreportPacksItsSections() throws Exception {
        File out = new File(Agent.tempDir(), "report.tar.gz");
        JSONObject r = Agent.ok("device.bugreport", "out", out.getPath(), "sections", "window,battery");
        assertEquals(SessionTools.sha256File(out), r.getString("sha256"));
        Process tar = new ProcessBuilder("tar", "tzf", out.getPath()).start();
        String names = new String(Agent.bytes(tar.getInputStream()), StandardCharsets.UTF_8);
        for (String part : new String[] {"props.txt", "ps.txt", "dumpsys_window.txt", "dumpsys_battery.txt", "logcat.txt"}) {
            assertTrue(names, names.contains(part));
        }
    }

    @Test
    public void execEnvReadsLargeOutputAndEndsOnTimeoutOrBadEnv() throws Exception {
        ExecEnv.ExecResult big = ExecEnv.exec(Agent.app(), "app",
                "head -c 3000000 /dev/zero | tr '\\0' a; head -c 300000 /dev/zero | tr '\\0' b >&2; exit 3", 60);
        assertEquals(3, big.exitCode);
        assertEquals(3000000, big.stdout.length());
        assertEquals(300000, big.stderr.length());

        long t0 = System.currentTimeMillis();
        ExecEnv.ExecResult slow = ExecEnv.exec(Agent.app(), "app", "echo started; sleep 30", 1);
        assertTrue(System.currentTimeMillis() - t0 < 10000);
        assertNotEquals(0, slow.exitCode);
        assertTrue(slow.stderr, slow.stderr.contains("超时"));

        try {
            ExecEnv.exec(Agent.app(), "moon", "true", 5);
            fail("unknown env ran");
        } catch (IllegalArgumentException expected) {
        }
        File userland = new File(Agent.app().getFilesDir(), "linux");
        Files.delete(userland.toPath());
        try {
            ExecEnv.exec(Agent.app(), "linux", "true", 5);
            fail("ran without a userland");
        } catch (Exception expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains(userland.getAbsolutePath()));
        }
    }
}
