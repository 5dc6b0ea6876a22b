import com.android.apksig.ApkSigner;

import java.io.File;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

public class SignerCli {
  public static void main(String[] args) throws Exception {
    // Exit status 2 means too few arguments; 3 means a missing key or certificate.
    if (args.length < 6) {
      System.err.println("usage: SignerCli in.apk out.apk keystore storepass keypass alias");
      System.exit(2);
    }

    String in = args[0];
    String out = args[1];
    String ks = args[2];
    char[] storepass = args[3].toCharArray();
    char[] keypass = args[4].toCharArray();
    String alias = args[5];

    KeyStore keyStore = KeyStore.getInstance(new File(ks), storepass);
    PrivateKey privateKey = (PrivateKey) keyStore.getKey(alias, keypass);
    Certificate certificate = keyStore.getCertificate(alias);
    if (privateKey == null || certificate == null) {
      System.err.println("alias not found: " + alias);
      System.exit(3);
    }

    List<ApkSigner.SignerConfig> signerConfigs = new ArrayList<>();
    List<X509Certificate> certs = new ArrayList<>();
    Certificate[] chain = keyStore.getCertificateChain(alias);
    if (chain != null) {
      for (Certificate cert : chain) {
        certs.add((X509Certificate) cert);
      }
    }
    // Falls back to the lone certificate when no chain is returned, so the signer always gets at
    // least one.
    if (certs.isEmpty()) {
      certs.add((X509Certificate) certificate);
    }
    signerConfigs.add(new ApkSigner.SignerConfig.Builder(alias, privateKey, certs).build());

    // v3 stays off, matching the v1+v2 success message.
    ApkSigner.Builder builder = new ApkSigner.Builder(signerConfigs)
        .setInputApk(new File(in))
        .setOutputApk(new File(out))
        .setV1SigningEnabled(true)
        .setV2SigningEnabled(true)
        .setV3SigningEnabled(false);

    // An optional seventh argument sets the minimum SDK version; non-numeric input throws before
    // signing.
    if (args.length >= 7) {
      builder.setMinSdkVersion(Integer.parseInt(args[6]));
    }

    builder.build().sign();
    System.out.println("signed(v1+v2): " + out);
  }
}
