package passport;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.SecretKey;

import messaging.SecureMessaging;

import org.jmrtd.protocol.PACEAPDUSender;
import org.jmrtd.protocol.PACECAMResult;
import org.jmrtd.protocol.PACEGMMappingResult;
import org.jmrtd.protocol.PACEProtocol;
import org.jmrtd.protocol.PACEResult;
import org.jmrtd.protocol.SecureMessagingWrapper;

/**
 * PACE (JMRTD's protocol): MSE:SET AT, then the GENERAL AUTHENTICATE steps of the mapping (generic,
 * integrated or chip authentication mapping); the agreed session keys then protect every APDU of
 * the card service. mappingPublicKey is the chip's mapping public key of a generic mapping.
 */
public final class PaceHandler {
    public SecureRandom random;
    public CardService cardService;
    public byte[] mappingPublicKey;

    public static SecretKey derivePasswordKey(PaceKey paceKey, String oid) throws GeneralSecurityException {
        return PACEProtocol.deriveStaticPACEKey(paceKey, oid);
    }

    /** Runs PACE with the password (its key derived as passwordKey) for the protocol oid and domain parameters. */
    public PaceResult execute(PaceKey paceKey, SecretKey passwordKey, String oid, AlgorithmParameterSpec params, BigInteger parameterId) throws Exception {
        PACEResult result = new PACEProtocol(new PACEAPDUSender(cardService), null, 256, true).doPACE(paceKey, oid, params, parameterId);
        if (result.getMappingResult() instanceof PACEGMMappingResult) {
            PublicKey key = ((PACEGMMappingResult) result.getMappingResult()).getPICCMappingPublicKey();
            mappingPublicKey = PACEProtocol.encodePublicKeyForSmartCard(key);
        }
        SecureMessagingWrapper wrapper = result.getWrapper();
        boolean des = result.getCipherAlg().startsWith("DESede");
        cardService.secureMessaging = new SecureMessaging(new CipherSuite(des ? 1 : 0), wrapper.getEncryptionKey().getEncoded(),
                wrapper.getMACKey().getEncoded(), ByteBuffer.allocate(des ? 8 : 16).putLong(des ? 0 : 8, wrapper.getSendSequenceCounter()).array());
        return result instanceof PACECAMResult ? new PaceCaicResult(((PACECAMResult) result).getChipAuthenticationData()) : new PaceResult();
    }
}
