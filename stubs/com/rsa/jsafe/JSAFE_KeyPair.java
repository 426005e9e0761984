// Stand-in for Crypto-J's JSAFE_KeyPair, which no package registry serves: a DSA key pair from
// the JDK's provider.
package com.rsa.jsafe;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.spec.DSAParameterSpec;

public class JSAFE_KeyPair {
  private DSAParameterSpec spec;
  private SecureRandom random;
  private KeyPair pair;

  // The stand-in knows the DSA algorithm on the "Java" device only.
  static void checkNames(String algorithm, String device) throws JSAFE_Exception {
    if (!"DSA".equals(algorithm) || !"Java".equals(device))
      throw new JSAFE_Exception("Unknown algorithm or device: " + algorithm + "/" + device, null);
  }

  public static JSAFE_KeyPair getInstance(String algorithm, String device) throws JSAFE_Exception {
    checkNames(algorithm, device);
    return new JSAFE_KeyPair();
  }

  // The int[] argument is not used by the stand-in: the parameters alone size the key.
  public void generateInit(JSAFE_Parameters params, int[] unused, SecureRandom random) {
    spec = params.spec;
    this.random = random;
  }

  public void generate() throws JSAFE_Exception {
    try {
      KeyPairGenerator generator = KeyPairGenerator.getInstance("DSA");
      generator.initialize(spec, random);
      pair = generator.generateKeyPair();
    } catch (GeneralSecurityException e) {
      throw new JSAFE_Exception("Could not generate a DSA key pair", e);
    }
  }

  public JSAFE_PublicKey getPublicKey() {
    return new JSAFE_PublicKey(pair.getPublic());
  }

  public JSAFE_PrivateKey getPrivateKey() {
    return new JSAFE_PrivateKey(pair.getPrivate());
  }
}
