// Stand-in for Crypto-J's JSAFE_PrivateKey, which no package registry serves: it holds a JCA key.
package com.rsa.jsafe;

import java.security.PrivateKey;

public class JSAFE_PrivateKey {
  private final PrivateKey key;

  public JSAFE_PrivateKey(PrivateKey key) {
    this.key = key;
  }

  /** The JCA key, for the other stand-in classes. */
  public PrivateKey getKey() {
    return key;
  }

  /** "DSA", "RSA", ... */
  public String getAlgorithm() {
    return key.getAlgorithm();
  }
}
