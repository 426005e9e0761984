// Stand-in for Cert-J's PKCS10CertRequest, which no package registry serves: it holds the subject
// that X509Certificate.setUnsignedCertFromPKCS10Request takes.
package com.rsa.certj.cert;

import com.rsa.certj.CertJ;
import com.rsa.jsafe.JSAFE_PublicKey;

public class PKCS10CertRequest {
  JSAFE_PublicKey publicKey;
  X500Name subject;

  public PKCS10CertRequest(CertJ certj) {
  }

  // The signature standard is not used by the stand-in.
  public void setSignatureStandard(int standard) {
  }

  public void setSubjectPublicKey(JSAFE_PublicKey key) throws CertificateException {
    publicKey = key;
  }

  public void setSubjectName(X500Name name) {
    subject = name;
  }
}
