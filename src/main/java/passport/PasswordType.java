package passport;

/** What the access control password is: the MRZ key, the CAN, the PIN or the PUK. */
public enum PasswordType {
    MRZ_INFO, CAN, PIN, PUK
}
