// Stand-in for Crypto-J's JSAFE_Exception, which no package registry serves.
package com.rsa.jsafe;

public class JSAFE_Exception extends Exception {
  public JSAFE_Exception(String message, Throwable cause) {
    super(message, cause);
  }
}
