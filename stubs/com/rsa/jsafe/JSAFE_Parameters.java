// Stand-in for Crypto-J's JSAFE_Parameters, which no package registry serves: DSA domain
// parameters from the JDK's provider.
package com.rsa.jsafe;

import java.security.AlgorithmParameterGenerator;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.spec.DSAParameterSpec;

public class JSAFE_Parameters {
  private int size;
  private SecureRandom random;
  DSAParameterSpec spec;

  public static JSAFE_Parameters getInstance(String algorithm, String device) throws JSAFE_Exception {
    JSAFE_KeyPair.checkNames(algorithm, device);
    return new JSAFE_Parameters();
  }

  public void generateInit(int[] sizes, SecureRandom random) {
    size = sizes[0];
    this.random = random;
  }

  public void generate() throws JSAFE_Exception {
    try {
      AlgorithmParameterGenerator generator = AlgorithmParameterGenerator.getInstance("DSA");
      generator.init(size, random);
      spec = generator.generateParameters().getParameterSpec(DSAParameterSpec.class);
    } catch (GeneralSecurityException e) {
      throw new JSAFE_Exception("Could not generate DSA parameters", e);
    }
  }
}
