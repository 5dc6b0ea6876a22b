/*
 * Registers four tools with an McpServer: Java source output from an APK or dex via jadx, dex to
 * smali via baksmali, smali back to dex via smali, and a bugreport archive built from shell
 * commands. Each handler reads its JSON arguments with defaults and checks prerequisites: a JRE
 * installed with apk in the "linux" ExecEnv, the smali jars copied out of assets, and the jadx
 * tree unpacked under SD_JADX. It then runs one shell command through ExecEnv.exec and replies
 * with a hand-built JSON string ending in an evidence block. The prerequisite steps skip their
 * work on repeat calls, using a marker file, jar size checks and the presence of jadx/lib.
 * Failures surface as exceptions carrying the last few hundred characters of tool output.
 */
package com.torrivo.agent;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 深度取证工具
 *   jadx.decompile     – jadx 1.5.3 反编译 APK/dex → 可读 Java 源码（对标 REA inspect_android_package 的完整反编译）
 *   dex.disassemble    – baksmali 2.5.2 把 dex 反汇编为 smali 源码（可为后续 patch 与 dex.assemble 回汇编做准备）
 *   dex.assemble       – smali 2.5.2 把 smali 目录回汇编为 dex
 *   device.bugreport   – 采集全量 bugreport（getprop/df/dumpsys/logcat -d 等）打包为 tar.gz（对标 REA collect_adb_bugreport）
 *
 * 依赖准备（首次自动）：
 *   - 本机无 java 时通过 alpine apk 装 openjdk17-jre-headless（之后走缓存）。
 *   - jadx 1.5.3 优先取 filesDir/tools/jadx.zip，否则从 GitHub 下载，解压到 /sdcard/.wuyou/tools/jadx 后使用 jadx CLI + classpath。
 *   - baksmali/smali 2.5.2 从 assets 释放到 filesDir/tools，在 linux 环境中经 /opt/tools 路径调用。
 */
public final class DecompileTools {

    private DecompileTools() {}

    /**
     * Fetched only when neither the zip under SD_TOOLS nor filesDir/tools/jadx.zip is larger than
     * 1,000,000 bytes.
     */
    private static final String JADX_URL =
            "https://github.com/skylot/jadx/releases/download/v1.5.3/jadx-1.5.3.zip";
    /**
     * Used in the cached zip name and the evidence source label, so it has to agree with the
     * version inside JADX_URL.
     */
    private static final String JADX_VER = "1.5.3";
    /**
     * Builds both jar names, e.g. baksmali-2.5.2.jar; ensureJars, disassemble and assemble all
     * derive names from it, so the asset files must carry the same suffix.
     */
    private static final String SMALI_VER = "2.5.2";
    /**
     * ensureJadx checks this path through java.io.File and also cd's into it inside the "linux"
     * ExecEnv, so it must resolve to the same place in both.
     */
    private static final String SD_TOOLS = "/sdcard/.wuyou/tools";
    private static final String SD_JADX  = SD_TOOLS + "/jadx";

    /**
     * Each Tool gets a name, a description, a JSON schema from schema() and a handler lambda that
     * captures ctx; a leading '!' on a schema key marks it required.
     */
    public static void register(Context ctx, McpServer server) {
        server.register(new McpServer.Tool(
                "jadx.decompile",
                "用 jadx 把 APK/dex 反编译为可读 Java 源码（对标 REA inspect_android_package 的完整反编译）。"
                        + "首次调用会自动准备 JRE17 与 jadx（约 116MB 下载，之后走缓存）。"
                        + "参数：!input（/sdcard 下 APK/dex 路径）、out（输出目录，默认 /sdcard/.wuyou/jadx_out）、"
                        + "res（是否同时反编译资源，默认 false）、heap（最大堆，默认 1500m）、timeout（秒，默认 900）、"
                        + "setup_only（仅准备环境不反编译）。",
                schema("!input", "string", "待反编译文件路径（.apk/.dex/.jar/.zip，需在 /sdcard 下可见）",
                       "out", "string", "输出目录（默认 /sdcard/.wuyou/jadx_out）",
                       "res", "boolean", "是否反编译资源（默认 false，仅代码）",
                       "heap", "string", "java -Xmx 值（默认 1500m）",
                       "timeout", "number", "超时秒数（默认 900）",
                       "setup_only", "boolean", "仅准备 JRE/jadx 环境，不执行反编译"),
                args -> jadxDecompile(ctx, args)));

        server.register(new McpServer.Tool(
                "dex.disassemble",
                "用 baksmali 把 dex 反汇编为 smali 源码目录（可为后续 patch 与 dex.assemble 回汇编做准备）。"
                        + "参数：!dex（dex 文件路径）、out（输出目录，默认 /sdcard/.wuyou/smali_out）、timeout（秒）。",
                schema("!dex", "string", "dex 文件路径（.dex，需在 /sdcard 下可见）",
                        "out", "string", "输出 smali 目录（默认 /sdcard/.wuyou/smali_out）",
                        "timeout", "number", "超时秒数（默认 600）"),
                args -> disassemble(ctx, args)));

        server.register(new McpServer.Tool(
                "dex.assemble",
                "用 smali 把 smali 目录回汇编为 dex（配合 dex.disassemble 实现 smali 级 patch 重打包）。"
                        + "参数：!dir（smali 根目录）、!out（输出 .dex 路径）、api（目标 API 级别，默认 21）、timeout。",
                schema("!dir", "string", "smali 根目录（dex.disassemble 的输出）",
                        "!out", "string", "输出 dex 文件路径（如 /sdcard/.wuyou/patched.dex）",
                        "api", "number", "目标 API 级别（默认 21）",
                        "timeout", "number", "超时秒数（默认 600）"),
                args -> assemble(ctx, args)));

        server.register(new McpServer.Tool(
                "device.bugreport",
                "采集全量 bugreport：getprop/df/ps/dumpsys 各服务/logcat -d 落盘并打包为 tar.gz"
                        + "（对标 REA collect_adb_bugreport）。参数：out（输出 tar.gz 路径）、sections"
                        + "（逗号分隔的服务名，默认常用集合）、full_dumpsys（默认 false：仅关键服务）、"
                        + "env（root/app/auto，默认 auto）、timeout。",
                schema("out", "string", "输出 tar.gz 路径（默认 /sdcard/.wuyou/bugreport_<时间>.tar.gz）",
                        "sections", "string", "自定义 dumpsys 服务清单（逗号分隔）",
                        "full_dumpsys", "boolean", "true 则 dumpsys 全量（慢，可能数十 MB）",
                        "env", "string", "执行环境 root/app/auto（默认 auto）",
                        "timeout", "number", "超时秒数（默认 300）"),
                args -> bugreport(ctx, args)));
    }

    // ───── jadx ─────

    private static String jadxDecompile(Context ctx, JSONObject args) throws Exception {
        // A missing or blank input ends in IllegalArgumentException before any setup work runs.
        String input = args.optString("input", "").trim();
        if (input.isEmpty()) throw new IllegalArgumentException("缺少 input（APK/dex 路径）");
        File in = new File(input);
        if (!in.exists()) throw new IllegalArgumentException("文件不存在: " + input);
        String out   = args.optString("out", "/sdcard/.wuyou/jadx_out").trim();
        boolean res  = args.optBoolean("res", false);
        String heap  = args.optString("heap", "1500m").trim();
        // optDouble then cast truncates: a timeout of 12.9 becomes 12 seconds.
        long timeout = (long) args.optDouble("timeout", 900);
        boolean setupOnly = args.optBoolean("setup_only", false);

        // setup collects short markers from each preparation step and is returned as the steps or
        // setup field; java is prepared first because the jadx command runs on it.
        StringBuilder setup = new StringBuilder();
        setup.append("jre=").append(ensureJava(ctx, setup)).append(", ");
        String jadxRoot = ensureJadx(ctx, setup);
        setup.append("jadx=").append(jadxRoot).append(", ");
        setup.append("jars=").append(ensureJars(ctx, setup));

        // setup_only lets a caller pay the one-time install and download cost without processing
        // the input, though the input must still exist because it is checked first.
        if (setupOnly) {
            return "{\n  \"success\": true,\n  \"setup_only\": true,\n  \"steps\": "
                    + JSONObject.quote(setup.toString()) + ",\n" + ev("jadx", "环境准备完成") + "\n}";
        }

        // The output directory is not cleared, so files from an earlier run into the same out stay
        // and are included in the java_files count.
        new File(out).mkdirs();
        // jadx CLI：classpath 通配 lib/*，主类 jadx.cli.JadxCLI；-Xmx 限堆；--no-res 缺省不反编译资源
        String cmd = "java '-Xmx" + sq(heap) + "' -cp '" + jadxRoot + "/lib/*' jadx.cli.JadxCLI "
                + "-d '" + sq(out) + "'" + (res ? "" : " --no-res") + " --no-debug-info '" + sq(input) + "'";
        // elapsed is whole seconds, truncated: 1999 ms reports 1.
        long t0 = System.currentTimeMillis();
        ExecEnv.ExecResult r = ExecEnv.exec(ctx, "linux", cmd, timeout);
        long elapsed = (System.currentTimeMillis() - t0) / 1000;
        // Only a non-zero exit fails; stderr is preferred for the message, falling back to stdout
        // when stderr is empty, cut to the last 600 characters.
        if (r.exitCode != 0) {
            throw new Exception("jadx 失败(exit=" + r.exitCode + "): "
                    + tail(r.stderr.isEmpty() ? r.stdout : r.stderr, 600));
        }

        // sample holds at most 20 paths in directory-listing order, while total walks the whole
        // tree without a cap.
        JSONArray files = listFiles(new File(out), ".java", 20);
        int total = countFiles(new File(out), ".java");
        return "{\n  \"success\": true,\n  \"input\": " + JSONObject.quote(input)
                + ",\n  \"out\": " + JSONObject.quote(out)
                + ",\n  \"with_resources\": " + res
                + ",\n  \"java_files\": " + total
                + ",\n  \"sample\": " + files
                + ",\n  \"elapsed_sec\": " + elapsed
                + ",\n  \"setup\": " + JSONObject.quote(setup.toString())
                + ",\n" + ev("jadx " + JADX_VER, "Java 源码反编译") + "\n}";
    }

    /** 首次 apk add openjdk17-jre-headless，之后靠哨兵短路。 */
    static String ensureJava(Context ctx, StringBuilder log) throws Exception {
        // The marker alone is not trusted: when present, java -version must still print a line
        // containing "version", otherwise the marker is deleted and installation runs again.
        File mark = new File(ctx.getFilesDir(), "tools/.jre_ok");
        if (mark.exists()) {
            // 快速存在性探测
            ExecEnv.ExecResult r = ExecEnv.exec(ctx, "linux", "java -version 2>&1 | head -1", 60);
            if (r.exitCode == 0 && r.stdout.contains("version")) return "cached";
            // 哨兵过期，重装
            mark.delete();
        }
        // Install output is discarded and only the first line of java -version is kept; success is
        // judged by that line containing "version".
        ExecEnv.ExecResult r = ExecEnv.exec(ctx, "linux",
                "apk add --no-cache openjdk17-jre-headless >/dev/null 2>&1; java -version 2>&1 | head -1",
                600);
        if (r.exitCode != 0 || !r.stdout.contains("version")) {
            throw new Exception("JRE 安装失败: " + tail(r.stdout + r.stderr, 400));
        }
        mark.getParentFile().mkdirs();
        // The version line is stored in the marker; later calls that pass the probe return the
        // literal "cached" rather than a version string.
        try (FileOutputStream os = new FileOutputStream(mark)) {
            os.write(r.stdout.getBytes(StandardCharsets.UTF_8));
        }
        log.append("jre-installed ");
        return r.stdout.trim();
    }

    /** 把 baksmali + smali jar 从 assets 释放到 filesDir/tools，返回 tools 绝对目录。 */
    static String ensureJars(Context ctx, StringBuilder log) throws Exception {
        File dir = new File(ctx.getFilesDir(), "tools");
        dir.mkdirs();
        String[] names = {"baksmali-" + SMALI_VER + ".jar", "smali-" + SMALI_VER + ".jar"};
        for (String n : names) {
            File f = new File(dir, n);
            // A jar counts as released only if it exceeds 100000 bytes, so a truncated earlier
            // copy is overwritten; an asset missing from the APK makes open throw and aborts the
            // calling tool.
            if (f.exists() && f.length() > 100000) continue;
            try (InputStream is = ctx.getAssets().open(n);
                 FileOutputStream os = new FileOutputStream(f)) {
                byte[] buf = new byte[65536]; int rd;
                while ((rd = is.read(buf)) > 0) os.write(buf, 0, rd);
            }
            log.append("jar-released:").append(n).append(" ");
        }
        return dir.getAbsolutePath();
    }

    /** 下载并解压 jadx 到 /sdcard/.wuyou/tools/jadx，已存在则跳过。 */
    private static String ensureJadx(Context ctx, StringBuilder log) throws Exception {
        // The presence of jadx/lib is the only readiness check, and when it passes nothing is
        // downloaded or unpacked.
        File root = new File(SD_JADX);
        if (new File(root, "lib").isDirectory()) return SD_JADX;
        new File(SD_TOOLS).mkdirs();

        File zip = new File(SD_TOOLS, "jadx-" + JADX_VER + ".zip");
        // A zip under 1,000,000 bytes is treated as incomplete and replaced, from filesDir first
        // and from the network second.
        if (!zip.exists() || zip.length() < 1_000_000) {
            // 优先用 filesDir 中已有的压缩包，没有再下载
            File local = new File(ctx.getFilesDir(), "tools/jadx.zip");
            if (local.exists() && local.length() > 1_000_000) {
                copy(local, zip);
                log.append("jadx-zip-from-files ");
            } else {
                download(JADX_URL, zip);
                log.append("jadx-downloaded:").append(zip.length()).append("B ");
            }
        }
        // 解压
        ExecEnv.ExecResult r = ExecEnv.exec(ctx, "linux",
                "cd " + SD_TOOLS + " && rm -rf jadx && mkdir -p jadx && "
                + "unzip -oq '" + zip.getName() + "' -d jadx && ls jadx/lib | wc -l",
                600);
        // The jadx tree is wiped and unpacked fresh whenever this point is reached; success needs
        // a zero exit and a lib directory visible through File, and the lib entry count printed by
        // wc goes into the log.
        if (r.exitCode != 0 || !new File(root, "lib").isDirectory()) {
            throw new Exception("jadx 解压失败: " + tail(r.stdout + r.stderr, 500));
        }
        log.append("jadx-extracted:libs=").append(r.stdout.trim()).append(" ");
        return SD_JADX;
    }

    // ───── baksmali disassemble ─────

    private static String disassemble(Context ctx, JSONObject args) throws Exception {
        // Requires an existing dex path; out defaults to the smali_out directory and timeout to
        // 600 seconds.
        String dex = args.optString("dex", "").trim();
        if (dex.isEmpty()) throw new IllegalArgumentException("缺少 dex（dex 文件路径）");
        if (!new File(dex).exists()) throw new IllegalArgumentException("文件不存在: " + dex);
        String out   = args.optString("out", "/sdcard/.wuyou/smali_out").trim();
        long timeout = (long) args.optDouble("timeout", 600);

        StringBuilder setup = new StringBuilder();
        // toolsDir is only reported back; the command below reaches the jar through its /opt/tools
        // path.
        String toolsDir = ensureJars(ctx, setup);
        // baksmali 需要 java；linux 环境无 java 时先安装
        ExecEnv.ExecResult j = ExecEnv.exec(ctx, "linux", "java -version 2>&1 | head -1", 60);
        if (j.exitCode != 0 || !j.stdout.contains("version")) {
            ensureJava(ctx, setup);
        }
        // out is removed and recreated before each run, so anything already in that directory is
        // lost; this command's result is not checked.
        ExecEnv.exec(ctx, "linux", "rm -rf '" + sq(out) + "' && mkdir -p '" + sq(out) + "'", 60);

        long t0 = System.currentTimeMillis();
        ExecEnv.ExecResult r = ExecEnv.exec(ctx, "linux",
                "java -jar /opt/tools/baksmali-" + SMALI_VER + ".jar d '" + sq(dex) + "' -o '" + sq(out) + "'",
                timeout);
        long elapsed = (System.currentTimeMillis() - t0) / 1000;
        if (r.exitCode != 0) {
            throw new Exception("baksmali 失败(exit=" + r.exitCode + "): "
                    + tail(r.stderr.isEmpty() ? r.stdout : r.stderr, 600));
        }
        // The count and sample cover only .smali files under out.
        int total = countFiles(new File(out), ".smali");
        return "{\n  \"success\": true,\n  \"dex\": " + JSONObject.quote(dex)
                + ",\n  \"out\": " + JSONObject.quote(out)
                + ",\n  \"smali_files\": " + total
                + ",\n  \"sample\": " + listFiles(new File(out), ".smali", 10)
                + ",\n  \"elapsed_sec\": " + elapsed
                + ",\n  \"tools_dir\": " + JSONObject.quote(toolsDir)
                + ",\n" + ev("baksmali " + SMALI_VER, "dex → smali") + "\n}";
    }

    // ───── smali assemble ─────

    private static String assemble(Context ctx, JSONObject args) throws Exception {
        // Both dir and out are required and dir must be an existing directory; api defaults to 21
        // and is passed to smali as --api.
        String dir = args.optString("dir", "").trim();
        String out = args.optString("out", "").trim();
        if (dir.isEmpty()) throw new IllegalArgumentException("缺少 dir（smali 根目录）");
        if (out.isEmpty()) throw new IllegalArgumentException("缺少 out（输出 dex 路径）");
        if (!new File(dir).isDirectory()) throw new IllegalArgumentException("目录不存在: " + dir);
        int api = args.optInt("api", 21);
        long timeout = (long) args.optDouble("timeout", 600);

        StringBuilder setup = new StringBuilder();
        ensureJars(ctx, setup);
        // Same java probe as in disassemble: ensureJava runs only when java does not answer.
        ExecEnv.ExecResult j = ExecEnv.exec(ctx, "linux", "java -version 2>&1 | head -1", 60);
        if (j.exitCode != 0 || !j.stdout.contains("version")) {
            ensureJava(ctx, setup);
        }
        // Deleting any old output first makes the outF.exists() check meaningful, because a dex
        // left from an earlier run cannot pass as a new one.
        File outF = new File(out);
        if (outF.getParentFile() != null) outF.getParentFile().mkdirs();
        outF.delete();

        long t0 = System.currentTimeMillis();
        ExecEnv.ExecResult r = ExecEnv.exec(ctx, "linux",
                "java -jar /opt/tools/smali-" + SMALI_VER + ".jar a '" + sq(dir) + "' -o '" + sq(out)
                        + "' --api " + api,
                timeout);
        long elapsed = (System.currentTimeMillis() - t0) / 1000;
        // Failure is either a non-zero exit or no output file.
        if (r.exitCode != 0 || !outF.exists()) {
            throw new Exception("smali 汇编失败(exit=" + r.exitCode + "): "
                    + tail(r.stderr.isEmpty() ? r.stdout : r.stderr, 600));
        }
        // dex_bytes and sha256 describe the file just written, hashed by SessionTools.sha256File.
        return "{\n  \"success\": true,\n  \"dir\": " + JSONObject.quote(dir)
                + ",\n  \"out\": " + JSONObject.quote(out)
                + ",\n  \"api\": " + api
                + ",\n  \"dex_bytes\": " + outF.length()
                + ",\n  \"sha256\": " + JSONObject.quote(SessionTools.sha256File(outF))
                + ",\n  \"elapsed_sec\": " + elapsed
                + ",\n" + ev("smali " + SMALI_VER, "smali → dex") + "\n}";
    }

    // ───── bugreport ─────

    private static String bugreport(Context ctx, JSONObject args) throws Exception {
        // ts names both the default archive and the temporary work directory, so two calls within
        // the same second share the same work directory and default output.
        String ts = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        String out      = args.optString("out", "/sdcard/.wuyou/bugreport_" + ts + ".tar.gz").trim();
        String sections = args.optString("sections", "").trim();
        boolean full    = args.optBoolean("full_dumpsys", false);
        // env is passed straight to ExecEnv.exec, unlike the other tools, which always use
        // "linux".
        String env      = args.optString("env", "auto").trim();
        long timeout    = (long) args.optDouble("timeout", 300);
        String work     = "/sdcard/.wuyou/.bugreport_" + ts;

        StringBuilder sh = new StringBuilder();
        // Only the work directory setup is chained with &&; every later command ends with ';', so
        // a failing collector does not stop the rest.
        sh.append("rm -rf '").append(work).append("' && mkdir -p '").append(work).append("' && cd '").append(work).append("' && ");
        // 基础系统信息
        sh.append("getprop > props.txt 2>&1; ");
        sh.append("df -h > df.txt 2>&1; ");
        sh.append("free -m > free.txt 2>&1; ");
        sh.append("ps -A > ps.txt 2>&1; ");
        sh.append("dumpsys activity activities > activity.txt 2>&1; ");
        sh.append("dumpsys activity processes > processes.txt 2>&1; ");
        sh.append("dumpsys package > package.txt 2>&1; ");
        // 按配置 dumpsys
        if (full) {
            sh.append("dumpsys > dumpsys_full.txt 2>&1; ");
        } else if (!sections.isEmpty()) {
            for (String s : sections.split(",")) {
                String svc = s.trim();
                if (svc.isEmpty()) continue;
                // Names from sections are quoted for the command, while the file name replaces
                // every character outside A-Z, a-z, 0-9 and _ with _, e.g. "a.b" gives
                // dumpsys_a_b.txt.
                sh.append("dumpsys '").append(sq(svc)).append("' > dumpsys_").append(svc.replaceAll("[^A-Za-z0-9_]", "_")).append(".txt 2>&1; ");
            }
        } else {
            String[] ss = {"window","battery","meminfo","cpuinfo","display","wifi","input_method","notification","alarm","jobscheduler"};
            for (String svc : ss) {
                sh.append("dumpsys ").append(svc).append(" > dumpsys_").append(svc).append(".txt 2>&1; ");
            }
        }
        sh.append("logcat -d -v threadtime > logcat.txt 2>&1; ");
        // The archive is made from /sdcard/.wuyou using the work directory's last path segment, so
        // entries sit under .bugreport_<ts>/; busybox tar is tried when tar fails.
        sh.append("cd /sdcard/.wuyou && tar czf '").append(sq(out)).append("' '")
          .append(work.substring(work.lastIndexOf('/') + 1)).append("' 2>/dev/null || busybox tar czf '").append(sq(out)).append("' '")
          .append(work.substring(work.lastIndexOf('/') + 1)).append("'; ");
        // The work directory is removed whether or not packing worked.
        sh.append("rm -rf '").append(work).append("'; ");
        sh.append("ls -la '").append(sq(out)).append("' 2>&1");

        long t0 = System.currentTimeMillis();
        ExecEnv.ExecResult r = ExecEnv.exec(ctx, env, sh.toString(), timeout);
        long elapsed = (System.currentTimeMillis() - t0) / 1000;

        // Success is judged only by the archive existing, not by the exit code, since individual
        // collectors may fail without affecting it.
        File f = new File(out);
        if (!f.exists()) {
            throw new Exception("bugreport 打包失败(env=" + env + " exit=" + r.exitCode + "): "
                    + tail(r.stdout + r.stderr, 500));
        }
        return "{\n  \"success\": true,\n  \"env\": " + JSONObject.quote(env)
                + ",\n  \"out\": " + JSONObject.quote(out)
                + ",\n  \"bytes\": " + f.length()
                + ",\n  \"sha256\": " + JSONObject.quote(SessionTools.sha256File(f))
                + ",\n  \"full_dumpsys\": " + full
                + ",\n  \"elapsed_sec\": " + elapsed
                + ",\n" + ev("bugreport", "dumpsys/logcat/props 打包") + "\n}";
    }

    // ───── helpers ─────

    /** 转义单引号，使字符串可安全放入 shell 单引号参数中。 */
    private static String sq(String s) {
        // Example: it's becomes it'\''s, which closes the quote, adds an escaped quote and reopens
        // it.
        return s.replace("'", "'\\''");
    }

    /**
     * Writes to dst.part first and then moves it into place, so an interrupted transfer leaves
     * only the .part file; when rename fails, the part file is copied and deleted. Any status
     * other than 200 throws.
     */
    private static void download(String urlStr, File dst) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(urlStr).openConnection();
        c.setConnectTimeout(30000);
        c.setReadTimeout(60000);
        c.setInstanceFollowRedirects(true);
        c.setRequestProperty("User-Agent", "WuyouAgent");
        int code = c.getResponseCode();
        if (code != 200) throw new Exception("下载失败 HTTP " + code);
        File tmp = new File(dst.getAbsolutePath() + ".part");
        try (InputStream is = c.getInputStream();
             FileOutputStream os = new FileOutputStream(tmp)) {
            byte[] buf = new byte[131072]; int n;
            while ((n = is.read(buf)) > 0) os.write(buf, 0, n);
        }
        if (!tmp.renameTo(dst)) {
            copy(tmp, dst); tmp.delete();
        }
    }

    /**
     * Overwrites dst; used for the filesDir jadx zip and as the download fallback when rename
     * fails.
     */
    private static void copy(File src, File dst) throws Exception {
        try (InputStream is = new FileInputStream(src);
             FileOutputStream os = new FileOutputStream(dst)) {
            byte[] buf = new byte[131072]; int n;
            while ((n = is.read(buf)) > 0) os.write(buf, 0, n);
        }
    }

    /**
     * Integer.MAX_VALUE as limit means walk does not stop early, and a null list means nothing is
     * collected.
     */
    private static int countFiles(File dir, String suffix) {
        return walk(dir, suffix, null, 0, Integer.MAX_VALUE);
    }

    /**
     * The walk stops once limit matching files are found, so at most limit paths come back, in
     * listFiles order.
     */
    private static JSONArray listFiles(File dir, String suffix, int limit) {
        List<String> out = new ArrayList<>();
        walk(dir, suffix, out, 0, limit);
        JSONArray arr = new JSONArray();
        for (String s : out) arr.put(s);
        return arr;
    }

    /**
     * Depth-first count of files ending in suffix, with count threaded through the recursion so
     * the limit applies across the whole tree; an unreadable or missing directory returns count
     * unchanged. With limit 2, after the second match count is 2 and every level returns at once.
     */
    private static int walk(File dir, String suffix, List<String> collect, int count, int limit) {
        File[] fs = dir.listFiles();
        if (fs == null) return count;
        for (File f : fs) {
            if (f.isDirectory()) count = walk(f, suffix, collect, count, limit);
            else if (f.getName().endsWith(suffix)) {
                count++;
                if (collect != null && collect.size() < limit) collect.add(f.getAbsolutePath());
            }
            if (count >= limit) return count;
        }
        return count;
    }

    /**
     * Keeps the last n characters after trimming, e.g. tail("abcdef", 3) gives "def"; null gives
     * an empty string.
     */
    private static String tail(String s, int n) {
        if (s == null) return "";
        s = s.trim();
        return s.length() <= n ? s : s.substring(s.length() - n);
    }

    /**
     * Device local time at second resolution, used only in the evidence block.
     */
    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    /**
     * Returns an indented JSON member with no trailing comma, so it must be the last entry of a
     * reply; source and note are inserted without escaping and so must not contain double quotes.
     */
    private static String ev(String source, String note) {
        return "  \"evidence\": {\"source\": \"" + source
                + "\", \"time\": \"" + now()
                + "\", \"note\": \"" + note + "\"}";
    }

    /**
     * Reads kv in triples of name, type and description; e.g. ("!dex", "string", "d") yields
     * properties.dex {type, description} and adds "dex" to required, which is left out when empty.
     * Any exception, including a kv length not divisible by three, yields an empty object.
     */
    static JSONObject schema(String... kv) {
        try {
            JSONObject props = new JSONObject(); JSONArray required = new JSONArray();
            for (int i = 0; i < kv.length; i += 3) {
                boolean req = kv[i].startsWith("!"); String name = req ? kv[i].substring(1) : kv[i];
                props.put(name, new JSONObject().put("type", kv[i+1]).put("description", kv[i+2]));
                if (req) required.put(name);
            }
            JSONObject s = new JSONObject().put("type", "object"); s.put("properties", props);
            if (required.length() > 0) s.put("required", required); return s;
        } catch (Exception e) { return new JSONObject(); }
    }
}
