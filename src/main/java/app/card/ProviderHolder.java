/*
 * Holds one shared ActivityHolder. It starts as the default instance and is replaced when the
 * class loads by the object that Pkcs11Check(1) returns inside AccessController.doPrivileged.
 */
package app.card;

import java.security.AccessController;
import java.security.PrivilegedAction;

/* Holds the ActivityHolder created through a privileged Pkcs11Check. */
public abstract class ProviderHolder {
  public static volatile ActivityHolder provider =
      ActivityHolder.defaultInstance;
  static {
    new InheritableThreadLocal<>();
    // Pkcs11Check with kind 1 takes its default branch, which returns a new ActivityHolder.
    provider = AccessController.doPrivileged((PrivilegedAction<ActivityHolder>) new Pkcs11Check(1));
  }
}
