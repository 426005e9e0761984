// Stand-in for Cert-J's PKCS12, which no package registry serves: it reads and writes PKCS#12
// files with Bouncy Castle.
package com.rsa.certj.pkcs12;

import com.rsa.certj.CertJ;
import com.rsa.certj.cert.Certificate;
import com.rsa.certj.cert.X501Attributes;
import com.rsa.certj.cert.X509Certificate;
import com.rsa.jsafe.JSAFE_PrivateKey;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Provider;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.pkcs.ContentInfo;
import org.bouncycastle.asn1.pkcs.EncryptedData;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import org.bouncycastle.cert.X509CRLHolder;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.operator.InputDecryptorProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.OutputEncryptor;
import org.bouncycastle.operator.bc.BcDefaultDigestProvider;
import org.bouncycastle.pkcs.PKCS12PfxPdu;
import org.bouncycastle.pkcs.PKCS12PfxPduBuilder;
import org.bouncycastle.pkcs.PKCS12SafeBag;
import org.bouncycastle.pkcs.PKCS12SafeBagBuilder;
import org.bouncycastle.pkcs.PKCS12SafeBagFactory;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;
import org.bouncycastle.pkcs.PKCSException;
import org.bouncycastle.pkcs.bc.BcPKCS12MacCalculatorBuilder;
import org.bouncycastle.pkcs.bc.BcPKCS12MacCalculatorBuilderProvider;
import org.bouncycastle.pkcs.jcajce.JcePKCSPBEInputDecryptorProviderBuilder;
import org.bouncycastle.pkcs.jcajce.JcePKCSPBEOutputEncryptorBuilder;

public class PKCS12 {
  // The PBE schemes (RC2, RC4) that FIPS 140 does not approve: refused on import in FIPS-140 mode.
  private static final List<?> NON_FIPS_PBE = Arrays.asList(
      PKCSObjectIdentifiers.pbeWithSHAAnd128BitRC4, PKCSObjectIdentifiers.pbeWithSHAAnd40BitRC4,
      PKCSObjectIdentifiers.pbeWithSHAAnd128BitRC2_CBC, PKCSObjectIdentifiers.pbeWithSHAAnd40BitRC2_CBC);

  private static final Provider BC = new BouncyCastleProvider();

  private final List<Certificate> certs = new ArrayList<>();
  private final List<X509CRLHolder> crls = new ArrayList<>();
  private final List<JSAFE_PrivateKey> keys = new ArrayList<>();
  private final List<X501Attributes> certAttributes = new ArrayList<>();
  private final List<X501Attributes> crlAttributes = new ArrayList<>();
  private final List<X501Attributes> keyAttributes = new ArrayList<>();
  private String[] keyFormats;

  /** A keystore to export; a null array stands for none. */
  public PKCS12(CertJ certj, Certificate[] certs, X509CRLHolder[] crls, JSAFE_PrivateKey[] keys,
      X501Attributes[] certAttributes, X501Attributes[] crlAttributes,
      X501Attributes[] keyAttributes, String[] keyFormats) {
    add(this.certs, certs);
    add(this.crls, crls);
    add(this.keys, keys);
    add(this.certAttributes, certAttributes);
    add(this.crlAttributes, crlAttributes);
    add(this.keyAttributes, keyAttributes);
    this.keyFormats = keyFormats;
  }

  private static <T> void add(List<T> list, T[] items) {
    if (items != null)
      list.addAll(Arrays.asList(items));
  }

  /** Reads the keystore in fileName; the second argument is not used by the stand-in. */
  public PKCS12(CertJ certj, Object unused, char[] password, String fileName)
      throws IOException, PKCSException {
    PKCS12PfxPdu pfx = new PKCS12PfxPdu(Files.readAllBytes(Paths.get(fileName)));
    if (pfx.hasMac() && !pfx.isMacValid(
        new BcPKCS12MacCalculatorBuilderProvider(BcDefaultDigestProvider.INSTANCE), password))
      throw new PKCSException("Wrong password, or the keystore is damaged: " + fileName);
    InputDecryptorProvider decryptor = new JcePKCSPBEInputDecryptorProviderBuilder()
        .setProvider(BC).build(password);
    for (ContentInfo info : pfx.getContentInfos()) {
      boolean encrypted = info.getContentType().equals(PKCSObjectIdentifiers.encryptedData);
      if (encrypted)
        checkFIPS140(certj, EncryptedData.getInstance(info.getContent()).getEncryptionAlgorithm());
      PKCS12SafeBagFactory factory =
          encrypted ? new PKCS12SafeBagFactory(info, decryptor) : new PKCS12SafeBagFactory(info);
      for (PKCS12SafeBag bag : factory.getSafeBags()) {
        X501Attributes attributes = new X501Attributes();
        add(attributes.attributes, bag.getAttributes());
        Object value = bag.getBagValue();
        if (value instanceof PKCS8EncryptedPrivateKeyInfo) {
          PKCS8EncryptedPrivateKeyInfo shrouded = (PKCS8EncryptedPrivateKeyInfo) value;
          checkFIPS140(certj, shrouded.getEncryptionAlgorithm());
          value = shrouded.decryptPrivateKeyInfo(decryptor);
        }
        if (value instanceof PrivateKeyInfo) {
          keys.add(new JSAFE_PrivateKey(new JcaPEMKeyConverter().getPrivateKey((PrivateKeyInfo) value)));
          keyAttributes.add(attributes);
        } else if (value instanceof X509CertificateHolder) {
          certs.add(new X509Certificate((X509CertificateHolder) value));
          certAttributes.add(attributes);
        } else if (value instanceof X509CRLHolder) {
          crls.add((X509CRLHolder) value);
          crlAttributes.add(attributes);
        }
      }
    }
  }

  private static void checkFIPS140(CertJ certj, AlgorithmIdentifier pbe) {
    if (certj.isFIPS140() && NON_FIPS_PBE.contains(pbe.getAlgorithm()))
      throw new SecurityException("Not allowed in FIPS-140 mode: " + pbe.getAlgorithm());
  }

  public Certificate[] getCertificates() {
    return certs.toArray(new Certificate[0]);
  }

  public X509CRLHolder[] getCrls() {
    return crls.toArray(new X509CRLHolder[0]);
  }

  public JSAFE_PrivateKey[] getKeys() {
    return keys.toArray(new JSAFE_PrivateKey[0]);
  }

  public X501Attributes[] getCertsAttributes() {
    return certAttributes.toArray(new X501Attributes[0]);
  }

  public X501Attributes[] getCRLsAttributes() {
    return crlAttributes.toArray(new X501Attributes[0]);
  }

  public X501Attributes[] getKeysAttributes() {
    return keyAttributes.toArray(new X501Attributes[0]);
  }

  /**
   * Writes the keystore: certificates and CRLs encrypted, keys shrouded, all with the pbe scheme,
   * under a mac over the whole. The last argument is not used by the stand-in.
   */
  public void export(String fileName, char[] password, String pbe, String mac, int iterations,
      int unused) throws IOException, PKCSException, OperatorCreationException {
    if (!"PBE/SHA1/3DES_EDE/CBC/PKCS12V1PBE-1-3".equals(pbe) || !"SHA1".equals(mac))
      throw new PKCSException("Unknown PBE or MAC algorithm: " + pbe + ", " + mac);
    OutputEncryptor encryptor = new JcePKCSPBEOutputEncryptorBuilder(
        PKCSObjectIdentifiers.pbeWithSHAAnd3_KeyTripleDES_CBC).setProvider(BC)
        .setIterationCount(iterations).build(password);
    // Keys come first: the JDK pairs a lone key with the first certificate after it when neither
    // has a localKeyId.
    PKCS12PfxPduBuilder pfx = new PKCS12PfxPduBuilder();
    for (int i = 0; i < keys.size(); i++) {
      JSAFE_PrivateKey key = keys.get(i);
      if (!"DSAPrivateKeyX957BER".equals(keyFormats[i]) || !"DSA".equals(key.getAlgorithm()))
        throw new PKCSException("Cannot write a " + key.getAlgorithm() + " key as " + keyFormats[i]);
      // X9.57 format: PKCS#8 under the X9.57 DSA algorithm id.
      PrivateKeyInfo info = PrivateKeyInfo.getInstance(key.getKey().getEncoded());
      info = new PrivateKeyInfo(new AlgorithmIdentifier(X9ObjectIdentifiers.id_dsa,
          info.getPrivateKeyAlgorithm().getParameters()), info.parsePrivateKey());
      pfx.addData(bag(new PKCS12SafeBagBuilder(info, encryptor), keyAttributes, i));
    }
    List<PKCS12SafeBag> bags = new ArrayList<>();
    for (int i = 0; i < certs.size(); i++)
      bags.add(bag(new PKCS12SafeBagBuilder(certs.get(i).getHolder()), certAttributes, i));
    for (int i = 0; i < crls.size(); i++)
      bags.add(bag(new PKCS12SafeBagBuilder(crls.get(i)), crlAttributes, i));
    pfx.addEncryptedData(encryptor, bags.toArray(new PKCS12SafeBag[0]));
    // Bouncy Castle's MAC defaults to HMAC with SHA-1.
    Files.write(Paths.get(fileName), pfx.build(
        new BcPKCS12MacCalculatorBuilder().setIterationCount(iterations), password)
        .getEncoded(ASN1Encoding.DER));
  }

  private static PKCS12SafeBag bag(PKCS12SafeBagBuilder builder, List<X501Attributes> attributes, int i) {
    if (i < attributes.size() && attributes.get(i) != null)
      for (Attribute attribute : attributes.get(i).attributes)
        for (ASN1Encodable value : attribute.getAttributeValues())
          builder.addBagAttribute(attribute.getAttrType(), value);
    return builder.build();
  }
}
