package com.torrivo.agent;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.display.DisplayManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Display;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 基础设备 / 应用 / 文件 / dex 工具（ReaAliasTools 的 REA 别名都指向这里）
 *   device.* / adb.devices – Build、PackageManager、Settings、显示参数；service/dumpsys/logcat/screencap 经 ExecEnv auto
 *   app.* / adb.install    – PackageManager 查询与 startActivity；am force-stop、pm install -r 经 ExecEnv auto
 *   file.*                 – 读（文本/base64，带上限与 sha256）、写、列目录
 *   dex.* / apk.manifest   – DexParser 覆盖单个 .dex 或 APK 内全部 classes*.dex；AxmlParser 解析 AndroidManifest.xml
 */
public final class McpTools {

    private static final String SD_DIR = "/sdcard/.wuyou";
    /** dumpsys 输出里的组件名：包名/类名（类名可为 . 开头的缩写）。 */
    private static final Pattern COMPONENT = Pattern.compile("([A-Za-z][\\w.]*)/([\\w.$]+)");

    private final Context context;

    public McpTools(Context context, McpServer server) {
        this.context = context;

        // ───── 设备 ─────
        reg(server, "device.info",
                "设备信息：厂商、品牌、型号、device、product、硬件、指纹、系统版本、SDK 级别、支持的 ABI。",
                schema(), a -> deviceInfo());
        reg(server, "adb.devices",
                "列出设备：即本 agent 所在的这台设备，作为唯一一条（serial、state=device、model、product）。",
                schema(), a -> devices());
        reg(server, "device.features",
                "列出系统可用特性（PackageManager.getSystemAvailableFeatures），附 OpenGL ES 版本。",
                schema(), a -> features());
        reg(server, "device.display",
                "默认显示屏的分辨率、密度、旋转角度、刷新率。",
                schema(), a -> display());
        reg(server, "device.setting",
                "读取一项系统设置。",
                schema("!namespace", "string", "设置命名空间：system、secure 或 global",
                        "!key", "string", "设置项名，如 screen_off_timeout"),
                this::setting);
        reg(server, "device.services",
                "列出系统服务（service list 解析为 name / interface）。",
                schema(), a -> services());
        reg(server, "device.window",
                "当前焦点窗口与焦点应用（dumpsys window 的 mCurrentFocus / mFocusedApp），解析出包名与 Activity。",
                schema(), a -> window());
        reg(server, "device.logcat",
                "读取日志缓冲（logcat -d -v threadtime）。",
                schema("lines", "integer", "返回最近的行数，默认 200",
                        "filter", "string", "只保留包含该关键字的行（可选）"),
                this::logcat);
        reg(server, "device.screenshot",
                "截屏（screencap -p）保存为 PNG，返回路径、字节数、sha256 与图片宽高。",
                schema("path", "string", "PNG 保存路径（默认 " + SD_DIR + "/screen_<时间>.png）"),
                this::screenshot);

        // ───── 应用 ─────
        reg(server, "app.list",
                "列出已安装应用：包名、versionName、versionCode、是否系统应用。",
                schema("filter", "string", "包名关键字（可选，包含匹配）",
                        "type", "string", "all、system 或 user（默认 all）"),
                this::appList);
        reg(server, "app.details",
                "单个应用详情（PackageInfo）：版本、安装路径、uid、安装/更新时间、SDK 级别、申请的权限、Activity 列表。",
                schema("!package", "string", "包名"),
                this::appDetails);
        reg(server, "app.start",
                "按应用的启动入口（launch intent）启动应用。",
                schema("!package", "string", "包名"),
                this::appStart);
        reg(server, "app.launch",
                "显式启动一个 Activity 组件，可带 action 与 data。",
                schema("!component", "string", "组件名：包名/类名（类名可写 .MainActivity）",
                        "action", "string", "Intent action（可选）",
                        "data", "string", "Intent data URI（可选）"),
                this::appLaunch);
        reg(server, "app.stop",
                "强制停止应用（am force-stop）。",
                schema("!package", "string", "包名"),
                this::appStop);
        reg(server, "adb.install",
                "安装或覆盖安装 APK（pm install -r），pm 未报告 Success 即失败。",
                schema("!path", "string", "APK 路径（需对执行 pm 的身份可读）"),
                this::install);

        // ───── 文件 ─────
        reg(server, "file.read",
                "读取文件：文本或 base64，超过 max_bytes 只返回开头部分；sha256 针对整个文件。",
                schema("!path", "string", "文件路径",
                        "encoding", "string", "text（UTF-8，默认）或 base64",
                        "max_bytes", "integer", "最多读取的字节数，默认 1048576"),
                this::fileRead);
        reg(server, "file.write",
                "写入文件（覆盖，自动创建上级目录），内容为文本或 base64。",
                schema("!path", "string", "文件路径",
                        "!content", "string", "文件内容",
                        "encoding", "string", "content 的编码：text（UTF-8，默认）或 base64"),
                this::fileWrite);
        reg(server, "file.list",
                "列出目录：名称、类型（file/dir/other）、大小、修改时间，按名称排序。",
                schema("!path", "string", "目录路径"),
                this::fileList);

        // ───── dex / APK ─────
        reg(server, "dex.classes",
                "列出 dex 中的类；传 APK 时覆盖其中全部 classes*.dex。",
                schema("!path", "string", ".dex 或 APK 路径",
                        "query", "string", "类名关键字（可选，不区分大小写）",
                        "limit", "integer", "最多返回条数，默认 500"),
                this::dexClasses);
        reg(server, "dex.class",
                "类详情：父类、访问标志、接口、字段、方法签名。",
                schema("!path", "string", ".dex 或 APK 路径",
                        "!class", "string", "类名：com.example.Foo 或 Lcom/example/Foo;"),
                this::dexClass);
        reg(server, "dex.method",
                "方法详情：签名、寄存器数与字节码（十六进制，最多 max_bytes 字节）。",
                schema("!path", "string", ".dex 或 APK 路径",
                        "!class", "string", "类名",
                        "!method", "string", "方法名（重载时取第一个）",
                        "max_bytes", "integer", "字节码输出上限，默认 4096"),
                this::dexMethod);
        reg(server, "dex.xref",
                "方法级交叉引用：扫描全部 dex 的 invoke 指令，找出调用目标方法的位置。",
                schema("!path", "string", ".dex 或 APK 路径",
                        "!class", "string", "被调用方法所在类",
                        "!method", "string", "被调用方法名（所有重载都算）",
                        "limit", "integer", "最多返回条数，默认 100"),
                this::dexXref);
        reg(server, "apk.manifest",
                "解析 APK 的二进制 AndroidManifest.xml 为 JSON 树（tag / attrs / children）。",
                schema("!path", "string", "APK 路径"),
                this::manifest);
    }

    // ───── 设备 ─────

    private String deviceInfo() throws Exception {
        JSONObject o = new JSONObject()
                .put("manufacturer", Build.MANUFACTURER)
                .put("brand", Build.BRAND)
                .put("model", Build.MODEL)
                .put("device", Build.DEVICE)
                .put("product", Build.PRODUCT)
                .put("hardware", Build.HARDWARE)
                .put("fingerprint", Build.FINGERPRINT)
                .put("release", Build.VERSION.RELEASE)
                .put("sdk", Build.VERSION.SDK_INT)
                .put("abis", new JSONArray(Arrays.asList(Build.SUPPORTED_ABIS)));
        return done(o, "android.os.Build", "本机构建属性");
    }

    @SuppressWarnings("deprecation")
    private String devices() throws Exception {
        // Build.SERIAL：无特权时系统返回 unknown
        JSONObject d = new JSONObject()
                .put("serial", Build.SERIAL)
                .put("state", "device")
                .put("model", Build.MODEL)
                .put("product", Build.PRODUCT);
        JSONObject o = new JSONObject().put("devices", new JSONArray().put(d)).put("count", 1);
        return done(o, "android.os.Build", "agent 所在的本机即唯一设备");
    }

    private String features() throws Exception {
        FeatureInfo[] fs = context.getPackageManager().getSystemAvailableFeatures();
        JSONArray names = new JSONArray();
        String gles = null;
        if (fs != null) {
            for (FeatureInfo f : fs) {
                // name 为空的那一条描述 OpenGL ES 版本
                if (f.name != null) names.put(f.name);
                else gles = f.getGlEsVersion();
            }
        }
        JSONObject o = new JSONObject().put("features", names).put("count", names.length())
                .put("gl_es_version", gles);
        return done(o, "PackageManager.getSystemAvailableFeatures", "系统声明的可用特性");
    }

    @SuppressWarnings("deprecation")
    private String display() throws Exception {
        Display d = ((DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE))
                .getDisplay(Display.DEFAULT_DISPLAY);
        DisplayMetrics m = new DisplayMetrics();
        d.getRealMetrics(m);
        JSONObject o = new JSONObject()
                .put("width", m.widthPixels)
                .put("height", m.heightPixels)
                .put("density_dpi", m.densityDpi)
                .put("density", m.density)
                .put("rotation", d.getRotation() * 90)
                .put("refresh_rate", d.getRefreshRate());
        return done(o, "DisplayManager.getDisplay(DEFAULT_DISPLAY)", "物理分辨率，rotation 为角度");
    }

    private String setting(JSONObject args) throws Exception {
        String ns = req(args, "namespace", "system/secure/global");
        String key = req(args, "key", "设置项名");
        ContentResolver cr = context.getContentResolver();
        String v;
        switch (ns) {
            case "system": v = Settings.System.getString(cr, key); break;
            case "secure": v = Settings.Secure.getString(cr, key); break;
            case "global": v = Settings.Global.getString(cr, key); break;
            default: throw new IllegalArgumentException("未知 namespace: " + ns + "（可选 system/secure/global）");
        }
        JSONObject o = new JSONObject().put("namespace", ns).put("key", key)
                .put("value", v == null ? JSONObject.NULL : v).put("exists", v != null);
        return done(o, "Settings." + ns, "设置值原样返回，未设置时 value 为 null");
    }

    private String services() throws Exception {
        String out = sh("service list", 30).stdout;
        JSONArray arr = new JSONArray();
        // 每行形如 "12\tactivity: [android.app.IActivityManager]"
        Matcher m = Pattern.compile("(?m)^\\d+\\s+(.+?): \\[(.*)\\]\\s*$").matcher(out);
        while (m.find()) arr.put(new JSONObject().put("name", m.group(1)).put("interface", m.group(2)));
        JSONObject o = new JSONObject().put("services", arr).put("count", arr.length());
        return done(o, "service list", "已注册的 binder 服务");
    }

    private String window() throws Exception {
        String out = sh("dumpsys window", 30).stdout;
        String focus = after(out, "mCurrentFocus=");
        String app = after(out, "mFocusedApp=");
        JSONObject o = new JSONObject().put("current_focus", focus).put("focused_app", app);
        Matcher m = COMPONENT.matcher(app != null ? app : focus != null ? focus : "");
        if (m.find()) {
            String act = m.group(2);
            o.put("package", m.group(1)).put("activity", act.startsWith(".") ? m.group(1) + act : act);
        }
        return done(o, "dumpsys window", "焦点应用优先，缺失时取焦点窗口");
    }

    private String logcat(JSONObject args) throws Exception {
        int lines = args.optInt("lines", 200);
        String filter = args.optString("filter", "");
        // 有关键字时先取全量再筛，保证返回的是最近 lines 条命中行
        String out = sh("logcat -d -v threadtime" + (filter.isEmpty() ? " -t " + lines : ""), 60).stdout;
        List<String> hit = new ArrayList<>();
        for (String l : out.split("\n")) {
            if (!l.isEmpty() && l.contains(filter)) hit.add(l);
        }
        List<String> tail = hit.subList(Math.max(0, hit.size() - lines), hit.size());
        JSONObject o = new JSONObject().put("lines", new JSONArray(tail)).put("count", tail.size())
                .put("filter", filter);
        return done(o, "logcat -d", "日志缓冲的快照");
    }

    private String screenshot(JSONObject args) throws Exception {
        String path = args.optString("path", "").trim();
        if (path.isEmpty()) path = SD_DIR + "/screen_" + stamp() + ".png";
        File f = new File(path);
        if (f.getParentFile() != null) f.getParentFile().mkdirs();
        sh("screencap -p " + q(path), 60);
        byte[] h = f.isFile() ? SessionTools.readHead(f, 24) : new byte[0];
        if (h.length < 24 || h[1] != 'P' || h[2] != 'N' || h[3] != 'G') {
            throw new Exception("截屏未生成有效的 PNG: " + path);
        }
        JSONObject o = new JSONObject()
                .put("path", path)
                .put("bytes", f.length())
                .put("sha256", SessionTools.sha256File(f))
                .put("width", SessionTools.u32(h, 16, false))
                .put("height", SessionTools.u32(h, 20, false));
        return done(o, "screencap -p", "宽高取自 PNG 的 IHDR");
    }

    // ───── 应用 ─────

    private String appList(JSONObject args) throws Exception {
        String filter = args.optString("filter", "").trim();
        String type = args.optString("type", "all").trim();
        if (!type.equals("all") && !type.equals("system") && !type.equals("user")) {
            throw new IllegalArgumentException("type 只能是 all/system/user: " + type);
        }
        JSONArray arr = new JSONArray();
        for (PackageInfo p : context.getPackageManager().getInstalledPackages(0)) {
            boolean sys = (p.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
            if (!p.packageName.contains(filter) || type.equals(sys ? "user" : "system")) continue;
            arr.put(new JSONObject()
                    .put("package", p.packageName)
                    .put("version_name", p.versionName)
                    .put("version_code", versionCode(p))
                    .put("system", sys));
        }
        JSONObject o = new JSONObject().put("packages", arr).put("count", arr.length());
        return done(o, "PackageManager.getInstalledPackages", "本应用可见的已安装包");
    }

    private String appDetails(JSONObject args) throws Exception {
        String pkg = req(args, "package", "包名");
        PackageInfo p;
        try {
            p = context.getPackageManager().getPackageInfo(pkg,
                    PackageManager.GET_PERMISSIONS | PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            throw new Exception("应用未安装: " + pkg);
        }
        ApplicationInfo ai = p.applicationInfo;
        JSONArray acts = new JSONArray();
        if (p.activities != null) for (ActivityInfo a : p.activities) acts.put(a.name);
        JSONObject o = new JSONObject()
                .put("package", pkg)
                .put("version_name", p.versionName)
                .put("version_code", versionCode(p))
                .put("source_dir", ai.sourceDir)
                .put("data_dir", ai.dataDir)
                .put("native_library_dir", ai.nativeLibraryDir)
                .put("uid", ai.uid)
                .put("system", (ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0)
                .put("first_install_time", time(p.firstInstallTime))
                .put("last_update_time", time(p.lastUpdateTime))
                .put("min_sdk", ai.minSdkVersion)
                .put("target_sdk", ai.targetSdkVersion)
                .put("requested_permissions", p.requestedPermissions == null
                        ? new JSONArray() : new JSONArray(Arrays.asList(p.requestedPermissions)))
                .put("activities", acts);
        return done(o, "PackageManager.getPackageInfo", "GET_PERMISSIONS | GET_ACTIVITIES");
    }

    private String appStart(JSONObject args) throws Exception {
        String pkg = req(args, "package", "包名");
        Intent i = context.getPackageManager().getLaunchIntentForPackage(pkg);
        if (i == null) throw new Exception("应用没有可启动的入口 Activity: " + pkg);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
        JSONObject o = new JSONObject().put("package", pkg)
                .put("component", i.getComponent().flattenToShortString()).put("started", true);
        return done(o, "Context.startActivity", "launch intent，FLAG_ACTIVITY_NEW_TASK");
    }

    private String appLaunch(JSONObject args) throws Exception {
        String comp = req(args, "component", "组件名，如 com.example/.MainActivity");
        ComponentName cn = ComponentName.unflattenFromString(comp);
        if (cn == null) throw new IllegalArgumentException("component 应为 包名/类名: " + comp);
        Intent i = new Intent().setComponent(cn).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        String action = args.optString("action", "").trim();
        String data = args.optString("data", "").trim();
        if (!action.isEmpty()) i.setAction(action);
        if (!data.isEmpty()) i.setData(Uri.parse(data));
        context.startActivity(i);
        JSONObject o = new JSONObject().put("component", cn.flattenToShortString())
                .put("action", action).put("data", data).put("started", true);
        return done(o, "Context.startActivity", "显式组件 Intent，FLAG_ACTIVITY_NEW_TASK");
    }

    private String appStop(JSONObject args) throws Exception {
        String pkg = req(args, "package", "包名");
        sh("am force-stop " + q(pkg), 30);
        JSONObject o = new JSONObject().put("package", pkg).put("stopped", true);
        return done(o, "am force-stop", "强制停止该应用的全部进程");
    }

    private String install(JSONObject args) throws Exception {
        String apk = req(args, "path", "APK 路径");
        ExecEnv.ExecResult r = ExecEnv.exec(context, "auto", "pm install -r " + q(apk), 300);
        String out = (r.stdout + r.stderr).trim();
        if (r.exitCode != 0 || !r.stdout.contains("Success")) {
            throw new Exception("安装失败(exit=" + r.exitCode + "): " + out);
        }
        JSONObject o = new JSONObject().put("path", apk).put("installed", true).put("output", out);
        return done(o, "pm install -r", "pm 报告 Success");
    }

    // ───── 文件 ─────

    private String fileRead(JSONObject args) throws Exception {
        File f = existing(req(args, "path", "文件路径"));
        String enc = encoding(args);
        long cap = args.optLong("max_bytes", 1 << 20);
        byte[] data = SessionTools.readHead(f, (int) Math.min(cap, Integer.MAX_VALUE));
        JSONObject o = new JSONObject()
                .put("path", f.getPath())
                .put("size", f.length())
                .put("read_bytes", data.length)
                .put("truncated", data.length < f.length())
                .put("encoding", enc)
                .put("content", enc.equals("base64")
                        ? Base64.encodeToString(data, Base64.NO_WRAP) : new String(data, StandardCharsets.UTF_8))
                .put("sha256", SessionTools.sha256File(f));
        return done(o, "file", "sha256 针对整个文件");
    }

    private String fileWrite(JSONObject args) throws Exception {
        String path = req(args, "path", "文件路径");
        if (!args.has("content")) throw new IllegalArgumentException("缺少 content（文件内容）");
        String enc = encoding(args);
        String content = args.getString("content");
        byte[] data = enc.equals("base64")
                ? Base64.decode(content, Base64.DEFAULT) : content.getBytes(StandardCharsets.UTF_8);
        File f = new File(path);
        if (f.getParentFile() != null) f.getParentFile().mkdirs();
        try (FileOutputStream os = new FileOutputStream(f)) {
            os.write(data);
        }
        JSONObject o = new JSONObject().put("path", path).put("bytes", data.length)
                .put("sha256", SessionTools.sha256File(f));
        return done(o, "file", "已覆盖写入");
    }

    private String fileList(JSONObject args) throws Exception {
        String path = req(args, "path", "目录路径");
        File[] fs = new File(path).listFiles();
        if (fs == null) throw new IllegalArgumentException("不是可读的目录: " + path);
        Arrays.sort(fs);
        JSONArray arr = new JSONArray();
        for (File f : fs) {
            arr.put(new JSONObject()
                    .put("name", f.getName())
                    .put("type", f.isDirectory() ? "dir" : f.isFile() ? "file" : "other")
                    .put("size", f.length())
                    .put("modified", time(f.lastModified())));
        }
        JSONObject o = new JSONObject().put("path", path).put("entries", arr).put("count", arr.length());
        return done(o, "File.listFiles", "目录项按名称排序");
    }

    // ───── dex / APK ─────

    private String dexClasses(JSONObject args) throws Exception {
        Map<String, byte[]> dx = dexes(req(args, "path", ".dex 或 APK 路径"));
        String query = args.optString("query", "").trim();
        int limit = args.optInt("limit", 500);
        JSONArray arr = new JSONArray();
        int total = 0;
        for (byte[] d : dx.values()) {
            for (String c : new DexParser(d).searchClasses(query)) {
                total++;
                if (arr.length() < limit) arr.put(c);
            }
        }
        JSONObject o = new JSONObject()
                .put("dex_files", new JSONArray(dx.keySet()))
                .put("classes", arr)
                .put("count", arr.length())
                .put("matched_total", total)
                .put("truncated", total > arr.length());
        return done(o, "DexParser.searchClasses", "class_defs 静态枚举");
    }

    private String dexClass(JSONObject args) throws Exception {
        String path = req(args, "path", ".dex 或 APK 路径");
        String cls = className(req(args, "class", "类名"));
        JSONObject o = holder(path, cls).classDetail(cls).put("path", path);
        return done(o, "DexParser.classDetail", "class_def 与 class_data 静态解析");
    }

    private String dexMethod(JSONObject args) throws Exception {
        String path = req(args, "path", ".dex 或 APK 路径");
        String cls = className(req(args, "class", "类名"));
        String method = req(args, "method", "方法名");
        JSONObject o = holder(path, cls).methodDetail(cls, method, args.optInt("max_bytes", 4096))
                .put("path", path);
        return done(o, "DexParser.methodDetail", "code_item 原始字节码");
    }

    private String dexXref(JSONObject args) throws Exception {
        Map<String, byte[]> dx = dexes(req(args, "path", ".dex 或 APK 路径"));
        String cls = className(req(args, "class", "类名"));
        String method = req(args, "method", "方法名");
        int limit = args.optInt("limit", 100);
        JSONArray arr = new JSONArray();
        for (Map.Entry<String, byte[]> e : dx.entrySet()) {
            if (arr.length() >= limit) break;
            JSONArray hits = new DexParser(e.getValue()).xref(cls, method, limit - arr.length());
            for (int i = 0; i < hits.length(); i++) arr.put(hits.getJSONObject(i).put("dex", e.getKey()));
        }
        JSONObject o = new JSONObject().put("class", cls).put("method", method)
                .put("references", arr).put("count", arr.length());
        return done(o, "DexParser.xref", "invoke 指令扫描，无数据流分析");
    }

    private String manifest(JSONObject args) throws Exception {
        File f = existing(req(args, "path", "APK 路径"));
        byte[] h = SessionTools.readHead(f, 2);
        if (h.length < 2 || h[0] != 'P' || h[1] != 'K') {
            throw new IllegalArgumentException("不是 APK（zip）: " + f.getPath());
        }
        JSONObject m;
        try (ZipFile zip = new ZipFile(f)) {
            ZipEntry e = zip.getEntry("AndroidManifest.xml");
            if (e == null) throw new IllegalArgumentException("APK 中没有 AndroidManifest.xml: " + f.getPath());
            m = new AxmlParser(readAll(zip.getInputStream(e))).parse();
        }
        JSONObject o = new JSONObject().put("path", f.getPath())
                .put("package", m.getJSONObject("attrs").optString("package")).put("manifest", m);
        return done(o, "AxmlParser", "二进制 AndroidManifest.xml 静态解析");
    }

    /** 单个 .dex 原样返回；APK 取 classes.dex、classes2.dex …（按多 dex 编号连续读取）。 */
    private static Map<String, byte[]> dexes(String path) throws Exception {
        File f = existing(path);
        byte[] h = SessionTools.readHead(f, 4);
        Map<String, byte[]> out = new LinkedHashMap<>();
        if (h.length == 4 && h[0] == 'd' && h[1] == 'e' && h[2] == 'x') {
            out.put(f.getName(), SessionTools.readHead(f, (int) f.length()));
        } else if (h.length == 4 && h[0] == 'P' && h[1] == 'K') {
            try (ZipFile zip = new ZipFile(f)) {
                for (int i = 1; ; i++) {
                    ZipEntry e = zip.getEntry(i == 1 ? "classes.dex" : "classes" + i + ".dex");
                    if (e == null) break;
                    out.put(e.getName(), readAll(zip.getInputStream(e)));
                }
            }
        }
        if (out.isEmpty()) throw new IllegalArgumentException("既不是 dex 也不是含 classes.dex 的 APK: " + path);
        return out;
    }

    /** 含该类的那个 dex 的解析器。 */
    private static DexParser holder(String path, String cls) throws Exception {
        for (byte[] d : dexes(path).values()) {
            DexParser p = new DexParser(d);
            if (p.allClasses().contains(cls)) return p;
        }
        throw new IllegalArgumentException("类不存在: " + cls);
    }

    /** Lcom/x/Y; 与 com.x.Y 统一为点分名（DexParser 的类名形式）。 */
    private static String className(String s) {
        return DexParser.descriptorToName(DexParser.toDescriptor(s));
    }

    // ───── helpers ─────

    private static void reg(McpServer server, String name, String desc, JSONObject schema,
                            McpServer.ToolHandler h) {
        server.register(new McpServer.Tool(name, desc, schema, h));
    }

    private ExecEnv.ExecResult sh(String cmd, long timeout) throws Exception {
        ExecEnv.ExecResult r = ExecEnv.exec(context, "auto", cmd, timeout);
        if (r.exitCode != 0) {
            throw new Exception(cmd + " 失败(exit=" + r.exitCode + "): " + (r.stderr + r.stdout).trim());
        }
        return r;
    }

    /** shell 单引号参数。 */
    private static String q(String s) {
        return "'" + s.replace("'", "'\\''") + "'";
    }

    private static String req(JSONObject args, String key, String what) {
        String v = args.optString(key, "").trim();
        if (v.isEmpty()) throw new IllegalArgumentException("缺少 " + key + "（" + what + "）");
        return v;
    }

    private static String encoding(JSONObject args) {
        String e = args.optString("encoding", "text").trim();
        if (!e.equals("text") && !e.equals("base64")) {
            throw new IllegalArgumentException("encoding 只能是 text 或 base64: " + e);
        }
        return e;
    }

    private static File existing(String path) {
        File f = new File(path);
        if (!f.isFile()) throw new IllegalArgumentException("文件不存在: " + path);
        return f;
    }

    /** 输出中首个含 marker 的行里 marker 之后的部分。 */
    private static String after(String text, String marker) {
        for (String l : text.split("\n")) {
            int i = l.indexOf(marker);
            if (i >= 0) return l.substring(i + marker.length()).trim();
        }
        return null;
    }

    @SuppressWarnings("deprecation")
    private static long versionCode(PackageInfo p) {
        return Build.VERSION.SDK_INT >= 28 ? p.getLongVersionCode() : p.versionCode;
    }

    private static byte[] readAll(InputStream in) throws Exception {
        try (InputStream is = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[65536];
            int n;
            while ((n = is.read(buf)) > 0) out.write(buf, 0, n);
            return out.toByteArray();
        }
    }

    private static String time(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(millis));
    }

    private static String stamp() {
        return new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
    }

    private static String done(JSONObject o, String source, String note) throws Exception {
        o.put("evidence", new JSONObject().put("source", source)
                .put("time", time(System.currentTimeMillis())).put("note", note));
        return o.toString(2);
    }

    private static JSONObject schema(String... kv) {
        return DecompileTools.schema(kv);
    }
}
