// Stand-in for Cert-J's NameException, which no package registry serves.
package com.rsa.certj.cert;

public class NameException extends Exception {
  public NameException(String message) {
    super(message);
  }
}
