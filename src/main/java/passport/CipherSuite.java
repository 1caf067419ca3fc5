package passport;

/** The secure messaging cipher: 1 = 3DES with the retail MAC, 0 = AES with CMAC. */
public final class CipherSuite {
    public final int type;

    public CipherSuite(int type) {
        this.type = type;
    }
}
