package com.torrivo.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Binder;
import android.os.Bundle;

import java.net.ConnectException;
import java.util.ArrayList;
import java.util.List;

import moe.shizuku.api.BinderContainer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AgentAppTest {

    @After
    public void tearDown() {
        AgentApp.stopServer();
    }

    @Test
    public void startButtonServesEveryToolClassAndStopStops() throws Exception {
        Agent.reset();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Agent.button(activity, "启动服务").performClick();
        assertTrue(AgentApp.getServer().isRunning());

        JSONArray tools = Agent.rpc("tools/list", null).getJSONObject("result").getJSONArray("tools");
        List<String> names = new ArrayList<>();
        for (int i = 0; i < tools.length(); i++) names.add(tools.getJSONObject(i).getString("name"));
        // McpTools, DecompileTools, SessionTools, ReaAliasTools' aliases and its process tool, in that order
        int last = -1;
        for (String n : new String[] {"device.info", "jadx.decompile", "open_binary", "inspect_android_class", "list_adb_processes"}) {
            assertTrue(n + " in " + names, names.indexOf(n) > last);
            last = names.indexOf(n);
        }
        assertEquals("object", tools.getJSONObject(0).getJSONObject("inputSchema").getString("type"));

        Agent.button(activity, "停止服务").performClick();
        assertFalse(AgentApp.getServer().isRunning());
        try {
            Agent.post("{}");
            fail("server still answers");
        } catch (ConnectException expected) {
        }
    }

    @Test
    public void answersJsonRpcAndReportsToolFailures() throws Exception {
        Agent.start();
        JSONObject init = Agent.rpc("initialize", new JSONObject().put("protocolVersion", "2025-03-26")).getJSONObject("result");
        assertEquals("2025-03-26", init.getString("protocolVersion"));
        assertTrue(init.getJSONObject("capabilities").has("tools"));
        assertEquals("1.0", init.getJSONObject("serverInfo").getString("version"));
        assertEquals(0, Agent.rpc("ping", null).getJSONObject("result").length());

        String[] note = Agent.post("{\"jsonrpc\":\"2.0\",\"method\":\"notifications/initialized\"}");
        assertEquals("202", note[0]);
        assertEquals("", note[1]);
        assertEquals(-32700, new JSONObject(Agent.post("{not json")[1]).getJSONObject("error").getInt("code"));
        assertEquals(-32601, Agent.rpc("no/such", null).getJSONObject("error").getInt("code"));

        String error = Agent.fail("open_binary", "path", "/no/such/file");
        assertTrue(error, error.contains("文件不存在"));
        JSONObject unknown = Agent.rpc("tools/call", new JSONObject().put("name", "no.such.tool"));
        assertEquals(-32602, unknown.getJSONObject("error").getInt("code"));
    }

    @Test
    public void bindApplicationHandsTheBinderToShizuku() {
        assertFalse(ShizukuApi.ping());
        Bundle data = new Bundle();
        data.putParcelable("binder", new BinderContainer(new Binder()));
        ((AgentApp) Agent.app()).bindApplication(data);
        assertTrue(ShizukuApi.ping());
    }
}
