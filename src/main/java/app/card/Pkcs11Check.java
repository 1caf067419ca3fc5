/*
 * A PrivilegedAction whose kind picks the result. Kind 0 reports whether a PKCS#11 library file
 * exists and the matching system property is not "false". Any other kind returns a new
 * ActivityHolder.
 */
package app.card;

import java.io.File;
import java.security.PrivilegedAction;

public final class Pkcs11Check implements PrivilegedAction {

  public final int kind;

  public Pkcs11Check(int kind) {
    this.kind = kind;
  }

  @Override
  public final Object run() {
    switch (kind) {
      case 0:
        // A missing property (null) fails equalsIgnoreCase, so it counts as enabled.
        return new File("/usr/lib/libpkcs11.so").exists()
          && !"false".equalsIgnoreCase(
          System.getProperty("sun.security.pkcs11.enable-solaris")) ? Boolean.TRUE : Boolean.FALSE;
      default:
        return new ActivityHolder();
    }
  }

}
