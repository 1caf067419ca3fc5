/*
 * Stand-in Thai national ID card (tests and the launcher only): a StandInCcidReader.Card built from
 * a data file that the user gives (a properties file in UTF-8, see thai-id.properties beside this
 * file). Its fields are written as Cp874 text into the card's data file at the offsets that
 * app.card.CardReader reads, padded with spaces: version (0, 4 bytes), cid (4, 13), thaiName (17,
 * 100), englishName (117, 100), birthDate (217, 8), gender (225, 1), issuer (246, 100), issueDate
 * (359, 8), expiryDate (367, 8), address (5497, 160), any other region as field.<offset>, and the
 * photo (a JPEG file named relative to the data file, at 379, at most 5118 bytes). The card is a
 * T=0 card: SELECT of the applet A0 00 00 00 54 48 00 01 (6A 82 for another one), READ BINARY
 * 80 B0 offset 02 00 length, answered 61xx, and GET RESPONSE 00 C0 that gives the data.
 */
package stubs.card;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;

import stubs.usb.StandInCcidReader;

public class StandInThaiIdCard implements StandInCcidReader.Card {
    private static final byte[] ATR = {0x3B, 0x04, 'T', 'H', 'I', 'D'};
    private static final byte[] AID = {(byte) 0xA0, 0, 0, 0, 0x54, 0x48, 0, 1};
    private static final String[] FIELDS = {"version", "0", "4", "cid", "4", "13", "thaiName", "17", "100",
            "englishName", "117", "100", "birthDate", "217", "8", "gender", "225", "1", "issuer", "246", "100",
            "issueDate", "359", "8", "expiryDate", "367", "8", "address", "5497", "160"};

    public final byte[] data = new byte[5932];
    private boolean selected;
    private byte[] pending;

    public StandInThaiIdCard(File dataFile) throws IOException {
        Properties fields = new Properties();
        try (Reader reader = Files.newBufferedReader(dataFile.toPath(), StandardCharsets.UTF_8)) {
            fields.load(reader);
        }
        Arrays.fill(data, (byte) ' ');
        for (int i = 0; i < FIELDS.length; i += 3) {
            put(fields.getProperty(FIELDS[i], ""), Integer.parseInt(FIELDS[i + 1]), Integer.parseInt(FIELDS[i + 2]));
        }
        for (String name : fields.stringPropertyNames()) {
            if (name.startsWith("field.")) {
                int at = Integer.parseInt(name.substring(6));
                put(fields.getProperty(name), at, data.length - at);
            }
        }
        byte[] photo = Files.readAllBytes(new File(dataFile.getAbsoluteFile().getParentFile(), fields.getProperty("photo")).toPath());
        if (photo.length > 5118) {
            throw new IOException("photo over 5118 bytes");
        }
        Arrays.fill(data, 379, 5497, (byte) 0);
        System.arraycopy(photo, 0, data, 379, photo.length);
    }

    private void put(String text, int at, int length) {
        byte[] bytes = text.getBytes(Charset.forName("Cp874"));
        System.arraycopy(bytes, 0, data, at, Math.min(bytes.length, length));
    }

    @Override
    public byte[] atr() {
        selected = false;
        pending = null;
        return ATR.clone();
    }

    @Override
    public byte[] transmit(byte[] apdu) {
        int ins = apdu[1] & 0xFF;
        if (ins == 0xA4 && apdu.length >= 5) {
            selected = Arrays.equals(Arrays.copyOfRange(apdu, 5, apdu.length), AID);
            return selected ? new byte[]{(byte) 0x90, 0} : new byte[]{0x6A, (byte) 0x82};
        }
        if (ins == 0xB0 && apdu[0] == (byte) 0x80 && apdu.length == 7) {
            int at = (apdu[2] & 0xFF) << 8 | apdu[3] & 0xFF;
            int length = apdu[6] == 0 ? 256 : apdu[6] & 0xFF;
            if (!selected) {
                return new byte[]{0x69, (byte) 0x86};
            }
            if (at + length > data.length) {
                return new byte[]{0x6B, 0};
            }
            pending = Arrays.copyOfRange(data, at, at + length);
            return new byte[]{0x61, apdu[6]};
        }
        if (ins == 0xC0 && apdu.length == 5) {
            if (pending == null) {
                return new byte[]{0x69, (byte) 0x85};
            }
            byte[] answer = Arrays.copyOf(pending, pending.length + 2);
            answer[pending.length] = (byte) 0x90;
            pending = null;
            return answer;
        }
        return new byte[]{0x6D, 0};
    }
}
