// Stand-in for Cert-J's FriendlyName, which no package registry serves: the PKCS#9 friendlyName
// attribute.
package com.rsa.certj.cert.attributes;

import org.bouncycastle.asn1.DERBMPString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

public class FriendlyName extends Attribute {
  public FriendlyName(String name) {
    super(PKCSObjectIdentifiers.pkcs_9_at_friendlyName, new DERSet(new DERBMPString(name)));
  }
}
