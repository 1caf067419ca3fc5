package passport;

import java.math.BigInteger;

import org.jmrtd.lds.ChipAuthenticationInfo;

/** Chip authentication info (ChipAuthenticationInfo): the protocol and the key id. */
public final class ChipAuthInfo extends SecurityInfo {
    public final BigInteger keyId;

    public ChipAuthInfo(String oid, BigInteger keyId) {
        super(oid);
        this.keyId = keyId;
    }

    /** "DESede" or "AES" for the chip authentication protocol. */
    public static String toCipherAlgorithm(String oid) {
        return ChipAuthenticationInfo.toCipherAlgorithm(oid);
    }

    public static int toKeyLength(String oid) {
        return ChipAuthenticationInfo.toKeyLength(oid);
    }
}
