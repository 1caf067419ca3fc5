package passport;

import java.security.spec.AlgorithmParameterSpec;

import org.bouncycastle.jce.spec.ECNamedCurveSpec;
import org.jmrtd.lds.PACEInfo;

/** A PACE protocol of the chip (PACEInfo) with its standardized domain parameter id; the statics are JMRTD's. */
public final class PaceInfo extends SecurityInfo {
    public final int parameterId;

    public PaceInfo(String oid, int parameterId) {
        super(oid);
        this.parameterId = parameterId;
    }

    public static String toProtocolName(String oid) {
        return new PACEInfo(oid, 2, 0).getProtocolOIDString();
    }

    public static String toKeyAgreementAlgorithm(String oid) {
        return PACEInfo.toKeyAgreementAlgorithm(oid);
    }

    public static String toCipherAlgorithm(String oid) {
        return PACEInfo.toCipherAlgorithm(oid);
    }

    public static String toDigestAlgorithm(String oid) {
        return PACEInfo.toDigestAlgorithm(oid);
    }

    public static int toKeyLength(String oid) {
        return PACEInfo.toKeyLength(oid);
    }

    public static AlgorithmParameterSpec toParameterSpec(int parameterId) {
        return PACEInfo.toParameterSpec(parameterId);
    }

    /** The curve name of a standardized elliptic curve domain parameter id. */
    public static String toCurveName(int parameterId) {
        return ((ECNamedCurveSpec) PACEInfo.toParameterSpec(parameterId)).getName();
    }
}
