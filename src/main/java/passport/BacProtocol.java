package passport;

import credentials.PasswordInfo;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.SecretKey;

import messaging.SecureMessaging;

import org.jmrtd.Util;
import org.jmrtd.protocol.BACAPDUSender;
import org.jmrtd.protocol.BACProtocol;
import org.jmrtd.protocol.SecureMessagingWrapper;

/**
 * Basic Access Control: the key seed is the first 16 bytes of SHA-1 of the MRZ information, the
 * keys come from it; GET CHALLENGE and MUTUAL AUTHENTICATE (JMRTD) agree on the session keys, which
 * then protect every APDU of the card service.
 */
public final class BacProtocol {
    private final PasswordInfo passwordInfo;
    private final CardService cardService;

    public BacProtocol(PasswordInfo passwordInfo, CardService cardService) {
        this.passwordInfo = passwordInfo;
        this.cardService = cardService;
    }

    public void run() throws Exception {
        byte[] keySeed = Arrays.copyOf(MessageDigest.getInstance("SHA-1").digest(((String) passwordInfo.value).getBytes("UTF-8")), 16);
        SecretKey kEnc = Util.deriveKey(keySeed, Util.ENC_MODE);
        SecretKey kMac = Util.deriveKey(keySeed, Util.MAC_MODE);
        SecureMessagingWrapper wrapper = new BACProtocol(new BACAPDUSender(cardService), 256, true).doBAC(kEnc, kMac).getWrapper();
        cardService.secureMessaging = new SecureMessaging(new CipherSuite(1), wrapper.getEncryptionKey().getEncoded(),
                wrapper.getMACKey().getEncoded(), ByteBuffer.allocate(8).putLong(wrapper.getSendSequenceCounter()).array());
    }
}
