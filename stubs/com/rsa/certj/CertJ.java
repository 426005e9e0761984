// Stand-in for Cert-J's CertJ, which no package registry serves: it records the FIPS-140 mode.
package com.rsa.certj;

public class CertJ {
  private final FIPS140Mode mode;

  public CertJ(FIPS140Mode mode) {
    this.mode = mode;
  }

  /** Whether FIPS-140 mode is on, for the other stand-in classes. */
  public boolean isFIPS140() {
    return mode == FIPS140Mode.FIPS140_MODE;
  }
}
