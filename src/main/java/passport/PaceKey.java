package passport;

import org.jmrtd.PACEKeySpec;

/** The PACE password with its key reference: 1 MRZ (the SHA-1 key seed), 2 CAN, 3 PIN, 4 PUK. */
public final class PaceKey extends PACEKeySpec {
    public PaceKey(byte keyReference, byte[] keySeed) {
        super(keySeed, keyReference);
    }

    public PaceKey(String password, byte keyReference) {
        super(password, keyReference);
    }
}
