import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.android.apksig.ApkVerifier;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SignerCliTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** Runs SignerCli as its own program; returns the exit code followed by what it printed. */
    private String[] run(String... args) throws Exception {
        List<String> cmd = new ArrayList<>(Arrays.asList(
                "java", "-cp", System.getProperty("java.class.path"), "SignerCli"));
        cmd.addAll(Arrays.asList(args));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return new String[] {String.valueOf(p.waitFor()), out};
    }

    private File keystore() throws Exception {
        File ks = new File(tmp.getRoot(), "release.p12");
        Process p = new ProcessBuilder("keytool", "-genkeypair", "-keystore", ks.getPath(),
                "-storetype", "PKCS12", "-storepass", "secret", "-keypass", "secret", "-alias", "release",
                "-keyalg", "RSA", "-keysize", "2048", "-validity", "365", "-dname", "CN=Test")
                .redirectErrorStream(true).start();
        p.getInputStream().readAllBytes();
        assertEquals(0, p.waitFor());
        return ks;
    }

    /** An APK with a binary manifest, packed by aapt. */
    private File apk() throws Exception {
        File manifest = tmp.newFile("AndroidManifest.xml");
        Files.write(manifest.toPath(), ("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
                + " package=\"com.example.signed\"><uses-sdk android:minSdkVersion=\"21\"/></manifest>")
                .getBytes(StandardCharsets.UTF_8));
        File apk = new File(tmp.getRoot(), "in.apk");
        Process p = new ProcessBuilder("aapt", "package", "-f", "-M", manifest.getPath(),
                "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath())
                .redirectErrorStream(true).start();
        String log = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(log, 0, p.waitFor());
        return apk;
    }

    @Test
    public void signsWithV1AndV2() throws Exception {
        File out = new File(tmp.getRoot(), "out.apk");
        String[] r = run(apk().getPath(), out.getPath(), keystore().getPath(), "secret", "secret", "release");
        assertEquals(r[1], "0", r[0]);
        assertTrue(r[1], r[1].contains("signed(v1+v2): " + out.getPath()));

        ApkVerifier.Result result = new ApkVerifier.Builder(out).build().verify();
        assertTrue(result.getErrors().toString(), result.isVerified());
        assertTrue(result.isVerifiedUsingV1Scheme());
        assertTrue(result.isVerifiedUsingV2Scheme());
    }

    @Test
    public void exitsWithUsageOrMissingAlias() throws Exception {
        String[] usage = run("a.apk", "b.apk", "ks", "pass", "pass");
        assertEquals("2", usage[0]);
        assertTrue(usage[1], usage[1].startsWith("usage: SignerCli"));

        File out = new File(tmp.getRoot(), "never.apk");
        String[] alias = run(apk().getPath(), out.getPath(), keystore().getPath(), "secret", "secret", "nobody");
        assertEquals(alias[1], "3", alias[0]);
        assertTrue(alias[1], alias[1].contains("alias not found: nobody"));
        assertTrue(!out.exists());
    }
}
