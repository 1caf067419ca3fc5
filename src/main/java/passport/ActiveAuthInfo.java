package passport;

/** Active authentication info (ActiveAuthenticationInfo): the signature algorithm of the chip. */
public final class ActiveAuthInfo extends SecurityInfo {
    public final String signatureAlgorithmOid;

    public ActiveAuthInfo(String oid, String signatureAlgorithmOid) {
        super(oid);
        this.signatureAlgorithmOid = signatureAlgorithmOid;
    }
}
