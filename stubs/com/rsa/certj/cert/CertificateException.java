// Stand-in for Cert-J's CertificateException, which no package registry serves.
package com.rsa.certj.cert;

public class CertificateException extends Exception {
  public CertificateException(String message) {
    super(message);
  }
}
