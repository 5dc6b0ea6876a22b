package com.torrivo.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.FeatureInfo;
import android.os.Build;
import android.provider.Settings;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class McpToolsTest {

    @Before
    public void setUp() throws Exception {
        Agent.start();
    }

    @Test
    public void deviceTools() throws Exception {
        assertEquals(Build.MODEL, Agent.ok("device.info").getString("model"));
        JSONArray devices = Agent.ok("adb.devices").getJSONArray("devices");
        assertEquals(1, devices.length());
        assertEquals("device", devices.getJSONObject(0).getString("state"));
        FeatureInfo camera = new FeatureInfo();
        camera.name = "android.hardware.camera";
        FeatureInfo gles = new FeatureInfo();
        gles.reqGlEsVersion = 0x30002;
        shadowOf(Agent.app().getPackageManager()).addSystemAvailableFeature(camera);
        shadowOf(Agent.app().getPackageManager()).addSystemAvailableFeature(gles);
        JSONObject features = Agent.ok("device.features");
        assertEquals("[\"android.hardware.camera\"]", features.getJSONArray("features").toString());
        assertEquals("3.2", features.getString("gl_es_version"));
        assertTrue(Agent.ok("device.display").getInt("width") > 0);

        Settings.Global.putString(Agent.app().getContentResolver(), "adb_enabled", "1");
        assertEquals("1", Agent.ok("device.setting", "namespace", "global", "key", "adb_enabled").getString("value"));
        assertFalse(Agent.ok("device.setting", "namespace", "secure", "key", "no_such_key").getBoolean("exists"));
        assertTrue(Agent.fail("device.setting", "namespace", "vendor", "key", "x").contains("未知 namespace"));
        assertTrue(Agent.fail("device.setting", "namespace", "system").contains("缺少 key"));

        JSONObject services = Agent.ok("device.services");
        assertTrue(services.getInt("count") > 0);
        assertEquals("android.app.IActivityManager", services.getJSONArray("services").getJSONObject(0).getString("interface"));
        JSONObject window = Agent.ok("device.window");
        assertEquals("com.torrivo.agent", window.getString("package"));
        assertEquals("com.torrivo.agent.MainActivity", window.getString("activity"));
        assertEquals(2, Agent.ok("device.logcat", "lines", 2).getInt("count"));
        JSONArray hits = Agent.ok("device.logcat", "filter", "McpServer").getJSONArray("lines");
        assertEquals(1, hits.length());
        assertTrue(hits.getString(0).contains("McpServer"));

        File png = new File(Agent.tempDir(), "shots/screen.png");
        JSONObject shot = Agent.ok("device.screenshot", "path", png.getPath());
        assertEquals(png.length(), shot.getLong("bytes"));
        assertEquals(SessionTools.sha256File(png), shot.getString("sha256"));
        assertEquals(4, shot.getInt("width"));
        assertEquals(2, shot.getInt("height"));
    }

    @Test
    public void appTools() throws Exception {
        JSONArray user = Agent.ok("app.list", "filter", "torrivo", "type", "user").getJSONArray("packages");
        assertEquals("com.torrivo.agent", user.getJSONObject(0).getString("package"));
        assertEquals(0, Agent.ok("app.list", "filter", "torrivo", "type", "system").getInt("count"));

        JSONObject d = Agent.ok("app.details", "package", "com.torrivo.agent");
        assertEquals("1.0", d.getString("version_name"));
        assertTrue(d.getJSONArray("requested_permissions").toString().contains("android.permission.INTERNET"));
        assertTrue(d.getJSONArray("activities").toString().contains("com.torrivo.agent.MainActivity"));
        assertTrue(Agent.fail("app.details", "package", "no.such.app").contains("no.such.app"));

        Agent.ok("app.start", "package", "com.torrivo.agent");
        Intent started = shadowOf(Agent.app()).getNextStartedActivity();
        assertEquals("com.torrivo.agent.MainActivity", started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        Agent.ok("app.launch", "component", "com.torrivo.agent/.MainActivity",
                "action", Intent.ACTION_VIEW, "data", "https://example.com/x");
        started = shadowOf(Agent.app()).getNextStartedActivity();
        assertEquals("com.torrivo.agent.MainActivity", started.getComponent().getClassName());
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://example.com/x", started.getDataString());

        assertTrue(Agent.ok("app.stop", "package", "com.torrivo.agent").getBoolean("stopped"));
        assertTrue(Agent.ok("adb.install", "path", Agent.apk().getPath()).getBoolean("installed"));
        File bad = Agent.write(Agent.tempDir(), "bad.apk", "not a zip".getBytes("UTF-8"));
        assertTrue(Agent.fail("adb.install", "path", bad.getPath()).contains("INSTALL_FAILED_INVALID_APK"));
    }

    @Test
    public void fileTools() throws Exception {
        File dir = new File(Agent.tempDir(), "out");
        String text = new File(dir, "a.txt").getPath();
        JSONObject w = Agent.ok("file.write", "path", text, "content", "你好 world");
        JSONObject r = Agent.ok("file.read", "path", text);
        assertEquals("你好 world", r.getString("content"));
        assertEquals(w.getString("sha256"), r.getString("sha256"));

        String bin = new File(dir, "b.bin").getPath();
        assertEquals(4, Agent.ok("file.write", "path", bin, "content", "AAEC/w==", "encoding", "base64").getInt("bytes"));
        JSONObject head = Agent.ok("file.read", "path", bin, "encoding", "base64", "max_bytes", 2);
        assertEquals("AAE=", head.getString("content"));
        assertTrue(head.getBoolean("truncated"));

        JSONArray entries = Agent.ok("file.list", "path", dir.getPath()).getJSONArray("entries");
        assertEquals(2, entries.length());
        assertEquals("a.txt", entries.getJSONObject(0).getString("name"));
        assertEquals("file", entries.getJSONObject(0).getString("type"));
        assertEquals(12, entries.getJSONObject(0).getLong("size"));
        assertEquals("dir", Agent.ok("file.list", "path", dir.getParent()).getJSONArray("entries")
                .getJSONObject(0).getString("type"));

        assertTrue(Agent.fail("file.read", "path", new File(dir, "none").getPath()).contains("文件不存在"));
        assertTrue(Agent.fail("file.write", "path", text).contains("缺少 content"));
        assertTrue(Agent.fail("file.read", "path", text, "encoding", "hex").contains("encoding"));
    }

    @Test
    public void dexAndApkTools() throws Exception {
        String dex = Agent.dex().getPath();
        String apk = Agent.apk().getPath();
        JSONObject classes = Agent.ok("dex.classes", "path", apk, "query", "GREET");
        assertEquals("[\"classes.dex\"]", classes.getJSONArray("dex_files").toString());
        assertEquals("[\"com.example.demo.Greeter\"]", classes.getJSONArray("classes").toString());
        assertEquals(0, Agent.ok("dex.classes", "path", dex, "query", "nothing").getInt("count"));

        JSONObject c = Agent.ok("dex.class", "path", dex, "class", "Lcom/example/demo/Greeter;");
        assertEquals("[\"java.lang.Runnable\"]", c.getJSONArray("interfaces").toString());
        assertEquals(3, c.getJSONArray("methods").length());
        assertTrue(Agent.fail("dex.class", "path", dex, "class", "com.example.Missing").contains("类不存在"));

        JSONObject m = Agent.ok("dex.method", "path", apk, "class", "com.example.demo.Greeter", "method", "run", "max_bytes", 2);
        assertEquals("7100", m.getString("bytecodeHex"));
        assertTrue(m.getBoolean("truncated"));

        JSONArray refs = Agent.ok("dex.xref", "path", apk, "class", "com.example.demo.Greeter", "method", "name")
                .getJSONArray("references");
        assertEquals(1, refs.length());
        assertEquals("run", refs.getJSONObject(0).getString("caller_method"));
        assertEquals("classes.dex", refs.getJSONObject(0).getString("dex"));

        JSONObject man = Agent.ok("apk.manifest", "path", apk);
        assertEquals("com.torrivo.agent", man.getString("package"));
        assertTrue(man.getJSONObject("manifest").toString().contains(".MainActivity"));
        assertTrue(Agent.fail("apk.manifest", "path", dex).contains("不是 APK"));

        // A reference value is noted with its own attribute's id: android:theme is 0x01010000, android:icon 0x01010002.
        File dir = Agent.tempDir();
        File xml = Agent.write(dir, "AndroidManifest.xml", ("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
                + " package=\"com.example.ref\" android:versionCode=\"1\" android:versionName=\"1\"><application android:label=\"Ref\""
                + " android:icon=\"@android:drawable/sym_def_app_icon\" android:theme=\"@android:style/Theme\"/></manifest>").getBytes("UTF-8"));
        File ref = new File(dir, "ref.apk");
        assertEquals(0, new ProcessBuilder("aapt", "package", "-M", xml.getPath(), "-I", System.getProperty("agent.frameworkRes"),
                "-F", ref.getPath()).inheritIO().start().waitFor());
        JSONObject attrs = Agent.ok("apk.manifest", "path", ref.getPath()).getJSONObject("manifest")
                .getJSONArray("children").getJSONObject(0).getJSONObject("attrs");
        assertEquals("@0x1030005(res/0x1010000)", attrs.getString("theme"));
        assertEquals("@0x1080093(res/0x1010002)", attrs.getString("icon"));
        assertTrue(Agent.fail("dex.classes", "path", Agent.write(Agent.tempDir(), "x.bin", new byte[8]).getPath())
                .contains("既不是 dex"));
    }

    @Test
    public void reaAliasAnswersAsItsTool() throws Exception {
        JSONArray tools = Agent.rpc("tools/list", null).getJSONObject("result").getJSONArray("tools");
        int aliases = 0;
        for (int i = 0; i < tools.length(); i++) {
            if (tools.getJSONObject(i).getString("description").startsWith("REA 兼容名为")) aliases++;
        }
        assertEquals(23, aliases);

        String dex = Agent.dex().getPath();
        JSONObject alias = Agent.ok("inspect_android_class", "path", dex, "class", "com.example.demo.Greeter");
        JSONObject real = Agent.ok("dex.class", "path", dex, "class", "com.example.demo.Greeter");
        alias.remove("evidence");
        real.remove("evidence");
        assertEquals(real.toString(), alias.toString());
    }

    @Test
    public void listAdbProcessesFindsThisJvm() throws Exception {
        long pid = ProcessHandle.current().pid();
        JSONArray ps = Agent.ok("list_adb_processes", "limit", 2000).getJSONArray("processes");
        boolean found = false;
        for (int i = 0; i < ps.length(); i++) found |= ps.getJSONObject(i).getLong("pid") == pid;
        assertTrue("pid " + pid, found);
    }
}
