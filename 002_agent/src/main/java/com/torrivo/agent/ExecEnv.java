package com.torrivo.agent;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * 命令执行环境：
 *   app   – 以本应用身份 sh -c
 *   root  – su -c（su 路径与 ReaAliasTools 的探测顺序一致）
 *   auto  – 有 su 走 root，否则 app
 *   linux – 在 filesDir/linux 的 Alpine 用户态中经 proot 以 /bin/sh 执行，
 *           绑定 /sdcard、/proc、/dev，并把 filesDir/tools 挂到 /opt/tools
 */
public final class ExecEnv {

    private ExecEnv() {}

    private static final String[] SU_PATHS = {"/system/bin/su", "/system/xbin/su", "/sbin/su", "/su/bin/su"};

    public static final class ExecResult {
        public final int exitCode;
        public final String stdout;
        public final String stderr;

        ExecResult(int exitCode, String stdout, String stderr) {
            this.exitCode = exitCode;
            this.stdout = stdout;
            this.stderr = stderr;
        }
    }

    public static ExecResult exec(Context ctx, String env, String cmd, long timeoutSeconds) throws Exception {
        List<String> argv;
        switch (env) {
            case "app":
                argv = Arrays.asList("sh", "-c", cmd);
                break;
            case "root": {
                String su = findSu();
                if (su == null) throw new Exception("root 环境不可用：未找到 su（" + String.join(", ", SU_PATHS) + "）");
                argv = Arrays.asList(su, "-c", cmd);
                break;
            }
            case "auto": {
                String su = findSu();
                argv = su != null ? Arrays.asList(su, "-c", cmd) : Arrays.asList("sh", "-c", cmd);
                break;
            }
            case "linux":
                return run(linuxArgv(ctx, cmd), ctx, timeoutSeconds);
            default:
                throw new IllegalArgumentException("未知执行环境: " + env + "（可选 linux/root/app/auto）");
        }
        return run(argv, null, timeoutSeconds);
    }

    private static String findSu() {
        for (String p : SU_PATHS) {
            File f = new File(p);
            if (f.isFile() && f.canExecute()) return p;
        }
        return null;
    }

    private static List<String> linuxArgv(Context ctx, String cmd) throws Exception {
        File root = new File(ctx.getFilesDir(), "linux");
        if (!new File(root, "bin/sh").exists()) {
            throw new Exception("Linux 用户态缺失：" + root.getAbsolutePath() + " 下没有 bin/sh，请先部署 Alpine rootfs");
        }
        File tools = new File(ctx.getFilesDir(), "tools");
        tools.mkdirs();
        File lib = new File(ctx.getApplicationInfo().nativeLibraryDir + "/libproot.so");
        String proot = lib.isFile() ? lib.getAbsolutePath() : "proot";
        return Arrays.asList(proot, "-r", root.getAbsolutePath(),
                "-b", "/sdcard", "-b", "/proc", "-b", "/dev",
                "-b", tools.getAbsolutePath() + ":/opt/tools", "-w", "/",
                "/bin/sh", "-c", cmd);
    }

    private static ExecResult run(List<String> argv, Context linuxCtx, long timeoutSeconds) throws Exception {
        ProcessBuilder pb = new ProcessBuilder(argv);
        if (linuxCtx != null) {
            // 用户态内按 Linux 标准路径找命令；proot 的临时文件放在应用缓存目录
            pb.environment().put("PATH", "/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin");
            pb.environment().put("PROOT_TMP_DIR", linuxCtx.getCacheDir().getAbsolutePath());
        }
        Process p = pb.start();
        p.getOutputStream().close();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        Thread to = drain(p.getInputStream(), out);
        Thread te = drain(p.getErrorStream(), err);
        boolean done = p.waitFor(timeoutSeconds, TimeUnit.SECONDS);
        if (!done) p.destroyForcibly();
        // 超时后子进程可能仍占着管道，只等有限时间
        to.join(done ? 0 : 2000);
        te.join(done ? 0 : 2000);
        String stdout, stderr;
        synchronized (out) { stdout = out.toString("UTF-8"); }
        synchronized (err) { stderr = err.toString("UTF-8"); }
        if (!done) {
            return new ExecResult(-1, stdout, stderr + "\n超时（" + timeoutSeconds + " 秒），进程已终止");
        }
        return new ExecResult(p.exitValue(), stdout, stderr);
    }

    private static Thread drain(InputStream in, ByteArrayOutputStream sink) {
        Thread t = new Thread(() -> {
            byte[] buf = new byte[65536];
            int n;
            try (InputStream is = in) {
                while ((n = is.read(buf)) > 0) {
                    synchronized (sink) { sink.write(buf, 0, n); }
                }
            } catch (Exception ignored) {
                // 进程被终止时管道关闭
            }
        }, "exec-drain");
        t.setDaemon(true);
        t.start();
        return t;
    }
}
