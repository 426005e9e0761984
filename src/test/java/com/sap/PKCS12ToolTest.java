/*
 * Drives PKCS12Tool from its command line inside a JUnit temporary folder: each test passes an
 * argument array to main or processArgs, then checks the files written and the messages captured
 * from System.out and System.err. Keystores to import are made first by running the JDK's keytool
 * in a child process. Results are read back through the JDK's PKCS12 KeyStore and X.509
 * CertificateFactory. The cases are a fresh DSA key with a self-signed certificate, argument
 * errors, unwritable outputs, a DSA import, refused imports and the FIPS check on a legacy
 * keystore.
 */
package com.sap;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.security.auth.x500.X500Principal;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PKCS12ToolTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  private final ByteArrayOutputStream out = new ByteArrayOutputStream();
  private final ByteArrayOutputStream err = new ByteArrayOutputStream();

  /**
   * JUnit 4 makes a new instance per test method, so each test starts with empty buffers, and
   * messages printed by the tool during that test land in them.
   */
  @Before public void capture() {
    System.setOut(new PrintStream(out, true));
    System.setErr(new PrintStream(err, true));
  }

  private String path(String name) {
    return new File(tmp.getRoot(), name).getPath();
  }

  private KeyStore load(String name, String password) throws Exception {
    KeyStore ks = KeyStore.getInstance("PKCS12");
    try (FileInputStream in = new FileInputStream(path(name))) {
      ks.load(in, password.toCharArray());
    }
    return ks;
  }

  // Adds a key pair to a PKCS12 keystore with the JDK's keytool, run with the given JVM options.
  private void keypair(String file, String alg, String alias, String... jvmOptions) throws Exception {
    // Runs the keytool of the JDK that runs the tests; the JVM options must come before the
    // keytool command, for example -J-D settings passed on to keytool's own JVM.
    List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/keytool"));
    cmd.addAll(List.of(jvmOptions));
    cmd.addAll(List.of("-genkeypair", "-keyalg", alg, "-alias", alias, "-dname", "CN=" + alias,
        "-keystore", path(file), "-storetype", "PKCS12", "-storepass", "pw1234"));
    // Output is merged and discarded so that a full pipe cannot stall the child; exit status 0 is
    // the only sign of success checked.
    assertEquals(0, new ProcessBuilder(cmd).redirectErrorStream(true)
        .redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor());
  }

  @Test public void newKeystoreAndCertificate() throws Exception {
    PKCS12Tool.main(new String[] { "-keystore", path("my.p12"), "-cert", path("my.der"),
        "-alias", "me", "-storepass", "secret", "-dname", "CN=Me, O=Example", "-validity", "30" });
    X509Certificate cert;
    try (FileInputStream in = new FileInputStream(path("my.der"))) {
      cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
    }
    assertEquals(3, cert.getVersion());
    assertEquals("SHA256withDSA", cert.getSigAlgName());
    // The DSA prime p must be 2048 bits long.
    assertEquals(2048, ((java.security.interfaces.DSAPublicKey) cert.getPublicKey()).getParams()
        .getP().bitLength());
    assertEquals(new X500Principal("CN=Me, O=Example"), cert.getSubjectX500Principal());
    // Issuer equal to subject, together with the signature verifying under the certificate's own
    // key, shows the certificate is self-signed.
    assertEquals(cert.getSubjectX500Principal(), cert.getIssuerX500Principal());
    cert.verify(cert.getPublicKey());
    // Thirty days is 30 × 86,400,000 = 2,592,000,000 ms, with one hour (3,600,000 ms) of slack.
    assertEquals(30L * 86400000, cert.getNotAfter().getTime() - cert.getNotBefore().getTime(), 3600000);
    KeyStore ks = load("my.p12", "secret");
    assertTrue(ks.isKeyEntry("me"));
    assertEquals(cert, ks.getCertificate("me"));
    assertEquals("DSA", ks.getKey("me", "secret".toCharArray()).getAlgorithm());
  }

  @Test public void usageAndArgumentErrors() {
    assertFalse(new PKCS12Tool().processArgs(new String[] { "-?" }));
    assertTrue(out.toString().startsWith("Usage: PKCS12Tool"));
    // In the third case "-alias" is directly followed by another option, so it counts as missing
    // its value; in the fourth, "-storepass" is the last argument.
    String[][] bad = { { "-foo" }, { "bar" }, { "-alias", "-storepass", "x" }, { "-storepass" },
        { "-validity", "abc" }, { "-dname", "not a dn" } };
    for (String[] args : bad)
      assertFalse(new PKCS12Tool().processArgs(args));
    String e = err.toString();
    for (String message : new String[] { "Unknown option: -foo", "Unknown parameter: bar",
        "Expected value for parameter: -alias", "Expected value for parameter: -storepass",
        "Validity time is invalid: abc", "Invalid DN: not a dn" })
      assertTrue(message, e.contains(message));
  }

  @Test public void certificateOrKeystoreNotWritable() throws Exception {
    // The folder "no" does not exist, so the certificate file cannot be created.
    PKCS12Tool.main(new String[] { "-keystore", path("k.p12"), "-cert", path("no/c.der") });
    assertTrue(out.toString().contains("Could not create certificate file"));
    // With no -alias or -storepass given, the keystore is expected under alias "default" and
    // password "default", even though the certificate failed.
    assertTrue(load("k.p12", "default").isKeyEntry("default"));
    PKCS12Tool.main(new String[] { "-keystore", path("no/k.p12"), "-cert", path("c.der") });
    assertTrue(err.toString().contains("Could not generate PKCS12 keystore: " + path("no/k.p12")));
  }

  @Test public void importKeystore() throws Exception {
    // A second call on the same file adds a second entry to it.
    keypair("in.p12", "DSA", "first");
    keypair("in.p12", "DSA", "second");
    PKCS12Tool.main(new String[] { "-importkeystore", path("in.p12"), "-storepass", "pw1234",
        "-keystore", path("out.p12"), "-cert", path("c.der") });
    KeyStore in = load("in.p12", "pw1234");
    // The output keystore is expected to take the password given by -storepass.
    KeyStore out = load("out.p12", "pw1234");
    assertEquals(2, out.size());
    for (String alias : new String[] { "first", "second" }) {
      assertEquals(in.getCertificate(alias), out.getCertificate(alias));
      assertEquals(in.getKey(alias, "pw1234".toCharArray()), out.getKey(alias, "pw1234".toCharArray()));
    }
    // An import is expected not to write the -cert file.
    assertFalse(new File(path("c.der")).exists());
  }

  @Test public void importRefusals() throws Exception {
    keypair("rsa.p12", "RSA", "r");
    // Three refusals: an RSA key, a wrong password and a file that does not exist.
    String[][] imports = { { "rsa.p12", "pw1234" }, { "rsa.p12", "wrong" }, { "none.p12", "pw1234" } };
    for (String[] i : imports)
      PKCS12Tool.main(new String[] { "-importkeystore", path(i[0]), "-storepass", i[1],
          "-keystore", path("out.p12") });
    String e = err.toString();
    assertTrue(e.contains("This tool can only support keystores with DSA keys."));
    assertTrue(e.contains("Could not import PKCS12 keystore: " + path("rsa.p12")));
    assertTrue(e.contains("Could not import PKCS12 keystore: " + path("none.p12")));
    // None of the refused imports may leave an output keystore behind.
    assertFalse(new File(path("out.p12")).exists());
  }

  @Test public void fipsModeRefusesLegacyKeystoreUnlessDisabled() throws Exception {
    // The JDK's keystore.pkcs12.legacy property makes keytool write the keystore with its older
    // algorithms.
    keypair("legacy.p12", "DSA", "l", "-J-Dkeystore.pkcs12.legacy");
    String[] args = { "-importkeystore", path("legacy.p12"), "-storepass", "pw1234",
        "-keystore", path("out.p12"), "-disablefips" };
    // Copying the first six arguments drops the final "-disablefips", so this run is expected to
    // refuse the import.
    PKCS12Tool.main(Arrays.copyOf(args, 6));
    assertTrue(err.toString().contains("Disabling FIPS mode might help."));
    assertFalse(new File(path("out.p12")).exists());
    PKCS12Tool.main(args);
    assertTrue(load("out.p12", "pw1234").isKeyEntry("l"));
  }
}
