// Stand-in for Cert-J's X500Name, which no package registry serves: a DN in the string form of
// RFC 2253, as the JDK parses it.
package com.rsa.certj.cert;

import javax.security.auth.x500.X500Principal;

public class X500Name {
  final org.bouncycastle.asn1.x500.X500Name name;

  public X500Name(String dn) throws NameException {
    try {
      name = org.bouncycastle.asn1.x500.X500Name.getInstance(new X500Principal(dn).getEncoded());
    } catch (IllegalArgumentException e) {
      throw new NameException(e.getMessage());
    }
  }
}
