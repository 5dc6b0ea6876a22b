package com.torrivo.agent;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * MCP 工具服务器：HTTP POST /mcp 承载 JSON-RPC 2.0（initialize / ping / tools/list / tools/call），
 * 监听所有网卡。每个连接只处理一个请求，应答后关闭。
 */
public final class McpServer {

    /** 工具处理函数：入参为 arguments 对象，返回值作为一段 text 内容。 */
    public interface ToolHandler {
        String call(JSONObject args) throws Exception;
    }

    public static final class Tool {
        public final String name;
        public final String description;
        public final JSONObject inputSchema;
        public final ToolHandler handler;

        public Tool(String name, String description, JSONObject inputSchema, ToolHandler handler) {
            this.name = name;
            this.description = description;
            this.inputSchema = inputSchema;
            this.handler = handler;
        }
    }

    private static final String PROTOCOL_VERSION = "2025-03-26";

    private final int port;
    private final Map<String, Tool> tools = new LinkedHashMap<>();
    private volatile ServerSocket socket;
    private ExecutorService workers;
    private Thread acceptThread;

    public McpServer(int port) {
        this.port = port;
    }

    /** 同名工具被替换，但保留首次注册的位置。 */
    public synchronized void register(Tool tool) {
        tools.put(tool.name, tool);
    }

    public synchronized Tool tool(String name) {
        return tools.get(name);
    }

    public boolean isRunning() {
        ServerSocket s = socket;
        return s != null && !s.isClosed();
    }

    public synchronized void start() throws IOException {
        if (isRunning()) return;
        ServerSocket s = new ServerSocket();
        s.setReuseAddress(true);
        s.bind(new InetSocketAddress(port));
        socket = s;
        workers = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "mcp-worker");
            t.setDaemon(true);
            return t;
        });
        ExecutorService pool = workers;
        acceptThread = new Thread(() -> acceptLoop(s, pool), "mcp-accept");
        acceptThread.setDaemon(true);
        acceptThread.start();
    }

    public synchronized void stop() {
        ServerSocket s = socket;
        socket = null;
        try { if (s != null) s.close(); } catch (IOException ignored) {}
        if (workers != null) workers.shutdownNow();
        workers = null;
        // 阻塞在 accept 中的线程返回后端口才真正释放，等它退出再允许重新 start
        try {
            if (acceptThread != null) acceptThread.join(5000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        acceptThread = null;
    }

    private void acceptLoop(ServerSocket s, ExecutorService pool) {
        while (!s.isClosed()) {
            try {
                Socket c = s.accept();
                pool.execute(() -> serve(c));
            } catch (Exception e) {
                // 关闭 socket 或线程池后退出
                if (s.isClosed() || pool.isShutdown()) return;
            }
        }
    }

    // ───── HTTP ─────

    private void serve(Socket c) {
        try (Socket conn = c) {
            conn.setSoTimeout(30000);
            InputStream in = conn.getInputStream();
            String requestLine = readLine(in);
            if (requestLine == null || requestLine.isEmpty()) return;
            int length = 0;
            String line;
            while ((line = readLine(in)) != null && !line.isEmpty()) {
                int colon = line.indexOf(':');
                if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("Content-Length")) {
                    length = Integer.parseInt(line.substring(colon + 1).trim());
                }
            }
            String[] parts = requestLine.split(" ");
            String method = parts[0].toUpperCase(Locale.ROOT);
            String path = parts.length > 1 ? parts[1] : "/";
            int q = path.indexOf('?');
            if (q >= 0) path = path.substring(0, q);
            OutputStream out = conn.getOutputStream();
            if (!path.equals("/mcp")) {
                respond(out, 404, "Not Found", null);
                return;
            }
            if (!method.equals("POST")) {
                respond(out, 405, "Method Not Allowed", null);
                return;
            }
            byte[] body = new byte[length];
            int off = 0;
            while (off < length) {
                int n = in.read(body, off, length - off);
                if (n < 0) break;
                off += n;
            }
            String reply = handle(new String(body, 0, off, StandardCharsets.UTF_8));
            if (reply == null) respond(out, 202, "Accepted", null);
            else respond(out, 200, "OK", reply);
        } catch (Exception ignored) {
            // 连接级错误：对端已断开或请求畸形，直接关闭
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1 && b != '\n') {
            if (b != '\r') buf.write(b);
        }
        if (b == -1 && buf.size() == 0) return null;
        return buf.toString("ISO-8859-1");
    }

    private static void respond(OutputStream out, int code, String reason, String json) throws IOException {
        byte[] body = json == null ? new byte[0] : json.getBytes(StandardCharsets.UTF_8);
        StringBuilder head = new StringBuilder("HTTP/1.1 ").append(code).append(' ').append(reason).append("\r\n");
        if (json != null) head.append("Content-Type: application/json; charset=utf-8\r\n");
        head.append("Content-Length: ").append(body.length).append("\r\nConnection: close\r\n\r\n");
        out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }

    // ───── JSON-RPC ─────

    /** 返回应答 JSON；通知（无 id）返回 null。 */
    private String handle(String body) throws JSONException {
        Object parsed;
        try {
            parsed = new JSONTokener(body).nextValue();
        } catch (JSONException e) {
            return error(JSONObject.NULL, -32700, "Parse error: " + e.getMessage());
        }
        if (!(parsed instanceof JSONObject)) {
            return error(JSONObject.NULL, -32600, "Invalid Request: 需要 JSON-RPC 请求对象");
        }
        JSONObject req = (JSONObject) parsed;
        if (!req.has("id")) return null;
        Object id = req.get("id");
        String method = req.optString("method", "");
        JSONObject params = req.optJSONObject("params");
        if (params == null) params = new JSONObject();
        switch (method) {
            case "initialize":
                return result(id, new JSONObject()
                        .put("protocolVersion", params.optString("protocolVersion", PROTOCOL_VERSION))
                        .put("capabilities", new JSONObject().put("tools", new JSONObject().put("listChanged", false)))
                        .put("serverInfo", new JSONObject()
                                .put("name", "torrivo-agent")
                                .put("version", SessionTools.packageVersion())));
            case "ping":
                return result(id, new JSONObject());
            case "tools/list": {
                JSONArray list = new JSONArray();
                synchronized (this) {
                    for (Tool t : tools.values()) {
                        list.put(new JSONObject()
                                .put("name", t.name)
                                .put("description", t.description)
                                .put("inputSchema", t.inputSchema));
                    }
                }
                return result(id, new JSONObject().put("tools", list));
            }
            case "tools/call": {
                String name = params.optString("name", "");
                Tool t = tool(name);
                if (t == null) return error(id, -32602, "Unknown tool: " + name);
                JSONObject args = params.optJSONObject("arguments");
                String text;
                boolean failed = false;
                try {
                    text = t.handler.call(args == null ? new JSONObject() : args);
                } catch (Exception e) {
                    text = e.getMessage() == null ? e.toString() : e.getMessage();
                    failed = true;
                }
                return result(id, new JSONObject()
                        .put("content", new JSONArray().put(new JSONObject().put("type", "text").put("text", text)))
                        .put("isError", failed));
            }
            default:
                return error(id, -32601, "Method not found: " + method);
        }
    }

    private static String result(Object id, JSONObject result) throws JSONException {
        return new JSONObject().put("jsonrpc", "2.0").put("id", id).put("result", result).toString();
    }

    private static String error(Object id, int code, String message) throws JSONException {
        return new JSONObject().put("jsonrpc", "2.0").put("id", id)
                .put("error", new JSONObject().put("code", code).put("message", message)).toString();
    }
}
