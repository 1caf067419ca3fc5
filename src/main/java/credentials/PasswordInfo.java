package credentials;

/** The access control password: its type (a passport.PasswordType) and its value (a String). */
public final class PasswordInfo {
    public final Object type;
    public final Object value;

    public PasswordInfo(Object type, Object value) {
        this.type = type;
        this.value = value;
    }
}
