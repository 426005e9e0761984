// Stand-in for Cert-J's X501Attributes, which no package registry serves: a PKCS#12 bag's
// attributes.
package com.rsa.certj.cert;

import java.util.ArrayList;
import java.util.List;
import org.bouncycastle.asn1.pkcs.Attribute;

public class X501Attributes {
  /** The attributes in the order added, for the PKCS12 stand-in. */
  public final List<Attribute> attributes = new ArrayList<>();

  public void addAttribute(Attribute attribute) {
    attributes.add(attribute);
  }
}
