/*
 * Any option other than -d, --no-res and --no-debug-info ends the run with exit status 2 in this
 * stub, unlike the real jadx command line, which accepts many more options.
 */
package jadx.cli;

import java.io.File;
import java.util.Collections;

import jadx.api.JadxArgs;
import jadx.api.JadxDecompiler;

/**
 * Stand-in for jadx's command line, which no registry serves: takes the options that
 * DecompileTools passes (-d OUT, --no-res, --no-debug-info, INPUT) and hands the work to
 * jadx-core with the jadx-dex-input plugin.
 */
public final class JadxCLI {
    private JadxCLI() {}

    public static void main(String[] argv) {
        JadxArgs args = new JadxArgs();
        String input = null;
        for (int i = 0; i < argv.length; i++) {
            switch (argv[i]) {
                case "-d": args.setOutDir(new File(argv[++i])); break;
                case "--no-res": args.setSkipResources(true); break;
                case "--no-debug-info": args.setDebugInfo(false); break;
                default:
                    if (argv[i].startsWith("-")) fail("unknown option: " + argv[i]);
                    input = argv[i];
            }
        }
        if (input == null || args.getOutDir() == null) {
            fail("usage: jadx -d <out> [--no-res] [--no-debug-info] <input>");
        }
        args.setInputFiles(Collections.singletonList(new File(input)));
        try (JadxDecompiler jadx = new JadxDecompiler(args)) {
            jadx.load();
            jadx.save();
            System.out.println("classes: " + jadx.getClasses().size() + ", errors: " + jadx.getErrorsCount());
        }
        System.exit(0);
    }

    private static void fail(String message) {
        System.err.println(message);
        System.exit(2);
    }
}
