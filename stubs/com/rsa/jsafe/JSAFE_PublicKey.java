// Stand-in for Crypto-J's JSAFE_PublicKey, which no package registry serves: it holds a JCA key.
package com.rsa.jsafe;

import java.security.PublicKey;

public class JSAFE_PublicKey {
  private final PublicKey key;

  JSAFE_PublicKey(PublicKey key) {
    this.key = key;
  }

  /** The JCA key, for the other stand-in classes. */
  public PublicKey getKey() {
    return key;
  }
}
