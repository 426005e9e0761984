// Stand-in for Cert-J's Certificate, which no package registry serves.
package com.rsa.certj.cert;

import org.bouncycastle.cert.X509CertificateHolder;

public abstract class Certificate {
  protected X509CertificateHolder holder;

  /** The signed certificate, for the PKCS12 stand-in. */
  public X509CertificateHolder getHolder() {
    return holder;
  }
}
