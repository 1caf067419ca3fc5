package messaging;

import static org.junit.Assert.assertEquals;

import app.card.HexUtil;

import net.sf.scuba.smartcards.CommandAPDU;
import net.sf.scuba.smartcards.ResponseAPDU;

import org.junit.Test;

import passport.CipherSuite;

// The worked example of ICAO Doc 9303 part 11, appendix D.4: session keys and counter after BAC,
// then SELECT EF.COM and READ BINARY of its first four bytes in secure messaging
public class SecureMessagingTest {
    private static byte[] bytes(String hex) {
        hex = hex.replace(" ", "");
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    // A two-key 3DES key K1 K2 as the 24 bytes K1 K2 K1
    private static byte[] key(String hex) {
        return bytes(hex + hex.substring(0, 16));
    }

    @Test
    public void wrapsAndUnwrapsAsTheIcaoWorkedExample() {
        SecureMessaging sm = new SecureMessaging(new CipherSuite(1), key("979EC13B1CBFE9DCD01AB0FED307EAE5"),
                key("F1CB1F1FB5ADF208806B89DC579DC1F8"), bytes("887022120C06C226"));

        assertEquals("0CA4020C158709016375432908C044F68E08BF8B92D635FF24F800",
                HexUtil.toHex(sm.wrapper.wrap(new CommandAPDU(bytes("00A4020C02011E"))).getBytes()));
        assertEquals(0x9000, sm.wrapper.unwrap(new ResponseAPDU(bytes("990290008E08FA855A5D4C50A8ED9000"))).getSW());
        assertEquals("0CB000000D9701048E08ED6705417E96BA5500",
                HexUtil.toHex(sm.wrapper.wrap(new CommandAPDU(bytes("00B0000004"))).getBytes()));
        assertEquals("60145F019000", HexUtil.toHex(sm.wrapper.unwrap(new ResponseAPDU(
                bytes("8709019FF0EC34F9922651990290008E08AD55CC17140B2DED9000"))).getBytes()));
    }
}
