/*
 * ICAO secure messaging with session keys and a send sequence counter: 3DES with the retail MAC
 * (cipher suite 1, 8-byte counter) or AES with CMAC (cipher suite 0, 16-byte counter), done by
 * JMRTD's wrappers.
 */
package messaging;

import java.math.BigInteger;

import javax.crypto.spec.SecretKeySpec;

import org.jmrtd.protocol.AESSecureMessagingWrapper;
import org.jmrtd.protocol.DESedeSecureMessagingWrapper;
import org.jmrtd.protocol.SecureMessagingWrapper;

import passport.CipherSuite;

public final class SecureMessaging {
    public final SecureMessagingWrapper wrapper;

    public SecureMessaging(CipherSuite suite, byte[] kEnc, byte[] kMac, byte[] ssc) {
        long counter = new BigInteger(1, ssc).longValue();
        try {
            wrapper = suite.type == 1
                    ? new DESedeSecureMessagingWrapper(new SecretKeySpec(kEnc, "DESede"), new SecretKeySpec(kMac, "DESede"), 256, true, counter)
                    : new AESSecureMessagingWrapper(new SecretKeySpec(kEnc, "AES"), new SecretKeySpec(kMac, "AES"), 256, true, counter);
        } catch (java.security.GeneralSecurityException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
