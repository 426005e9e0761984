// Stand-in for Cert-J's FIPS140Mode, which no package registry serves.
package com.rsa.certj;

public enum FIPS140Mode {
  FIPS140_MODE, NON_FIPS140_MODE
}
