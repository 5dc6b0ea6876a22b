/*
 * Exposes existing MCP tools under REA-compatible names and adds one new tool, list_adb_processes.
 * register walks ALIASES, looks each target up on the server and registers its schema and handler
 * again under the alias, so an alias is only a second name for the same handler. The process tool
 * tries three sources in turn: a /proc scan, ps -A through a su binary, and plain ps -A. Each
 * source returns rows of pid, user and name sorted by pid. The handler then filters by name, caps
 * the output and reports which source was used, plus a diagnostic when a channel gave nothing.
 */
package com.torrivo.agent;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 兼容 REA 端的一批工具名。
 *
 * 这里把 REA 的工具名映射到已有的实现上，顺便按 REA 语义补上进程列举。
 * 每个别名只是一个 Tool 壳，handler 直接代理到对应的现有工具，行为完全复用。
 */
public final class ReaAliasTools {
    /**
     * Static-only holder; never instantiated.
     */
    private ReaAliasTools() {}

    /** -> {REA 名字, 对应实现的工具名} */
    private static final String[][] ALIASES = {
        // 设备信息 / ADB 设施
        {"inspect_adb_device",      "device.info"},
        {"list_adb_devices",        "adb.devices"},
        {"list_adb_packages",       "app.list"},
        {"inspect_adb_package",     "app.details"},
        {"pull_adb_file",           "file.read"},
        {"push_adb_file",           "file.write"},
        {"list_adb_directory",      "file.list"},
        {"list_adb_features",       "device.features"},
        {"list_adb_services",       "device.services"},
        {"inspect_adb_display",     "device.display"},
        {"inspect_adb_window",      "device.window"},
        {"read_adb_setting",        "device.setting"},
        {"read_adb_logcat",         "device.logcat"},
        {"start_adb_app",           "app.start"},
        {"stop_adb_app",            "app.stop"},
        {"start_adb_activity",      "app.launch"},
        {"capture_adb_screen",      "device.screenshot"},
        {"install_adb_package",     "adb.install"},
        // 逆向分析
        {"search_android_classes",  "dex.classes"},
        {"inspect_android_class",   "dex.class"},
        {"inspect_android_method",  "dex.method"},
        {"inspect_android_package", "apk.manifest"},
        {"trace_android_references","dex.xref"},
    };

    /**
     * Must run after the target tools are registered, since a target missing at this point makes
     * its alias silently disappear. Each alias reuses the target's inputSchema and handler
     * objects, so both names behave the same and only the description differs. list_adb_processes
     * is registered whichever aliases resolved.
     */
    public static void register(McpServer server) {
        for (String[] a : ALIASES) {
            McpServer.Tool real = server.tool(a[1]);
            if (real == null) continue; // 找不到对应工具时跳过这条别名
            server.register(new McpServer.Tool(a[0],
                "REA 兼容名为 " + a[0] + "，本工具等价于 " + a[1]
                + "。入参与输出结构完全沿用 " + a[1] + "。REA 端语义："
                + brief(real.description),
                real.inputSchema, real.handler));
        }
        listAdbProcesses(server);
    }

    /**
     * Keeps the first line of the description and caps it at 60 characters plus an ellipsis, so a
     * 75-character first line becomes its first 60 characters followed by '…'. A newline at index
     * 0 is not treated as a line end, so such a text is cut only by length.
     */
    private static String brief(String d) {
        if (d == null) return "";
        int nl = d.indexOf('\n');
        String s = nl > 0 ? d.substring(0, nl) : d;
        return s.length() > 60 ? s.substring(0, 60) + "…" : s;
    }

    /**
     * Builds a JSON Schema object from flat triples of name, type and description. A name starting
     * with '!' is stored without it and listed under required, and required is left out when no
     * name is marked; schema("!pkg", "string", "d") yields properties.pkg and required ["pkg"]. An
     * argument count that is not a multiple of three throws inside the loop, and the method then
     * returns an empty object.
     */
    private static JSONObject schema(String... kv) {
        try {
            JSONObject props = new JSONObject();
            JSONArray req = new JSONArray();
            for (int i = 0; i < kv.length; i += 3) {
                boolean required = kv[i].startsWith("!");
                String name = required ? kv[i].substring(1) : kv[i];
                props.put(name, new JSONObject().put("type", kv[i + 1]).put("description", kv[i + 2]));
                if (required) req.put(name);
            }
            JSONObject s = new JSONObject().put("type", "object");
            s.put("properties", props);
            if (req.length() > 0) s.put("required", req);
            return s;
        } catch (Exception e) { return new JSONObject(); }
    }

    // ============================ 进程列表（三级取数） ============================

    private static void listAdbProcesses(McpServer server) {
        // The handler rescans on every call; nothing is cached between calls.
        server.register(new McpServer.Tool("list_adb_processes",
            "列出本机运行中的进程（等价 REA list_adb_processes）：pid / user / name。" +
            "三级取数：/proc 扫描 → root(su ps -A) → ps -A。Android 10+ 无 root 时 /proc 只暴露" +
            "本应用进程，会自动提升到 root 通道。可选 filter 按进程名包含匹配，limit 默认 200（防止输出过大）。",
            schema("filter", "string", "进程名关键字（可选，包含匹配）",
                   "limit", "integer", "最多返回条数，默认 200",
                   "use_root", "boolean", "是否允许 root 通道补全进程，默认 true"),
            args -> {
                String filter = args.optString("filter", "");
                int limit = args.optInt("limit", 200);
                // Out-of-range limits fall back to the default rather than being clamped: 0 and
                // 5000 both become 200, while 2000 is accepted.
                if (limit <= 0 || limit > 2000) limit = 200;
                boolean useRoot = args.optBoolean("use_root", true);

                // source names the channel whose rows are returned and is overwritten whenever a
                // later step replaces them; diag stays empty unless a channel produced nothing.
                String source = "procfs";
                String diag = "";

                // 1) /proc 扫描
                List<JSONObject> all = procScan();

                // 2) /proc 只见自身 → su 通道拿全量
                if (useRoot && all.size() <= 2) {
                    // Two or fewer procfs rows is taken to mean the scan only saw this app, so su
                    // is tried. Its rows replace the procfs rows only when there are more of them;
                    // an empty su result keeps the procfs rows and records the diagnostic.
                    List<JSONObject> rooted = rootPsScan();
                    if (rooted.size() > all.size()) {
                        all = rooted;
                        source = "root:ps-A";
                    } else if (rooted.isEmpty()) {
                        diag = "root 通道不可用（su 未授权或超时）";
                    }
                }
                // 3) 再降级：ps -A
                if (all.isEmpty()) {
                    // Plain ps runs only when no rows are left, so if procfs found one or two rows
                    // and su failed, those rows are returned as they are and ps is never tried.
                    all = psScan();
                    source = "ps-A";
                    if (all.isEmpty()) diag = "所有取数通道均无输出（/proc 不可读且 ps 失败）";
                }

                JSONArray arr = new JSONArray();
                int matched = 0;
                boolean truncated = false;
                for (JSONObject r : all) {
                    // The filter is a case-sensitive substring test on name, and an empty filter
                    // keeps every row. matched counts every hit even past the limit: with limit
                    // 200 and 250 hits the output has count 200, matched_total 250 and truncated
                    // true.
                    if (!filter.isEmpty() && !r.optString("name", "").contains(filter)) continue;
                    matched++;
                    if (arr.length() < limit) arr.put(r); else truncated = true;
                }

                JSONObject ev = new JSONObject();
                ev.put("source", source);
                // A new formatter for each call, using the default time zone, with Locale.US
                // keeping the digits ASCII.
                ev.put("time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
                        Locale.US).format(new Date()));
                ev.put("note", "本机进程列表；可见性取决于当前取数通道的权限");

                JSONObject o = new JSONObject();
                o.put("processes", arr);
                o.put("count", arr.length());
                o.put("matched_total", matched);
                // Size of the chosen channel's rows before filtering.
                o.put("visible_total", all.size());
                o.put("truncated", truncated);
                o.put("filter", filter);
                o.put("source", source);
                if (!diag.isEmpty()) o.put("diagnostic", diag);
                o.put("evidence", ev);
                o.put("visibility_note",
                    "procfs 通道受 Android 进程隔离限制（普通应用通常只能看到自身）；" +
                    "root 通道可看到全量进程。本工具不补全、不猜测缺失进程。");
                return o.toString(2);
            }));
    }

    /** 直接遍历 /proc/数字 读 comm（或 cmdline）与 status(Uid)。返回该进程列表（按 pid 升序）。 */
    private static List<JSONObject> procScan() throws Exception {
        List<JSONObject> rows = new ArrayList<>();
        File proc = new File("/proc");
        File[] pids = proc.listFiles();
        // listFiles gives null when /proc cannot be listed; the empty result lets the handler fall
        // through to the other channels.
        if (pids == null) return rows;
        for (File d : pids) {
            String dn = d.getName();
            if (dn.isEmpty() || !Character.isDigit(dn.charAt(0))) continue;
            int pid = parseIntOrZero(dn);
            // Only pid-like entries are kept: a name such as '12x' starts with a digit but parses
            // to 0 and is dropped.
            if (pid <= 0) continue;
            String name = readFirstLine(new File(d, "comm"));
            // comm is preferred and cmdline is the fallback; a process with neither readable is
            // left out rather than listed without a name.
            if (name.isEmpty()) name = readCmdline(new File(d, "cmdline"));
            if (name.isEmpty()) continue;
            // With no readable Uid line this is -1, shown as user 'unknown'.
            int uid = readUid(new File(d, "status"));
            rows.add(new JSONObject().put("pid", pid).put("user", userOf(uid)).put("name", name));
        }
        sortByPid(rows);
        return rows;
    }

    /** 通过 su 通道跑 ps，能补齐被 /proc 隔离隐藏的进程。无 su 或失败时返回空列表。 */
    private static List<JSONObject> rootPsScan() throws Exception {
        List<JSONObject> rows = new ArrayList<>();
        String suBin = null;
        // The first existing executable in this fixed order is used; with none found the method
        // returns at once without starting a process.
        String[] suPaths = {"/system/bin/su", "/system/xbin/su", "/sbin/su", "/su/bin/su"};
        for (String p : suPaths) {
            File f = new File(p);
            if (f.isFile() && f.canExecute()) { suBin = p; break; }
        }
        if (suBin == null) return rows;

        Process p = null;
        try {
            // stderr is kept separate from stdout, so only ps output reaches the parser.
            p = new ProcessBuilder(suBin, "-c", "ps -A").redirectErrorStream(false).start();
            Process su = p;
            // stdout is read on its own thread, so the 20 second limit also holds while su waits
            // for approval or never closes its output; on timeout nothing read is kept.
            FutureTask<List<JSONObject>> read = new FutureTask<>(() -> {
                List<JSONObject> got = new ArrayList<>();
                try (BufferedReader br = new BufferedReader(new InputStreamReader(su.getInputStream()))) {
                    parsePsInto(br, got);
                }
                return got;
            });
            Thread reader = new Thread(read, "su-ps");
            // Daemon, so a reader stuck on a su that never closes its output does not keep the VM
            // alive.
            reader.setDaemon(true);
            reader.start();
            // get throws TimeoutException after 20 seconds, which the catch below turns into an
            // empty result.
            rows.addAll(read.get(20, TimeUnit.SECONDS));
            // Even after stdout closes, su may not exit; if it is still running after a further 20
            // seconds it is killed and its rows dropped, so the result is all or nothing.
            if (!p.waitFor(20, TimeUnit.SECONDS)) {
                p.destroyForcibly();
                rows.clear();
            }
        } catch (Exception e) {
            rows.clear();
        } finally {
            // Runs on every path, timeouts included, so no su process outlives the call.
            if (p != null && p.isAlive()) p.destroyForcibly();
        }
        sortByPid(rows);
        return rows;
    }

    /** 普通身份跑一次 ps -A，作为最后降级。 */
    private static List<JSONObject> psScan() throws Exception {
        List<JSONObject> rows = new ArrayList<>();
        try {
            // Output is read to the end before waitFor, so ps cannot stall on a full pipe while
            // this thread waits for it to exit.
            Process p = Runtime.getRuntime().exec(new String[]{"ps", "-A"});
            try (BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
                parsePsInto(br, rows);
            }
            p.waitFor();
        } catch (Exception e) { rows.clear(); }
        sortByPid(rows);
        return rows;
    }

    /** 解析 ps 输出：USER 在第 1 列，PID 在第 2 列（索引 1），NAME 在末尾；跳过表头。 */
    private static void parsePsInto(BufferedReader br, List<JSONObject> rows) throws Exception {
        String line;
        while ((line = br.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty()) continue;
            String[] cols = line.split("\\s+");
            // Lines with fewer than three columns cannot hold user, pid and name, and are skipped.
            if (cols.length < 3) continue;
            int pid = parseIntOrZero(cols[1]);
            if (pid <= 0) continue;
            String user = cols[0];
            // Name is the last token: 'u0_a88 4321 ... com.example.app' gives pid 4321, user
            // u0_a88, name com.example.app, and a name containing spaces keeps only its last word.
            String name = cols[cols.length - 1];
            if (name.equals("NAME")) continue;
            rows.add(new JSONObject().put("pid", pid).put("user", user).put("name", name));
        }
    }

    /**
     * Sorts in place by ascending pid; a row without a pid counts as 0 and sorts first.
     */
    private static void sortByPid(List<JSONObject> rows) {
        Collections.sort(rows, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                return Integer.compare(a.optInt("pid", 0), b.optInt("pid", 0));
            }
        });
    }

    // ====================== /proc 解析工具函数 ======================

    private static String readFirstLine(File f) {
        // Returns the trimmed first line, or an empty string for an empty or unreadable file,
        // which procScan treats as having no name.
        try (BufferedReader br = new BufferedReader(
                new InputStreamReader(new FileInputStream(f), "UTF-8"))) {
            String s = br.readLine();
            return s == null ? "" : s.trim();
        } catch (Exception e) { return ""; }
    }

    /** cmdline 是 NUL 分隔的参数串，取首段作名字，最长 120 字符。 */
    private static String readCmdline(File f) {
        try {
            // One read of at most 512 bytes, so a longer command line is cut there before the NUL
            // search.
            byte[] buf = new byte[512];
            int n;
            try (FileInputStream in = new FileInputStream(f)) {
                n = in.read(buf);
            }
            if (n <= 0) return "";
            int end = 0;
            while (end < n && buf[end] != 0) end++;
            String s = new String(buf, 0, end, "UTF-8").trim();
            if (s.length() > 120) s = s.substring(0, 120);
            return s;
        } catch (Exception e) { return ""; }
    }

    /** 从 /proc/pid/status 读第一列 Uid。读不到返回 -1。 */
    private static int readUid(File f) {
        try (BufferedReader br = new BufferedReader(
                new InputStreamReader(new FileInputStream(f), "UTF-8"))) {
            String line;
            while ((line = br.readLine()) != null) {
                if (line.startsWith("Uid:")) {
                    // The Uid line lists real, effective, saved and filesystem ids; the first is
                    // returned, so 'Uid: 10123 10123 10123 10123' gives 10123.
                    String[] cols = line.substring(4).trim().split("\\s+");
                    return cols.length > 0 ? parseIntOrZero(cols[0]) : -1;
                }
            }
        } catch (Exception e) { /* 读取失败时忽略 */ }
        return -1;
    }

    /**
     * -1 maps to unknown, 0 to root, 1000 to system and any other value to 'u' plus the number, so
     * 10123 becomes u10123.
     */
    private static String userOf(int uid) {
        if (uid < 0) return "unknown";
        if (uid == 0) return "root";
        if (uid == 1000) return "system";
        return "u" + uid;
    }

    /**
     * Trims first; any failure, null included, yields 0, which the pid checks reject since a valid
     * pid is positive.
     */
    private static int parseIntOrZero(String s) {
        try { return Integer.parseInt(s.trim()); } catch (Exception e) { return 0; }
    }
}
