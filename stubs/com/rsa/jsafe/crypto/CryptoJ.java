// Stand-in for Crypto-J's CryptoJ, which no package registry serves.
package com.rsa.jsafe.crypto;

import java.security.SecureRandom;

public class CryptoJ {
  public static SecureRandom getDefaultRandom() {
    return new SecureRandom();
  }
}
