package passport;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.PublicKey;

import net.sf.scuba.tlv.TLVUtil;

import org.jmrtd.Util;

/** Byte and key helpers of chip and active authentication, handed on to JMRTD and scuba. */
public final class CryptoUtil {
    public static byte[] toUnsignedBytes(BigInteger value) {
        return Util.i2os(value);
    }

    /** Left-pads with zero bytes to length. */
    public static byte[] padTo(int length, byte[] bytes) {
        return Util.alignKeyDataToSize(bytes, length);
    }

    /** The value of the TLV object with this tag that the bytes hold. */
    public static byte[] unwrapTlv(byte tag, byte[] tlv) {
        return TLVUtil.unwrapDO(tag & 0xFF, tlv);
    }

    /** The TLV object with this tag and value. */
    public static byte[] tlvEncode(byte tag, byte[] value) {
        return TLVUtil.wrapDO(tag & 0xFF, value);
    }

    /** "DH" or "ECDH". */
    public static String getAgreementAlgorithm(PublicKey key) {
        return Util.inferKeyAgreementAlgorithm(key);
    }

    /** The ICAO key derivation: counter 1 gives the encryption key, 2 the MAC key. */
    public static Key deriveKey(byte[] secret, String cipherAlgorithm, int keyLength, int counter, byte keyReference) throws GeneralSecurityException {
        return Util.deriveKey(secret, cipherAlgorithm, keyLength, null, counter, keyReference);
    }
}
