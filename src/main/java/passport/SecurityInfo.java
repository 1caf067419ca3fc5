/*
 * A SecurityInfo of EF.CardAccess, EF.CardSecurity or DG14, parsed by JMRTD: PACE (PaceInfo), PACE
 * domain parameters (CardAccessInfo), chip authentication (ChipAuthInfo) with its public key
 * (ChipAuthPublicKeyInfo), and active authentication (ActiveAuthInfo).
 */
package passport;

import org.bouncycastle.asn1.ASN1Primitive;
import org.jmrtd.lds.ActiveAuthenticationInfo;
import org.jmrtd.lds.ChipAuthenticationInfo;
import org.jmrtd.lds.ChipAuthenticationPublicKeyInfo;
import org.jmrtd.lds.PACEDomainParameterInfo;
import org.jmrtd.lds.PACEInfo;

public abstract class SecurityInfo {
    /** The protocol object identifier. */
    public final String oid;

    protected SecurityInfo(String oid) {
        this.oid = oid;
    }

    public String getProtocol() {
        return oid;
    }

    /** The SecurityInfo in this ASN.1 object, or null when its kind is not supported. */
    public static SecurityInfo getInstance(ASN1Primitive object) {
        try {
            return of(org.jmrtd.lds.SecurityInfo.getInstance(object));
        } catch (RuntimeException e) {
            return null;
        }
    }

    static SecurityInfo of(org.jmrtd.lds.SecurityInfo info) {
        if (info instanceof PACEInfo) {
            return new PaceInfo(info.getObjectIdentifier(), ((PACEInfo) info).getParameterId().intValue());
        }
        if (info instanceof PACEDomainParameterInfo) {
            return new CardAccessInfo(info.getObjectIdentifier());
        }
        if (info instanceof ChipAuthenticationInfo) {
            return new ChipAuthInfo(info.getObjectIdentifier(), ((ChipAuthenticationInfo) info).getKeyId());
        }
        if (info instanceof ChipAuthenticationPublicKeyInfo) {
            ChipAuthenticationPublicKeyInfo keyInfo = (ChipAuthenticationPublicKeyInfo) info;
            return new ChipAuthPublicKeyInfo(info.getObjectIdentifier(), keyInfo.getKeyId(), keyInfo.getSubjectPublicKey());
        }
        if (info instanceof ActiveAuthenticationInfo) {
            return new ActiveAuthInfo(info.getObjectIdentifier(), ((ActiveAuthenticationInfo) info).getSignatureAlgorithmOID());
        }
        return null;
    }
}
