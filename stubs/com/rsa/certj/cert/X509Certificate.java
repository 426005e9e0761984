// Stand-in for Cert-J's X509Certificate, which no package registry serves: an X.509 v3
// certificate built and signed with Bouncy Castle.
package com.rsa.certj.cert;

import com.rsa.certj.CertJ;
import com.rsa.jsafe.JSAFE_PrivateKey;
import com.rsa.jsafe.JSAFE_PublicKey;
import java.io.IOException;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Date;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public class X509Certificate extends Certificate {
  private JSAFE_PublicKey publicKey;
  private BigInteger serialNumber;
  private Date notBefore;
  private Date notAfter;
  private X500Name issuer;
  private X500Name subject;
  private byte[] der;

  public X509Certificate(CertJ certj) {
  }

  /** A certificate read by the PKCS12 stand-in. */
  public X509Certificate(X509CertificateHolder holder) {
    this.holder = holder;
  }

  // The signature standard is not used by the stand-in.
  public void setSignatureStandard(int standard) {
  }

  public void setUnsignedCertFromPKCS10Request(PKCS10CertRequest request) {
    publicKey = request.publicKey;
    subject = request.subject;
  }

  public void setSerialNumber(byte[] bytes, int offset, int length) {
    serialNumber = new BigInteger(1, Arrays.copyOfRange(bytes, offset, offset + length));
  }

  public void setValidity(Date notBefore, Date notAfter) {
    this.notBefore = notBefore;
    this.notAfter = notAfter;
  }

  public void setIssuerName(X500Name name) {
    issuer = name;
  }

  public void setSubjectName(X500Name name) {
    subject = name;
  }

  // Version 2 stands for X.509 v3, the only version the stand-in builds.
  public void setVersion(int version) throws CertificateException {
    if (version != 2)
      throw new CertificateException("Unsupported certificate version: " + version);
  }

  /** Signs with an algorithm such as "SHA1/DSA" (SHA-1 digest, DSA signature). */
  public void signCertificate(String algorithm, String device, JSAFE_PrivateKey key,
      SecureRandom random) throws CertificateException {
    if (!"Java".equals(device))
      throw new CertificateException("Unknown device: " + device);
    try {
      holder = new X509v3CertificateBuilder(issuer.name, serialNumber, notBefore, notAfter,
          subject.name, SubjectPublicKeyInfo.getInstance(publicKey.getKey().getEncoded()))
          .build(new JcaContentSignerBuilder(algorithm.replace("/", "with"))
              .setSecureRandom(random).build(key.getKey()));
      der = holder.getEncoded();
    } catch (OperatorCreationException | IllegalArgumentException | IOException e) {
      throw new CertificateException("Could not sign with " + algorithm + ": " + e.getMessage());
    }
  }

  // The int arguments of getDERLen and the last one of getDEREncoding are not used by the stand-in.
  public int getDERLen(int unused) {
    return der.length;
  }

  public void getDEREncoding(byte[] buffer, int offset, int unused) {
    System.arraycopy(der, 0, buffer, offset, der.length);
  }
}
