/*
 * Stand-in e-passport chip (tests and the launcher only): a StandInCcidReader.Card built from a data
 * file that the user gives (a properties file, see passport.properties beside this file: the two
 * MRZ lines, the face image file, dg11.* and dg12.* fields). JMRTD makes the LDS from it: EF.COM,
 * DG1 (the MRZ), DG2 (the face), DG11, DG12 and EF.SOD with their SHA-256 hashes. The chip answers
 * SELECT of any application and of its files, GET CHALLENGE and EXTERNAL/MUTUAL AUTHENTICATE (BAC,
 * with the keys of the file's MRZ), then only secure messaging (3DES, retail MAC) with READ BINARY.
 * Files need BAC (6982 without it). An answer of more than 256 bytes comes in parts: 61xx, then
 * GET RESPONSE. Each power-on (atr) resets the chip.
 */
package stubs.chip;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;

import net.sf.scuba.data.Gender;
import net.sf.scuba.tlv.TLVUtil;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.jmrtd.BACKey;
import org.jmrtd.Util;
import org.jmrtd.lds.LDSFile;
import org.jmrtd.lds.SODFile;
import org.jmrtd.lds.icao.COMFile;
import org.jmrtd.lds.icao.DG11File;
import org.jmrtd.lds.icao.DG12File;
import org.jmrtd.lds.icao.DG1File;
import org.jmrtd.lds.icao.DG2File;
import org.jmrtd.lds.icao.MRZInfo;
import org.jmrtd.lds.iso19794.FaceImageInfo;
import org.jmrtd.lds.iso19794.FaceInfo;
import org.jmrtd.protocol.BACProtocol;

import stubs.usb.StandInCcidReader;

public class StandInPassportChip implements StandInCcidReader.Card {
    private static final byte[] ATR = {0x3B, (byte) 0x80, (byte) 0x80, 0x01, 0x01};
    private static final BouncyCastleProvider BC = new BouncyCastleProvider();

    private final Map<Integer, byte[]> files = new HashMap<>();
    private final byte[] keySeed;
    private final SecureRandom random = new SecureRandom();
    private boolean applicationSelected;
    private byte[] selected;
    private byte[] challenge;
    private SecretKey sessionEnc, sessionMac;
    private long ssc;
    private byte[] pending;
    private int pendingStatus;

    public StandInPassportChip(File dataFile) throws IOException, GeneralSecurityException {
        Properties data = new Properties();
        try (InputStream in = new FileInputStream(dataFile)) {
            data.load(in);
        }
        MRZInfo mrz = new MRZInfo(data.getProperty("mrz1") + data.getProperty("mrz2"));
        keySeed = BACProtocol.computeKeySeedForBAC(new BACKey(mrz.getDocumentNumber(), mrz.getDateOfBirth(), mrz.getDateOfExpiry()));
        byte[] face = Files.readAllBytes(new File(dataFile.getParentFile(), data.getProperty("face")).toPath());
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(face));
        FaceImageInfo faceInfo = new FaceImageInfo(Gender.UNSPECIFIED, FaceImageInfo.EyeColor.UNSPECIFIED, 0, 0, FaceImageInfo.EXPRESSION_UNSPECIFIED,
                new int[3], new int[3], FaceImageInfo.FACE_IMAGE_TYPE_BASIC, FaceImageInfo.IMAGE_COLOR_SPACE_RGB24, FaceImageInfo.SOURCE_TYPE_UNKNOWN,
                0, 0, new FaceImageInfo.FeaturePoint[0], image.getWidth(), image.getHeight(), new ByteArrayInputStream(face), face.length,
                FaceImageInfo.IMAGE_DATA_TYPE_JPEG);
        put(0x0101, new DG1File(mrz));
        put(0x0102, new DG2File(List.of(new FaceInfo(List.of(faceInfo)))));
        put(0x010B, new DG11File(data.getProperty("dg11.fullName"), null, data.getProperty("dg11.personalNumber"),
                data.getProperty("dg11.fullDateOfBirth"), list(data, "dg11.placeOfBirth"), list(data, "dg11.address"),
                data.getProperty("dg11.phoneNumber"), data.getProperty("dg11.profession"), data.getProperty("dg11.title"),
                data.getProperty("dg11.personalSummary"), null, list(data, "dg11.otherValidTDNumbers"), data.getProperty("dg11.custodyInfo")));
        put(0x010C, new DG12File(data.getProperty("dg12.issuingAuthority"), data.getProperty("dg12.dateOfIssue"), null,
                data.getProperty("dg12.endorsementsAndObservations"), data.getProperty("dg12.taxExitRequirements"), null, null,
                data.getProperty("dg12.docPersoDateAndTime"), data.getProperty("dg12.serNumOfPersoSystem")));
        put(0x011E, new COMFile("1.7", "4.0.0", new int[]{LDSFile.EF_DG1_TAG, LDSFile.EF_DG2_TAG, LDSFile.EF_DG11_TAG, LDSFile.EF_DG12_TAG}));
        Map<Integer, byte[]> hashes = new HashMap<>();
        for (int group : new int[]{1, 2, 11, 12}) {
            hashes.put(group, MessageDigest.getInstance("SHA-256").digest(files.get(0x0100 + group)));
        }
        // A real passport's SOD is signed by a document signer whose certificate a country signing
        // CA issues. Here each chip makes its own RSA key pair and a self-signed certificate valid
        // for one day from construction, so there is no chain to a country CA to check.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair signer = generator.generateKeyPair();
        X500Name name = new X500Name("CN=Stand-in document signer");
        X509Certificate certificate;
        try {
            certificate = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name, BigInteger.ONE,
                    new Date(), new Date(System.currentTimeMillis() + 86400000L), name, signer.getPublic())
                    .build(new JcaContentSignerBuilder("SHA256withRSA").build(signer.getPrivate())));
        } catch (OperatorCreationException e) {
            throw new GeneralSecurityException(e);
        }
        put(0x011D, new SODFile("SHA-256", "SHA256withRSA", hashes, signer.getPrivate(), certificate));
    }

    private void put(int fid, LDSFile file) {
        files.put(fid, file.getEncoded());
    }

    private static List<String> list(Properties data, String key) {
        String value = data.getProperty(key);
        return value == null || value.isEmpty() ? null : List.of(value.split(","));
    }

    @Override
    public byte[] atr() {
        applicationSelected = false;
        selected = null;
        challenge = null;
        sessionEnc = null;
        sessionMac = null;
        pending = null;
        return ATR.clone();
    }

    @Override
    public byte[] transmit(byte[] apdu) {
        if (apdu.length < 4) {
            return status(0x6700);
        }
        if (apdu[1] == (byte) 0xC0 && pending != null) {
            return getResponse(apdu.length > 4 && apdu[4] != 0 ? apdu[4] & 0xFF : 256);
        }
        pending = null;
        try {
            byte[] response;
            if (sessionEnc == null) {
                response = process(apdu[1] & 0xFF, apdu[2] & 0xFF, apdu[3] & 0xFF, commandData(apdu), expectedLength(apdu));
            } else if ((apdu[0] & 0x0C) != 0x0C) {
                return endSession(0x6987);
            } else {
                response = secureCommand(apdu);
                if (response == null) {
                    return endSession(0x6988);
                }
            }
            return chain(response);
        } catch (GeneralSecurityException e) {
            return endSession(0x6F00);
        }
    }

    private byte[] endSession(int sw) {
        sessionEnc = null;
        sessionMac = null;
        return status(sw);
    }

    // The plain command: SELECT, READ BINARY, GET CHALLENGE, EXTERNAL/MUTUAL AUTHENTICATE
    private byte[] process(int ins, int p1, int p2, byte[] data, int ne) throws GeneralSecurityException {
        switch (ins) {
            case 0xA4:
                if (p1 == 0x04) {
                    applicationSelected = true;
                    return status(0x9000);
                }
                byte[] file = data.length == 2 && applicationSelected ? files.get((data[0] & 0xFF) << 8 | (data[1] & 0xFF)) : null;
                if (file == null) {
                    return status(0x6A82);
                }
                if (sessionEnc == null) {
                    return status(0x6982);
                }
                selected = file;
                return status(0x9000);
            case 0xB0: {
                int offset = p1 << 8 | p2;
                if (selected == null) {
                    return status(0x6986);
                }
                if (offset > selected.length) {
                    return status(0x6B00);
                }
                return withStatus(Arrays.copyOfRange(selected, offset, Math.min(selected.length, offset + ne)), 0x9000);
            }
            case 0x84:
                challenge = new byte[8];
                random.nextBytes(challenge);
                return withStatus(challenge, 0x9000);
            case 0x82:
                return mutualAuthenticate(data);
            default:
                return status(0x6D00);
        }
    }

    private byte[] mutualAuthenticate(byte[] data) throws GeneralSecurityException {
        SecretKey kEnc = Util.deriveKey(keySeed, Util.ENC_MODE);
        SecretKey kMac = Util.deriveKey(keySeed, Util.MAC_MODE);
        if (challenge == null || data.length != 40) {
            return status(0x6985);
        }
        byte[] eIfd = Arrays.copyOf(data, 32);
        if (!Arrays.equals(mac(kMac, eIfd), Arrays.copyOfRange(data, 32, 40))) {
            return status(0x6300);
        }
        byte[] s = crypt(Cipher.DECRYPT_MODE, kEnc, eIfd);
        if (!Arrays.equals(Arrays.copyOfRange(s, 8, 16), challenge)) {
            return status(0x6300);
        }
        byte[] kIc = new byte[16];
        random.nextBytes(kIc);
        ByteBuffer r = ByteBuffer.allocate(32).put(challenge).put(s, 0, 8).put(kIc);
        byte[] eIc = crypt(Cipher.ENCRYPT_MODE, kEnc, r.array());
        byte[] seed = new byte[16];
        for (int i = 0; i < 16; i++) {
            seed[i] = (byte) (s[16 + i] ^ kIc[i]);
        }
        sessionEnc = Util.deriveKey(seed, Util.ENC_MODE);
        sessionMac = Util.deriveKey(seed, Util.MAC_MODE);
        ssc = ByteBuffer.wrap(concat(Arrays.copyOfRange(challenge, 4, 8), Arrays.copyOfRange(s, 4, 8))).getLong();
        challenge = null;
        return withStatus(concat(eIc, mac(kMac, eIc)), 0x9000);
    }

    // A command in secure messaging: DO87 (data), DO97 (Le), DO8E (MAC); null when its MAC is wrong
    private byte[] secureCommand(byte[] apdu) throws GeneralSecurityException {
        byte[] objects = commandData(apdu);
        Map<Integer, byte[]> dos = new HashMap<>();
        ByteArrayOutputStream macInput = new ByteArrayOutputStream();
        macInput.writeBytes(counter(++ssc));
        macInput.writeBytes(pad(Arrays.copyOf(apdu, 4)));
        for (int pos = 0; pos < objects.length; ) {
            int tag = objects[pos] & 0xFF;
            int length = objects[pos + 1] & 0xFF;
            int header = 2;
            if (length == 0x81) {
                length = objects[pos + 2] & 0xFF;
                header = 3;
            } else if (length == 0x82) {
                length = (objects[pos + 2] & 0xFF) << 8 | (objects[pos + 3] & 0xFF);
                header = 4;
            }
            dos.put(tag, Arrays.copyOfRange(objects, pos + header, pos + header + length));
            if (tag != 0x8E) {
                macInput.write(objects, pos, header + length);
            }
            pos += header + length;
        }
        if (!Arrays.equals(mac(sessionMac, macInput.toByteArray()), dos.get(0x8E))) {
            return null;
        }
        byte[] data = new byte[0];
        if (dos.containsKey(0x87)) {
            byte[] plain = crypt(Cipher.DECRYPT_MODE, sessionEnc, Arrays.copyOfRange(dos.get(0x87), 1, dos.get(0x87).length));
            int end = plain.length - 1;
            while (plain[end] == 0) {
                end--;
            }
            data = Arrays.copyOf(plain, end);
        }
        byte[] le = dos.get(0x97);
        int ne = le == null ? 0 : new BigInteger(1, le).intValue();
        ne = le != null && ne == 0 ? (le.length == 1 ? 256 : 65536) : ne;
        byte[] response = process(apdu[1] & 0xFF, apdu[2] & 0xFF, apdu[3] & 0xFF, data, ne);
        int sw = (response[response.length - 2] & 0xFF) << 8 | (response[response.length - 1] & 0xFF);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (response.length > 2) {
            out.writeBytes(TLVUtil.wrapDO(0x87, concat(new byte[]{1}, crypt(Cipher.ENCRYPT_MODE, sessionEnc,
                    pad(Arrays.copyOf(response, response.length - 2))))));
        }
        out.writeBytes(new byte[]{(byte) 0x99, 2, (byte) (sw >> 8), (byte) sw});
        byte[] mac = mac(sessionMac, concat(counter(++ssc), out.toByteArray()));
        out.writeBytes(new byte[]{(byte) 0x8E, 8});
        out.writeBytes(mac);
        return withStatus(out.toByteArray(), sw);
    }

    // Answers longer than 256 bytes go out in parts: 61xx, then GET RESPONSE
    private byte[] chain(byte[] response) {
        if (response.length <= 258) {
            return response;
        }
        pendingStatus = (response[response.length - 2] & 0xFF) << 8 | (response[response.length - 1] & 0xFF);
        pending = Arrays.copyOfRange(response, 256, response.length - 2);
        return withStatus(Arrays.copyOf(response, 256), 0x6100 | Math.min(pending.length, 256) & 0xFF);
    }

    private byte[] getResponse(int ne) {
        byte[] part = Arrays.copyOf(pending, Math.min(ne, pending.length));
        pending = Arrays.copyOfRange(pending, part.length, pending.length);
        if (pending.length == 0) {
            pending = null;
            return withStatus(part, pendingStatus);
        }
        return withStatus(part, 0x6100 | Math.min(pending.length, 256) & 0xFF);
    }

    // Lc data of a short or extended command
    private static byte[] commandData(byte[] apdu) {
        if (apdu.length <= 5) {
            return new byte[0];
        }
        if (apdu[4] != 0) {
            return Arrays.copyOfRange(apdu, 5, 5 + (apdu[4] & 0xFF));
        }
        if (apdu.length == 7) {
            return new byte[0];
        }
        return Arrays.copyOfRange(apdu, 7, 7 + ((apdu[5] & 0xFF) << 8 | (apdu[6] & 0xFF)));
    }

    // Ne of a plain command: short Le 00 is 256, extended 0000 is 65536
    private static int expectedLength(byte[] apdu) {
        int lc = commandData(apdu).length;
        boolean extended = apdu.length > 4 && apdu[4] == 0 && apdu.length >= 7;
        int leAt = lc == 0 ? (extended ? 5 : 4) : (extended ? 7 : 5) + lc;
        if (apdu.length <= leAt) {
            return 0;
        }
        int ne = new BigInteger(1, Arrays.copyOfRange(apdu, leAt, apdu.length)).intValue();
        return ne != 0 ? ne : extended ? 65536 : 256;
    }

    private static byte[] crypt(int mode, SecretKey key, byte[] data) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("DESede/CBC/NoPadding");
        cipher.init(mode, key, new IvParameterSpec(new byte[8]));
        return cipher.doFinal(data);
    }

    private static byte[] mac(SecretKey key, byte[] data) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("ISO9797ALG3WITHISO7816-4PADDING", BC);
        mac.init(key);
        return mac.doFinal(data);
    }

    private static byte[] pad(byte[] data) {
        byte[] padded = Arrays.copyOf(data, (data.length / 8 + 1) * 8);
        padded[data.length] = (byte) 0x80;
        return padded;
    }

    private static byte[] counter(long ssc) {
        return ByteBuffer.allocate(8).putLong(ssc).array();
    }

    private static byte[] concat(byte[] first, byte[] second) {
        byte[] all = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, all, first.length, second.length);
        return all;
    }

    private static byte[] withStatus(byte[] data, int sw) {
        return concat(data, status(sw));
    }

    private static byte[] status(int sw) {
        return new byte[]{(byte) (sw >> 8), (byte) sw};
    }
}
