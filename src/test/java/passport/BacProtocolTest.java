/*
 * A scripted card answers GET CHALLENGE with the worked example's RND.IC. It keeps the data of the
 * next APDU and refuses it with 63 00, so BacProtocol.run throws and no secure messaging is set.
 * The kept data is then checked with the example's keys: decrypting the first 32 bytes must give
 * back RND.IC, and the last 8 must be their MAC.
 */
package passport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.content.Context;

import app.reader.SmartCardReader;

import credentials.PasswordInfo;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.usb.StandInCcidReader;
import stubs.usb.StandInUsbDevice;

// BAC keys from the MRZ information, as in ICAO Doc 9303 part 11, appendix D.2 and D.3
@RunWith(RobolectricTestRunner.class)
public class BacProtocolTest {
    /**
     * RND.IC, the chip's 8-byte challenge in the worked example.
     */
    private static final byte[] RND_IC = {0x46, 0x08, (byte) 0xF9, 0x19, (byte) 0x88, 0x70, 0x22, 0x12};

    /**
     * Turns a 16-byte two-key 3DES key into 24 bytes K1 K2 K1. The index i % 16 wraps, so bytes 16
     * to 23 repeat bytes 0 to 7.
     */
    private static byte[] key(String hex) {
        byte[] key = new byte[24];
        for (int i = 0; i < 24; i++) {
            key[i] = (byte) Integer.parseInt(hex.substring(2 * (i % 16), 2 * (i % 16) + 2), 16);
        }
        return key;
    }

    @Test
    public void mutualAuthenticationUsesTheIcaoKeys() throws Exception {
        byte[][] authenticate = new byte[1][];
        StandInCcidReader device = new StandInCcidReader(0x0DB5, 0x0160, "Maker", "Reader", "SN1");
        device.insert(new StandInCcidReader.Card() {
            public byte[] atr() {
                return new byte[]{0x3B, 0x00};
            }

            public byte[] transmit(byte[] apdu) {
                // INS 0x84 is GET CHALLENGE. The answer is RND.IC with 90 00 in bytes 8 and 9;
                // copyOf pads with zeros, so only byte 8 needs setting.
                if (apdu[1] == (byte) 0x84) {
                    byte[] challenge = Arrays.copyOf(RND_IC, 10);
                    challenge[8] = (byte) 0x90;
                    return challenge;
                }
                // Any other APDU is taken as EXTERNAL AUTHENTICATE. Bytes 5 to 44 are its 40 data
                // bytes after the 5-byte header: a 32-byte cryptogram and an 8-byte MAC.
                authenticate[0] = Arrays.copyOfRange(apdu, 5, 45);
                return new byte[]{0x63, 0};
            }
        });
        Context context = RuntimeEnvironment.getApplication();
        SmartCardReader reader = new SmartCardReader(context, "Reader", StandInUsbDevice.plug(context, device), 0);
        CardService service = new CardService();
        service.handle = reader.connect();
        try {
            // MRZ information as document number and digit, birth date and digit, and expiry date
            // and digit: 'L898902C<' 3, 690806 1, 940623 6.
            new BacProtocol(new PasswordInfo(PasswordType.MRZ_INFO, "L898902C<369080619406236"), service).run();
            fail("the chip refused the authentication");
        } catch (Exception expected) {
            assertNull(service.secureMessaging);
        }

        byte[] eIfd = Arrays.copyOf(authenticate[0], 32);
        Cipher cipher = Cipher.getInstance("DESede/CBC/NoPadding");
        // The zero IV is the one BAC uses. The plaintext is RND.IFD, RND.IC and K.IFD (8, 8 and 16
        // bytes), so RND.IC sits at bytes 8 to 15.
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key("AB325FAABDF3730398ECBA667D011C38"), "DESede"), new IvParameterSpec(new byte[8]));
        assertArrayEquals(RND_IC, Arrays.copyOfRange(cipher.doFinal(eIfd), 8, 16));
        // Bouncy Castle's ISO 9797-1 MAC algorithm 3 with padding method 2, the retail MAC that
        // BAC uses, keyed with the example's K_MAC.
        Mac mac = Mac.getInstance("ISO9797ALG3WITHISO7816-4PADDING", new BouncyCastleProvider());
        mac.init(new SecretKeySpec(key("799DB61DA33252B55F73C8F89F016F6E"), "DESede"));
        assertArrayEquals(mac.doFinal(eIfd), Arrays.copyOfRange(authenticate[0], 32, 40));
    }
}
