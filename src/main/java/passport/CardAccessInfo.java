package passport;

/** PACE domain parameters (PACEDomainParameterInfo). */
public final class CardAccessInfo extends SecurityInfo {
    public CardAccessInfo(String oid) {
        super(oid);
    }
}
