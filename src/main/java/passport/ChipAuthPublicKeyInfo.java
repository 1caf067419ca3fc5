/*
 * Holds one chip authentication public key and its key id, as SecurityInfo.of builds them from a
 * ChipAuthenticationPublicKeyInfo that JMRTD parsed.
 */
package passport;

import java.math.BigInteger;
import java.security.PublicKey;

/** The chip's static key agreement public key (ChipAuthenticationPublicKeyInfo). */
public final class ChipAuthPublicKeyInfo extends SecurityInfo {
    public final BigInteger keyId;
    public final PublicKey publicKey;

    public ChipAuthPublicKeyInfo(String oid, BigInteger keyId, PublicKey publicKey) {
        super(oid);
        this.keyId = keyId;
        this.publicKey = publicKey;
    }
}
