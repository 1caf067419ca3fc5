/*
 * The provider list that ProviderHolder holds: Pkcs11Check(1) gives a new one, and defaultInstance
 * is the one held before that.
 */
package app.card;

public final class ActivityHolder {
    public static final ActivityHolder defaultInstance = new ActivityHolder();
}
