package com.sap;

import com.rsa.certj.CertJ;
import com.rsa.certj.FIPS140Mode;
import com.rsa.certj.cert.Certificate;
import com.rsa.certj.cert.CertificateException;
import com.rsa.certj.cert.NameException;
import com.rsa.certj.cert.PKCS10CertRequest;
import com.rsa.certj.cert.X500Name;
import com.rsa.certj.cert.X501Attributes;
import com.rsa.certj.cert.X509Certificate;
import com.rsa.certj.cert.attributes.FriendlyName;
import com.rsa.certj.pkcs12.PKCS12;
import com.rsa.jsafe.JSAFE_Exception;
import com.rsa.jsafe.JSAFE_KeyPair;
import com.rsa.jsafe.JSAFE_Parameters;
import com.rsa.jsafe.JSAFE_PrivateKey;
import com.rsa.jsafe.JSAFE_PublicKey;
import com.rsa.jsafe.crypto.CryptoJ;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.security.SecureRandom;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 *  This is example code demonstrating how to programmatically generate a PKCS12
 *  keystore from different sources (i.e. a keystore, a certificate and key/keypair).
 *  The example code is interoperable with different PKCS12 installations.
 */

public class PKCS12Tool {
  // key-format used for all DSA private keys written to the keystore
  private static final String X957DSAKeyFormat = "DSAPrivateKeyX957BER";

  public static void main(String[] args) {
    PKCS12Tool p12t = new PKCS12Tool();

    if (!p12t.processArgs(args))
      return;

    if (!p12t.initCryptoLib())
      return;

    p12t.genKeystore();
    // to verify certificate run the following from the root of the demo directory:
    // openssl x509 -text -inform der -in cert.der
  }

  boolean processArgs(String[] args) {
    // usageError picks the stream for the usage text: stderr for an error and stdout for -?.
    boolean usageError = true; // default to printing usage as a result of an error
    boolean outputUsage = false;
    boolean expectingValue = false;
    String lastParam = "";

    for (int i=0; i<args.length; i++) {
      if (args[i].startsWith("-")) {
        if (expectingValue) {
          System.err.println("Expected value for parameter: " + lastParam);
          outputUsage = true;
          break;
        }

        lastParam = args[i];

        // The option is lowercased with Locale.ENGLISH, so option names match without regard to
        // case and do not depend on the default locale.
        String option = lastParam.substring(1).toLowerCase(Locale.ENGLISH);
        if (option.equals("alias"))
          expectingValue = true;
        else if (option.equals("storepass"))
          expectingValue = true;
        else if (option.equals("keystore"))
          expectingValue = true;
        else if (option.equals("dname"))
          expectingValue = true;
        else if (option.equals("validity"))
          expectingValue = true;
        else if (option.equals("cert"))
          expectingValue = true;
        else if (option.equals("disablefips")) {
          fipsMode_ = false;
          expectingValue = false;
        } else if (option.equals("importkeystore"))
          expectingValue = true;
        else if (option.equals("?")) {
          // -? prints the usage to stdout and still returns false, so main exits without
          // generating anything.
          outputUsage = true;
          usageError = false;
          break;
        } else {
          System.err.println("Unknown option: " + args[i]);
          outputUsage = true;
          break;
        }
      } else {
        if (!expectingValue) {
          System.err.println("Unknown parameter: " + args[i]);
          outputUsage = true;
          break;
        }
        expectingValue = false;
        // A value always belongs to the option just before it. -disablefips never takes a value,
        // so it never reaches this point.
        String option = lastParam.substring(1).toLowerCase(Locale.ENGLISH);
        if (option.equals("alias"))
          entryAlias_ = args[i];
        else if (option.equals("storepass"))
          storepass_ = args[i];
        else if (option.equals("keystore"))
          outName_ = args[i];
        else if (option.equals("dname"))
          dname_ = args[i];
        else if (option.equals("validity"))
          validity_ = args[i];
        else if (option.equals("cert"))
          certName_ = args[i];
        else if (option.equals("importkeystore"))
          importKeystore_ = args[i];
      }
    }

    if (expectingValue && !outputUsage) {
      System.err.println("Expected value for parameter: " + lastParam);
      outputUsage = true;
    }

    if (outputUsage) {
      PrintStream out = null;
      if (usageError)
        out = System.err;
      else
    	out = System.out;

      out.println("Usage: PKCS12Tool <options>");
      // The usage lines show the current field values, so values already parsed before the error
      // appear in place of the defaults.
      out.println("       -keystore <filename (" + outName_ + ")>");
      out.println("       -alias <key entry alias (" + entryAlias_ + ")>");
      out.println("       -storepass <keystore password (" + storepass_ + ")>");
      out.println("       -dname <certificate subject DN (" + dname_ + ")>");
      out.println("       -validity <number of days (" + validity_ + ")>");
      out.println("       -cert <filename (" + certName_ + ")>");
      out.println("        (No certificate is generated when importing a keystore)");
      out.println("       -disablefips");
      out.println("       -importkeystore <filename>");
      out.println("       -?");
      return false;
    }

    // The validity and the DN are parsed even when they are the defaults. true is returned only if
    // both parse.
    try {
      validDays_ = Integer.parseInt(validity_);
    } catch (NumberFormatException x) {
      System.err.println("Validity time is invalid: " + validity_);
      return false;
    }

    try {
      x500dname_ = new X500Name(dname_);
      return true;
    } catch (NameException x) {
      System.err.println("Invalid DN: " + dname_);
      x.printStackTrace();
      return false;
    }
  }

  boolean initCryptoLib() {
    if (fipsMode_) {
      try {
        certj_ = new CertJ(FIPS140Mode.FIPS140_MODE);
      } catch (Exception e) {
        System.err.println("Could not initialize RSA Cert-J library in FIPS-140 mode.");
        e.printStackTrace();
        return false;
      }
    } else {
      try {
        certj_ = new CertJ(FIPS140Mode.NON_FIPS140_MODE);
      } catch (Exception e) {
        System.err.println("Could not initialize RSA Cert-J library.");
        e.printStackTrace();
        return false;
      }
    }
    // The random source is fetched only after CertJ initialises. genKeystore needs both certj_ and
    // rand_, so main must call initCryptoLib first.
    rand_ = CryptoJ.getDefaultRandom();
    return true;
  }

  void genKeystore() {
    PKCS12 pk = null;

    // When a keystore is imported, no key pair or certificate is generated and no certificate file
    // is written.
    if (!"".equals(importKeystore_)) {
      // import PKCS12 key-store
      try {
    	PKCS12 importPk = new PKCS12(certj_, null, storepass_.toCharArray(), importKeystore_);
        // for compatibility with non-crypto-j installations force DSA keys
        // to be X9.57 format
    	JSAFE_PrivateKey[] importedKeys = importPk.getKeys();
    	// One format string per key, at the same index as the key in importedKeys.
    	String[] keyFormatArray = new String[importedKeys.length];
      	for (int i = 0; i < importedKeys.length; i++) {
    	  // The whole import stops at the first non-DSA key, before anything is written, because
    	  // every key is rewritten in the single DSA X9.57 format.
    	  if (!"DSA".equals(importedKeys[i].getAlgorithm())) {
    	    System.err.println("This tool can only support keystores with DSA keys.");
    	    return;
    	  }
    	  else {
    	    keyFormatArray[i] = X957DSAKeyFormat;
    	  }
    	}
    	pk = new PKCS12(certj_, importPk.getCertificates(), importPk.getCrls(),
            importedKeys, importPk.getCertsAttributes(),
            importPk.getCRLsAttributes(), importPk.getKeysAttributes(),
            keyFormatArray);
      } catch (SecurityException x) {
    	if (fipsMode_) {
          System.err.println("Security exception encountered while in FIPS-140 mode. " +
                             "Disabling FIPS mode might help.");
    	} else {
          System.err.println("Security exception encountered while importing PKCS12 keystore: " +
                             importKeystore_);
    	}
        x.printStackTrace();
        return;
      } catch (Exception e) {
        System.err.println("Could not import PKCS12 keystore: " + importKeystore_);
        e.printStackTrace();
        return;
      }
    } else {
      // generate new DSA keypair
      JSAFE_PublicKey dsaPublicKey = null;
      JSAFE_PrivateKey dsaPrivateKey = null;
      try {
        JSAFE_KeyPair dsaKeyPair = JSAFE_KeyPair.getInstance("DSA", "Java");
        JSAFE_Parameters params = JSAFE_Parameters.getInstance("DSA", "Java");
        // The DSA domain parameters are generated for a 2048-bit size first, because the key pair
        // is generated from them.
        params.generateInit(new int[] { 2048 }, rand_);
        params.generate();
        dsaKeyPair.generateInit(params, null, rand_);
        dsaKeyPair.generate();
        dsaPublicKey = dsaKeyPair.getPublicKey();
        dsaPrivateKey = dsaKeyPair.getPrivateKey();
      } catch (JSAFE_Exception e) {
        System.err.println("Could not generate DSA key-pair.");
        e.printStackTrace();
        return;
      }

      // generate self-signed certificate (when creating PKCS10 cert-request the
      // information will be picked up by the CA when signing the cert-request
      // so make sure the information is accurate!)
      PKCS10CertRequest certreq = new PKCS10CertRequest(certj_);
      try {
        certreq.setSignatureStandard(3);
        // at this point we could also add meta-data like key-usage,
        // extended-key-usage, etc... and have CA honor it when signing the
        // certificate
        certreq.setSubjectPublicKey(dsaPublicKey);
        // add meta-data like email address, organizational unit, etc. here, as needed
        certreq.setSubjectName(x500dname_);
      } catch (CertificateException e) {
        System.err.println("Could not generate certificate request.");
        e.printStackTrace();
        return;
      }

      X509Certificate cert = new X509Certificate(certj_);
      try {
        cert.setSignatureStandard(3);
        // Since we are creating the certificate and not the CA we could have
        // added meta-data like extended-key-usage, non-critical-extensions (if
        // curious see: NonCriticalExtension class), etc. If you wish to add
        // such information you should do it before signing the certificate
        // (i.e. at this point).
        cert.setUnsignedCertFromPKCS10Request(certreq);
        // A 16-byte (128-bit) random serial, drawn from the same random source as the keys.
        byte[] serialnum = new byte[16];
        rand_.nextBytes(serialnum);
        cert.setSerialNumber(serialnum, 0, serialnum.length);
        // This assumes the system clock is correct!
        GregorianCalendar cal = new GregorianCalendar();
        Date notBefore = cal.getTime();
        // notAfter is validDays_ calendar days after notBefore. The default of 3650 gives about
        // ten years from now.
        cal.add(Calendar.DAY_OF_YEAR, validDays_);
        Date notAfter = cal.getTime();
        cert.setValidity(notBefore, notAfter);
        // Issuer and subject are the same name, and the certificate is signed with its own private
        // key, which makes it self-signed.
        cert.setIssuerName(x500dname_);
        cert.setSubjectName(x500dname_);
        cert.setVersion(2);
        cert.signCertificate("SHA256/DSA", "Java", dsaPrivateKey, rand_);
        // the more times we re-sign the certificate the longer it will take to
        // verify the certificate (so don't get carried away!)

        try {
          // write certificate out to file
          FileOutputStream outputStream = new FileOutputStream(certName_);
          // The buffer is sized from getDERLen so that it holds exactly one DER encoding.
          byte[] certData = new byte[cert.getDERLen(0)];
          cert.getDEREncoding(certData, 0, 0);
          outputStream.write(certData, 0, certData.length);
          outputStream.close();
        } catch (IOException x) {
          // A failure to write the certificate file does not stop the keystore from being written.
          System.out.println("Could not create certificate file: " + certName_);
          System.out.println("We will continue trying to create the keystore.");
        }
      } catch (CertificateException e) {
        System.err.println("Could not generate certificate.");
        e.printStackTrace();
        return;
      }

      // generate new keystore
      try {
        X501Attributes keyAttribs = new X501Attributes();
        // set the alias (a descriptive name for the key, does not have to be
        // unique) which is used when loading a keystore (MS style keystore load
        // looks for FriendlyName in private key attributes, other JSSE
        // implementations load by alias which is, under MS, search for name
        // in cert-attributes (not key attributes as PKCS12 standard dictates))
        keyAttribs.addAttribute(new FriendlyName(entryAlias_));
        // The key attributes array and the format array line up with the single private key at
        // index 0. No CRLs are stored and no certificate attributes are set.
        pk = new PKCS12(certj_, new Certificate[] { cert }, null,
            new JSAFE_PrivateKey[] { dsaPrivateKey }, null, null,
            new X501Attributes[] { keyAttribs }, new String[] { X957DSAKeyFormat });
      } catch (Exception e) {
        System.err.println("Could not generate PKCS12 keystore.");
        e.printStackTrace();
        return;
      }
    }

    // Each failure path above returns, so pk is non-null here, whether it was imported or
    // generated.
    try {
      // The output is protected with the same storepass_ that was used to read an imported
      // keystore.
      pk.export(outName_, storepass_.toCharArray(), "PBE/SHA1/3DES_EDE/CBC/PKCS12V1PBE-1-3", "SHA1", 1024, 2);
    } catch (Exception e) {
      System.err.println("Could not generate PKCS12 keystore: " + outName_);
      e.printStackTrace();
    }
  }

  private boolean fipsMode_ = true; // default to FIPS
  /**
   * An empty string selects generation of a new key pair and certificate. Any other value names
   * the PKCS12 file to import.
   */
  private String importKeystore_ = ""; // empty to denote generating a new keystore
  private String entryAlias_ = "default";
  private String storepass_ = "default";
  private String outName_ = "keystore.p12";
  private String certName_ = "cert.der";
  private String validity_ = "3650"; // default to 10 years (~ 3650 days)
  private String dname_ = "CN=COM";
  private int validDays_ = 0;
  private X500Name x500dname_ = null;
  private CertJ certj_ = null;
  private SecureRandom rand_ = null;
}
