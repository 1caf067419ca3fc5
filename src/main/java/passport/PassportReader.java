/*
 * Drives an electronic passport chip over APDUs. It picks an access mode by probing card files,
 * runs BAC or PACE, then offers chip, active and passive authentication on top of that session.
 * All card traffic goes through one CardService, whose secureMessaging is cleared while probing
 * and replaced when chip authentication succeeds. readFile is the hub: it selects the applet when
 * needed, reads in chunks sized by configureApdu, caches bytes in fileCache and, once
 * hashAlgorithm is non-empty, records a per-file hash check against EF.SOD. Security infos parsed
 * from EF.CardAccess and DG14 accumulate in one shared set, and BAC and PACE read passwordInfo,
 * which must be set first.
 */
package passport;

import android.util.Log;

import app.card.HexUtil;

import buffer.BufferUtil;

import app.reader.CardHandle;

import credentials.PasswordInfo;

import exceptions.CardConnectionException;
import app.card.CardReaderException;
import exceptions.CardTransmitException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.RSAKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Objects;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.interfaces.DHPublicKey;

import app.annotation.HtmlLogger;

import messaging.SecureMessaging;

import net.sf.scuba.smartcards.ResponseAPDU;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DLSequence;
import org.bouncycastle.asn1.x9.ECNamedCurveTable;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.digests.RIPEMD160Digest;
import org.bouncycastle.jce.interfaces.ECPublicKey;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jce.spec.ECNamedCurveSpec;
import org.bouncycastle.math.ec.ECPoint;

import app.format.MessageFormat;

/**
 * Communicates with the passport chip by sending and receiving APDUs.
 */
public final class PassportReader {

    /**
     * Shared zero-length array; selectPassportApplet sends it as the data of its SELECT command.
     */
    public static final byte[] EMPTY = {};
    /**
     * Raw EF.CardAccess bytes captured by determineAccessState, null when that read fails;
     * performPace parses its security infos from here, so the probe has to run first.
     */
    public byte[] cardAccessData;

    /**
     * Lookup from DataFile to its file identifier; readFile rejects any entry whose length is not
     * 2.
     */
    public final FileStore fileStore = new FileStore(0);
    /**
     * One BouncyCastle provider instance passed explicitly to the KeyFactory, KeyPairGenerator,
     * KeyAgreement and Signature lookups, so those algorithms resolve through it even when it is
     * not registered globally.
     */
    public final BouncyCastleProvider provider = new BouncyCastleProvider();

    /** File contents read from the card, keyed by data file. */
    public final HashMap fileCache = new HashMap();
    /**
     * Security infos parsed by readSecurityInfos, kept in insertion order; lookups such as
     * getChipAuthPublicKeyInfo return the first match, and nothing in this class removes entries,
     * so repeated parsing only adds to the set.
     */
    public final LinkedHashSet securityInfos = new LinkedHashSet();

    /**
     * Set only after the chip authentication commands succeed and secure messaging has been
     * replaced; activeAuthenticate skips re-reading DG14 while it is true.
     */
    public boolean chipAuthDone = false;
    /**
     * Credential for BAC and PACE; both stop with an error message while it is null, so it must be
     * assigned before authenticate.
     */
    public PasswordInfo passwordInfo = null;
    /**
     * True once the applet SELECT returned SW1 0x90; while false, readFile selects the applet
     * before any file other than the four card-level ones, and determineAccessState clears it
     * after resetting the card.
     */
    public boolean aidSelected = false;
    /**
     * Set by a successful BAC or PACE; activeAuthenticate refuses to run without it, and plain
     * access never sets it.
     */
    public boolean accessControlDone = false;
    /**
     * Data group hashes from EF.SOD keyed by Integer data group number; readFile compares each
     * file's computed hash against the entry for its number.
     */
    public AbstractMap dgHashes = new HashMap();

    /** The service that performs the low level commands such as {@code SELECT FILE}. */
    public final CardService cardService;

    /**
     * Le for READ BINARY: 256 for short APDUs or 65536 for extended length, chosen by
     * configureApdu from EF.ATR.
     */
    public int readChunkSize;
    /**
     * Access mode: 1 undetermined, 2 plain, 3 BAC, 4 and 5 PACE; authenticate triggers
     * determineAccessState only while this is 1.
     */
    public int accessState;
    /**
     * Digest name taken from EF.SOD; while null or empty, readFile performs no per-file hash
     * check.
     */
    public String hashAlgorithm;
    /**
     * Per-file hash outcomes; readFile only updates files already present as keys, replacing their
     * value with an AuthResult.
     */
    public final FileStore hashCheckResults;

    /**
     * Builds a CardService on the given handle with no secure messaging, then sizes APDUs from
     * EF.ATR. The order of assignments matters because configureApdu already reads a file through
     * readFile.
     */
    public PassportReader(CardHandle handle) {
        CardService service = new CardService();
        service.secureMessaging = null;
        service.lastStatus = 0;
        service.handle = handle;
        this.cardService = service;
        chipAuthDone = false;
        // Must be set before configureApdu, whose EF.ATR read uses this chunk size.
        readChunkSize = 256;
        this.accessState = 1;
        // Reads EF.ATR now and may raise readChunkSize to 65536.
        this.configureApdu(1);
        // Assigned after configureApdu, so during the EF.ATR read hashAlgorithm was still null and
        // readFile skipped the hash check that would touch the not yet assigned hashCheckResults;
        // from here the empty string keeps that check off until EF.SOD supplies a name.
        hashAlgorithm = "";
        hashCheckResults = new FileStore(1);
    }

    /**
     * Maps the Active Authentication signature OID from DG14 to a JCA signature name; an OID equal
     * to none of the checked values is logged and yields null, which activeAuthenticate treats as
     * failure.
     */
    public static String getSignatureAlgorithm(ActiveAuthInfo info) {
        String oid = info.signatureAlgorithmOid;
        if ("".equals(oid)) {
            return "";
        }
        if ("".equals(oid)) {
            return "";
        }
        if ("".equals(oid)) {
            return "";
        }
        if ("".equals(oid)) {
            return "";
        }
        if ("".equals(oid)) {
            return "";
        }
        if ("".equals(oid)) {
            return "";
        }
        HtmlLogger.logInfo("Wrong signature algorithm OID: " + oid);
        return null;
    }

    /**
     * Builds the data the terminal hashes for RSA Active Authentication and returns it unhashed:
     * the recovered message bytes from index 1 up to the digest, followed by the challenge.
     * Example: a 1024-bit modulus, 20-byte digest and 1-byte trailer give an end index of (1024 -
     * 160 - 8 - 8) / 8 + 1 = 107, so bytes 1 to 106 are taken, index 0 is left out, and the 8
     * challenge bytes are appended.
     */
    public static byte[] extractDigest(byte[] decrypted, int bitLength, int digestLength, byte[] challenge, int trailerLength) {
        byte[] toBeHashed = org.bouncycastle.util.Arrays.concatenate(
                Arrays.copyOfRange(decrypted, 1, (bitLength - digestLength * 8 - trailerLength * 8 - 8) / 8 + 1),
                challenge);
        HtmlLogger.logData("TobeHashed", toBeHashed);
        return toBeHashed;
    }

    /**
     * Encodes an ephemeral public key for sending to the chip. The first name check selects the DH
     * form, the unsigned big-endian Y value; a name rejected by the second check raises
     * IllegalArgumentException; otherwise the EC point Q is returned in uncompressed encoding.
     */
    public static byte[] getPublicKeyBytes(PublicKey key, String agreementAlg) {
        if ("".equals(agreementAlg)) {
            return CryptoUtil.toUnsignedBytes(((DHPublicKey) key).getY());
        }
        if (!"".equals(agreementAlg)) {
            throw new IllegalArgumentException(MessageFormat.concat("Unsupported agreement algorithm ", agreementAlg));
        }
        return ((ECPublicKey) key).getQ().getEncoded(false);
    }

    /**
     * Derives a compact key identifier. The DH path is the SHA-1 of the getPublicKeyBytes output,
     * while the EC path returns the affine x coordinate itself, not a digest, padded by
     * CryptoUtil.padTo to the field size in bytes. Example: a 521-bit field gives ceil(521 / 8.0)
     * = 66 bytes, which is why the division is done in floating point rather than as integer 521 /
     * 8 = 65.
     */
    public static byte[] getPublicKeyHash(PublicKey key, String agreementAlg) throws NoSuchAlgorithmException {
        if ("".equals(agreementAlg)) {
            return MessageDigest.getInstance("SHA-1").digest(getPublicKeyBytes(key, agreementAlg));
        }
        if (!"".equals(agreementAlg)) {
            throw new IllegalArgumentException(MessageFormat.concat("Unsupported agreement algorithm ", agreementAlg));
        }
        ECPublicKey ecKey = (ECPublicKey) key;
        ECPoint point = ecKey.getQ();
        // getAffineXCoord needs a normalized point; a projective point would not give the affine
        // x.
        point = point.normalize();
        byte[] xCoordinate = CryptoUtil.toUnsignedBytes(point.getAffineXCoord().toBigInteger());
        return CryptoUtil.padTo((int) Math.ceil(ecKey.getParameters().getCurve().getFieldSize() / 8.0), xCoordinate);
    }

    /** Converts a raw 64-byte r||s signature into a DER encoded sequence. */
    public static byte[] encodeEcSignatureDer(byte[] signature) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // A zero byte goes in front of r or s when its top bit is set, so each DER INTEGER stays
        // positive.
        byte rPadding = (byte) ((signature[0] & 0x80) > 0 ? 1 : 0);
        byte sPadding = (byte) ((signature[32] & 0x80) <= 0 ? 0 : 1);
        // Sequence content length: two INTEGER headers of 2 bytes plus 64 value bytes make 68,
        // plus one per padding byte. Example: r starting 0x9A and s starting 0x12 give 69, and the
        // output is 71 bytes beginning 0x30 0x45.
        byte length = (byte) (rPadding + 68 + sPadding);
        // 0x30 is the DER SEQUENCE tag and 2 below is the INTEGER tag; every length fits one
        // short-form byte because the largest is 70.
        stream.write(48);
        stream.write(length);
        stream.write(2);
        stream.write(rPadding + 32);
        if (rPadding > 0) {
            stream.write(0);
        }
        // r is the first 32 bytes and s the next 32; bytes past index 63 are ignored and shorter
        // input throws.
        stream.write(signature, 0, 32);
        stream.write(2);
        stream.write(sPadding + 32);
        if (sPadding > 0) {
            stream.write(0);
        }
        stream.write(signature, 32, 32);
        return stream.toByteArray();
    }

    /**
     * Runs the access control chosen by accessState, probing the card first while the state is
     * undetermined: 4 or 5 run PACE, 3 runs BAC, 2 succeeds without any protocol, and 1, still
     * undetermined after probing, returns false.
     */
    public final boolean authenticate() {
        if (accessState == 1) {
            // The probe resets the card and clears aidSelected, accessControlDone and secure
            // messaging, so any earlier session is gone after this call.
            determineAccessState();
        }
        int state = accessState;
        String message;
        if (state != 4 && state != 5) {
            if (state == 3) {
                if (!performBac()) {
                    return false;
                }
                message = "BAC success";
            } else if (state == 2) {
                // Plain access runs no protocol and leaves accessControlDone false, so
                // activeAuthenticate will still refuse to run.
                message = "Plain text success";
            } else {
                return false;
            }
        } else {
            if (!performPace()) {
                return false;
            }
            message = "PACE success";
        }
        Log.i("", message);
        return true;
    }

    /**
     * Checks that the chip holds the private key matching DG15: a random 8-byte challenge is sent
     * and the reply is verified either by RSA message recovery or by a signature check with the
     * algorithm named in DG14. Errors break out of the labelled block with errorMsg set,
     * exceptions are logged, and the outcome is logged and returned.
     */
    public final boolean activeAuthenticate() {
        String errorMsg = "";
        boolean verified = false;
        try {
            done: {
                HtmlLogger.logInfo("Perform active authentication");
                // Stops before the final result logging, so this case logs only its own message.
                if (!this.accessControlDone) {
                    HtmlLogger.logInfo("Error: PACE/BAC needs to be done, before doing active authentication");
                    return false;
                }
                PublicKey publicKey = getActiveAuthPublicKey();
                if (publicKey == null) {
                    errorMsg = "Error: conversion to DG15 to public key is failed";
                    break done;
                }
                // A fresh challenge per call keeps a recorded response from verifying again; the
                // same bytes are hashed or verified below.
                byte[] challenge = new byte[8];
                new SecureRandom().nextBytes(challenge);
                HtmlLogger.logData("Random generated", challenge);
                // Sends the challenge with Le 256; a null response or any SW1 other than 0x90 ends
                // with verified false.
                ResponseAPDU response = cardService.send(new CommandApdu(0, -120, challenge, 256));
                if (response == null || response.getSW1() != 144) {
                    break done;
                }
                String algorithm = publicKey.getAlgorithm();
                // When this check passes, only RSA keys are verified and control then leaves the
                // block, so a non-RSA key taking this branch ends with verified false.
                if (!algorithm.contains("")) {
                    if (algorithm.contains("RSA")) {
                        // The modulus bit length, not the response length, fixes where
                        // extractDigest ends the recovered message.
                        int bitLength = ((RSAKey) publicKey).getModulus().bitLength();
                        byte[] computedHash = new byte[0];
                        // Raw RSA without padding applies the public key to the response,
                        // recovering the block that ends with the digest and trailer.
                        Cipher cipher = Cipher.getInstance("RSA/NONE/NoPadding");
                        // Default of 2 covers the two-byte 0xCC trailer; the 0xBC case lowers it
                        // to 1.
                        int trailerLength = 2;
                        cipher.init(Cipher.DECRYPT_MODE, publicKey);
                        byte[] decrypted = cipher.doFinal(response.getData());
                        HtmlLogger.logData("Decrypted by using public key: ", decrypted);
                        Log.i("", "Decoded: " + HexUtil.toHex(" ", decrypted));
                        byte trailer = decrypted[decrypted.length - 1];
                        // Default of 20 bytes fits SHA-1 and RIPEMD-160; the other hash cases
                        // overwrite it before the chip's digest is sliced out.
                        int digestLength = 20;
                        // Trailer 0xBC implies SHA-1, trailer 0xCC carries a hash identifier before it
                        if (trailer == -68) {
                            HtmlLogger.logInfo("SHA1 hash detected");
                            computedHash = HtmlLogger.sha1(extractDigest(decrypted, bitLength, 20, challenge, 1));
                            trailerLength = 1;
                        } else if (trailer == -52) {
                            // With trailer 0xCC the byte before it names the hash, as the cases
                            // compute: 0x31 RIPEMD-160, 0x33 SHA-1, 0x34 SHA-256, 0x35 SHA-512,
                            // 0x36 SHA-384, 0x38 SHA-224.
                            switch (decrypted[decrypted.length - 2]) {
                                case 49: {
                                    byte[] toBeHashed = extractDigest(decrypted, bitLength, 20, challenge, 2);
                                    RIPEMD160Digest ripemd = new RIPEMD160Digest();
                                    ripemd.update(toBeHashed, 0, toBeHashed.length);
                                    computedHash = new byte[20];
                                    ripemd.doFinal(computedHash, 0);
                                    break;
                                }
                                case 51:
                                    computedHash = HtmlLogger.sha1(extractDigest(decrypted, bitLength, 20, challenge, 2));
                                    break;
                                case 52: {
                                    digestLength = 32;
                                    byte[] toBeHashed = extractDigest(decrypted, bitLength, 32, challenge, 2);
                                    MessageDigest digest = null;
                                    try {
                                        digest = MessageDigest.getInstance("SHA-256");
                                    } catch (NoSuchAlgorithmException e) {
                                    }
                                    digest.update(toBeHashed);
                                    computedHash = digest.digest();
                                    break;
                                }
                                case 53: {
                                    digestLength = 64;
                                    byte[] toBeHashed = extractDigest(decrypted, bitLength, 64, challenge, 2);
                                    MessageDigest digest = null;
                                    try {
                                        digest = MessageDigest.getInstance("SHA-512");
                                    } catch (NoSuchAlgorithmException e) {
                                    }
                                    digest.update(toBeHashed);
                                    computedHash = digest.digest();
                                    break;
                                }
                                case 54: {
                                    digestLength = 48;
                                    byte[] toBeHashed = extractDigest(decrypted, bitLength, 48, challenge, 2);
                                    MessageDigest digest = null;
                                    try {
                                        digest = MessageDigest.getInstance("SHA-384");
                                    } catch (NoSuchAlgorithmException e) {
                                    }
                                    digest.update(toBeHashed);
                                    computedHash = digest.digest();
                                    break;
                                }
                                case 56: {
                                    digestLength = 28;
                                    byte[] toBeHashed = extractDigest(decrypted, bitLength, 28, challenge, 2);
                                    MessageDigest digest = null;
                                    try {
                                        digest = MessageDigest.getInstance("SHA-224");
                                    } catch (NoSuchAlgorithmException e) {
                                    }
                                    digest.update(toBeHashed);
                                    computedHash = digest.digest();
                                    break;
                                }
                                default:
                                    HtmlLogger.logInfo("Error: This hash function still not supported");
                                    // A digest length of 0 forces verified to false below.
                                    digestLength = 0;
                                    break;
                            }
                        } else {
                            HtmlLogger.logInfo("Error: Incorrect trailer number");
                            // Both lengths become 0, so the slice below is empty and verification
                            // fails.
                            trailerLength = 0;
                            digestLength = 0;
                        }
                        // Takes the digestLength bytes just before the trailer. Example: a
                        // 128-byte block with a 20-byte digest and 1-byte trailer gives indices
                        // 107 to 126, directly after the 106 message bytes extractDigest used.
                        byte[] chipHash = Arrays.copyOfRange(decrypted,
                                decrypted.length - (digestLength + trailerLength), decrypted.length - trailerLength);
                        HtmlLogger.logData("HASH from passport chip: ", chipHash);
                        HtmlLogger.logData("HASH computed by terminal: ", computedHash);
                        // Compares hex strings of both arrays; the digestLength check keeps an
                        // empty slice and the empty default computedHash from counting as a match.
                        verified = digestLength > 0
                                && HexUtil.toHex("", chipHash).equals(HexUtil.toHex("", computedHash));
                    }
                    break done;
                }
                // DG14 is read and parsed here only when chip authentication has not already
                // filled securityInfos from it.
                if (!this.chipAuthDone) {
                    byte[] dg14 = readFile(DataFile.DG14, true);
                    if (dg14 == null) {
                        errorMsg = "Error: Failed to get DG14 from smartcard";
                        break done;
                    }
                    HtmlLogger.logData("", dg14);
                    readSecurityInfos(new ByteArrayInputStream(CryptoUtil.unwrapTlv((byte) 110, dg14)));
                }
                LinkedHashSet infos = this.securityInfos;
                if (infos == null || infos.size() < 0) {
                    errorMsg = "Error: No security info";
                    break done;
                }
                // The first ActiveAuthInfo in insertion order supplies the signature OID.
                ActiveAuthInfo activeAuthInfo = null;
                for (SecurityInfo info : (Iterable<SecurityInfo>) infos) {
                    if (info instanceof ActiveAuthInfo) {
                        activeAuthInfo = (ActiveAuthInfo) info;
                        break;
                    }
                }
                if (activeAuthInfo == null) {
                    errorMsg = "Error: No Active Auth security info found in DG14";
                    break done;
                }
                String signatureAlgorithm = getSignatureAlgorithm(activeAuthInfo);
                if (signatureAlgorithm == null) {
                    errorMsg = "Error: signature algorithm not found";
                    break done;
                }
                // The response is read as a raw 32-byte r and 32-byte s and turned into DER for
                // the verifier; a response shorter than 64 bytes throws and is caught below.
                byte[] signature = encodeEcSignatureDer(response.getData());
                Signature verifier = Signature.getInstance(signatureAlgorithm, this.provider);
                verifier.initVerify(publicKey);
                // The signature covers only the 8-byte challenge.
                verifier.update(challenge);
                verified = verifier.verify(signature);
            }
        } catch (Exception e) {
            // Any exception, including provider lookups and a malformed response, lands here with
            // verified still false and errorMsg possibly empty.
            e.printStackTrace();
            HtmlLogger.logInfo(e.getMessage());
            Log.e("", e.getMessage());
        }
        String result;
        if (verified) {
            result = "Active Auth success";
        } else {
            // errorMsg can be empty here, for example after a rejected challenge or an exception.
            HtmlLogger.logInfo(errorMsg);
            Log.i("", errorMsg);
            result = "Active Auth failed";
        }
        HtmlLogger.logInfo(result);
        Log.i("", result);
        return verified;
    }

    /**
     * Runs chip authentication from DG14: finds the ChipAuthInfo and its public key info, agrees
     * an ephemeral key with the chip's static key, derives encryption and MAC keys, announces the
     * key with MSE (plus General Authenticate for AES) and then switches the card service to the
     * new secure messaging keys. Labels decide logging: break fullLog logs errorMsg to Log and
     * HtmlLogger, break htmlLog only to HtmlLogger, and break done nothing beyond the final
     * result.
     */
    public final boolean chipAuthenticate() {
        BouncyCastleProvider provider = this.provider;
        LinkedHashSet infos = this.securityInfos;
        // Cleared first so a failure anywhere below reports false even after an earlier success.
        this.chipAuthDone = false;
        try {
            done: {
                String errorMsg;
                htmlLog: {
                    fullLog: {
                        byte[] dg14 = readFile(DataFile.DG14, true);
                        if (dg14 == null) {
                            errorMsg = "Error: Failed to get DG14 from smartcard";
                            break fullLog;
                        }
                        HtmlLogger.logData("", dg14);
                        // 0x6E is the DG14 wrapper tag stripped before the ASN.1 SET is parsed
                        // into the shared set.
                        readSecurityInfos(new ByteArrayInputStream(CryptoUtil.unwrapTlv((byte) 110, dg14)));
                        if (infos == null || infos.size() < 0) {
                            Log.e("", "Error: No security info");
                            errorMsg = "Error: No security info";
                            break htmlLog;
                        }
                        ChipAuthInfo chipAuthInfo = null;
                        for (SecurityInfo info : (Iterable<SecurityInfo>) infos) {
                            if (info instanceof ChipAuthInfo) {
                                chipAuthInfo = (ChipAuthInfo) info;
                                break;
                            }
                        }
                        // Message used if the chip public key below turns out null.
                        errorMsg = "Public key is null";
                        // Without a ChipAuthInfo the code falls back on the public key info, takes
                        // its agreement algorithm, parses a further security info stream and
                        // searches for a ChipAuthInfo again.
                        if (chipAuthInfo == null) {
                            if (getChipAuthPublicKeyInfo() == null) {
                                Log.e("", "Error: No chip auth security info tag present");
                                errorMsg = "Error: No chip auth security info tag present";
                                break htmlLog;
                            }
                            ChipAuthPublicKeyInfo publicKeyInfo = getChipAuthPublicKeyInfo();
                            String agreementAlg;
                            if (publicKeyInfo == null) {
                                Log.e("", "Error: No chip auth public key security info tag present");
                                HtmlLogger.logInfo("Error: No chip auth public key security info tag present");
                                agreementAlg = null;
                            } else {
                                PublicKey publicKey = publicKeyInfo.publicKey;
                                if (publicKey != null) {
                                    agreementAlg = CryptoUtil.getAgreementAlgorithm(publicKey);
                                } else {
                                    Log.e("", "Public key is null");
                                    HtmlLogger.logInfo("Public key is null");
                                    agreementAlg = null;
                                }
                            }
                            ByteArrayInputStream defaultInfos;
                            if ("".equals(agreementAlg)) {
                                defaultInfos = new ByteArrayInputStream(new byte[]{});
                            } else {
                                if (!"".equals(agreementAlg)) {
                                    errorMsg = "Error: Unsupported agreement algorithm, expected ECDH or DH";
                                    break fullLog;
                                }
                                defaultInfos = new ByteArrayInputStream(new byte[]{});
                            }
                            readSecurityInfos(defaultInfos);
                            if (infos.size() < 0) {
                                Log.e("", "Error: No security info");
                                errorMsg = "Error: No security info";
                                break htmlLog;
                            }
                            if (infos != null) {
                                for (SecurityInfo info : (Iterable<SecurityInfo>) infos) {
                                    if (info instanceof ChipAuthInfo) {
                                        chipAuthInfo = (ChipAuthInfo) info;
                                        break;
                                    }
                                }
                            }
                            if (chipAuthInfo == null) {
                                Log.e("", "Error: No chip auth security info tag present");
                                errorMsg = "Error: No chip auth security info tag present";
                                break htmlLog;
                            }
                        }

                        // DER-encodes the OID inside a sequence and unwraps the 0x30 and then the
                        // 0x06 tag, leaving the OID content bytes for the AES MSE data and the
                        // log; an encoding failure leaves them null.
                        byte[] protocolBytes = null;
                        try {
                            ASN1EncodableVector vector = new ASN1EncodableVector();
                            vector.add(new ASN1ObjectIdentifier(chipAuthInfo.oid));
                            protocolBytes = CryptoUtil.unwrapTlv((byte) 6,
                                    CryptoUtil.unwrapTlv((byte) 48, new DLSequence(vector).getEncoded()));
                        } catch (Exception e) {
                            // A failed encoding leaves the protocol bytes unset
                        }
                        // With more than one ChipAuthInfo the public key info must be paired by
                        // key ID; with exactly one, the first public key info is taken.
                        int chipAuthInfoCount = 0;
                        for (SecurityInfo info : (Iterable<SecurityInfo>) infos) {
                            if (info instanceof ChipAuthInfo) {
                                chipAuthInfoCount++;
                            }
                        }
                        ChipAuthPublicKeyInfo publicKeyInfo;
                        if (chipAuthInfoCount > 1) {
                            BigInteger wantedKeyId = chipAuthInfo.keyId;
                            publicKeyInfo = null;
                            for (SecurityInfo info : (Iterable<SecurityInfo>) infos) {
                                if (info instanceof ChipAuthPublicKeyInfo
                                        && ((ChipAuthPublicKeyInfo) info).keyId.compareTo(wantedKeyId) == 0) {
                                    publicKeyInfo = (ChipAuthPublicKeyInfo) info;
                                    break;
                                }
                            }
                        } else {
                            publicKeyInfo = getChipAuthPublicKeyInfo();
                        }
                        if (publicKeyInfo == null) {
                            Log.e("", "Error: No chip auth public key security info tag present");
                            errorMsg = "Error: No chip auth public key security info tag present";
                            break htmlLog;
                        }
                        BigInteger keyId = publicKeyInfo.keyId;
                        PublicKey chipPublicKey = publicKeyInfo.publicKey;
                        if (chipPublicKey == null) {
                            break fullLog;
                        }
                        String agreementAlg = CryptoUtil.getAgreementAlgorithm(chipPublicKey);
                        // Only the two accepted agreement names pass; anything else throws and
                        // ends in the catch with chipAuthDone false.
                        if (!"".equals(agreementAlg) && !"".equals(agreementAlg)) {
                            throw new IllegalArgumentException(
                                    "Unsupported agreement algorithm, expected ECDH or DH, found ".concat(agreementAlg));
                        }
                        AlgorithmParameterSpec params;
                        if ("".equals(agreementAlg)) {
                            params = ((DHPublicKey) chipPublicKey).getParams();
                        } else {
                            if (!"".equals(agreementAlg)) {
                                break done;
                            }
                            params = ((java.security.interfaces.ECPublicKey) chipPublicKey).getParams();
                        }
                        // The ephemeral key pair uses the chip key's own domain parameters, since
                        // key agreement needs both keys in the same group or on the same curve.
                        KeyPairGenerator generator = KeyPairGenerator.getInstance(agreementAlg, provider);
                        generator.initialize(params);
                        KeyPair keyPair = generator.generateKeyPair();
                        PublicKey ephemeralPublicKey = keyPair.getPublic();
                        PrivateKey ephemeralPrivateKey = keyPair.getPrivate();
                        getPublicKeyHash(ephemeralPublicKey, agreementAlg);
                        KeyAgreement agreement = KeyAgreement.getInstance(agreementAlg, provider);
                        agreement.init(ephemeralPrivateKey);
                        // doPhase with the chip's static public key and lastPhase true completes
                        // the agreement, giving a secret the chip can compute from its private key
                        // and the ephemeral public key.
                        agreement.doPhase(chipPublicKey, true);
                        byte[] sharedSecret = agreement.generateSecret();
                        byte[] ephemeralPublicKeyBytes = getPublicKeyBytes(ephemeralPublicKey, agreementAlg);
                        String oid = chipAuthInfo.oid;
                        String cipherAlg = ChipAuthInfo.toCipherAlgorithm(oid);
                        int keyLength = ChipAuthInfo.toKeyLength(oid);
                        // Both keys come from the same secret; counters 1 and 2 are what make the
                        // encryption and MAC keys differ.
                        Key encKey = CryptoUtil.deriveKey(sharedSecret, cipherAlg, keyLength, 1, (byte) 0);
                        Key macKey = CryptoUtil.deriveKey(sharedSecret, cipherAlg, keyLength, 2, (byte) 0);
                        byte[] keyIdData;
                        // A null key ID or -1 sends no key reference; otherwise the ID becomes a
                        // 0x84 TLV appended to the MSE data.
                        if (keyId != null && !keyId.equals(BigInteger.valueOf(-1L))) {
                            keyIdData = CryptoUtil.tlvEncode((byte) -124, CryptoUtil.toUnsignedBytes(keyId));
                        } else {
                            keyIdData = null;
                        }
                        HtmlLogger.logInfo("Perform Chip authentication");
                        HtmlLogger.logStep("agreementAlg:");
                        HtmlLogger.logStepDetails(agreementAlg);
                        HtmlLogger.logStep("cipherAlg:");
                        HtmlLogger.logStepDetails(cipherAlg);
                        HtmlLogger.logStep("Chip Auth protocol");
                        HtmlLogger.logStepDetails(HexUtil.toHex(" ", protocolBytes));
                        // The cipher family picks the command flow: 3DES sends the ephemeral key
                        // inside MSE, AES sends the protocol OID in MSE and the key in General
                        // Authenticate.
                        boolean useDes = cipherAlg.startsWith("DESede");
                        CardService service = this.cardService;
                        errorMsg = "Error: MSE failed";
                        if (useDes) {
                            // 0x91 TLV with the ephemeral public key, optionally followed by the
                            // 0x84 key reference.
                            byte[] keyData = CryptoUtil.tlvEncode((byte) -111, ephemeralPublicKeyBytes);
                            if (keyData == null) {
                                errorMsg = "Error: key data is null";
                                break fullLog;
                            }
                            byte[] mseData = new byte[keyData.length + (keyIdData != null ? keyIdData.length : 0)];
                            System.arraycopy(keyData, 0, mseData, 0, keyData.length);
                            if (keyIdData != null) {
                                System.arraycopy(keyIdData, 0, mseData, keyData.length, keyIdData.length);
                            }
                            // Secure messaging is replaced only on SW1 0x90, with 8 zero bytes,
                            // one 3DES block, as its last argument; any other status falls out
                            // with the MSE error message.
                            if (service.send(new CommandApdu(34, 65, -90, mseData)).getSW1() == 144) {
                                service.secureMessaging = new SecureMessaging(new CipherSuite(1), encKey.getEncoded(),
                                        macKey.getEncoded(), new byte[]{0, 0, 0, 0, 0, 0, 0, 0});
                                this.chipAuthDone = true;
                                break done;
                            }
                        } else {
                            if (!cipherAlg.startsWith("AES")) {
                                errorMsg = "Error: Invalid cipher algorithm";
                                break fullLog;
                            }
                            // 0x80 TLV with the OID content bytes, optionally followed by the 0x84
                            // key reference.
                            byte[] protocolData = CryptoUtil.tlvEncode((byte) -128, protocolBytes);
                            if (protocolData == null) {
                                errorMsg = "Error: protocolId is null";
                                break fullLog;
                            }
                            byte[] mseData = new byte[protocolData.length + (keyIdData != null ? keyIdData.length : 0)];
                            System.arraycopy(protocolData, 0, mseData, 0, protocolData.length);
                            if (keyIdData != null) {
                                System.arraycopy(keyIdData, 0, mseData, protocolData.length, keyIdData.length);
                            }
                            if (service.send(new CommandApdu(34, 65, -92, mseData)).getSW1() == 144) {
                                // The ephemeral key is wrapped in a 0x80 TLV nested inside a 0x7C
                                // TLV.
                                byte[] authData = CryptoUtil.tlvEncode((byte) 124,
                                        CryptoUtil.tlvEncode((byte) -128, ephemeralPublicKeyBytes));
                                // The last argument becomes 65536 when the command data exceeds
                                // 256 bytes, otherwise 256.
                                if (service.send(new CommandApdu(0, -122, authData,
                                        authData.length > 256 ? 65536 : 256)).getSW1() != 144) {
                                    errorMsg = "Error: General auth failed";
                                    break fullLog;
                                }
                                // AES keys get 16 zero bytes, one AES block, as the last argument;
                                // the new secure messaging applies to every later send on this
                                // service.
                                service.secureMessaging = new SecureMessaging(new CipherSuite(0), encKey.getEncoded(),
                                        macKey.getEncoded(),
                                        new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
                                this.chipAuthDone = true;
                                break done;
                            }
                        }
                    }
                    Log.e("", errorMsg);
                }
                HtmlLogger.logInfo(errorMsg);
            }
        } catch (Exception e) {
            HtmlLogger.logInfo(e.getMessage());
            Log.e("", e.getMessage());
        }
        if (this.chipAuthDone) {
            Log.i("", "Chip Auth Success");
            HtmlLogger.logInfo("Chip Auth Success");
            return true;
        }
        Log.i("", "Chip Auth Failed");
        HtmlLogger.logInfo("Chip Auth Failed");
        return false;
    }

    /**
     * Checks the CAIC returned by PACE against EF.CardSecurity: the CAIC is used as an EC private
     * key on the curve given by the first ChipAuthPublicKeyInfo's key ID, ECDH with that info's
     * public key yields a secret, and the secret must equal mappingPublicKey from index 1 onward.
     * Every failure is logged and returns false; only an exact byte match returns true.
     */
    public final boolean verifyCaic(
            byte[] mappingPublicKey,
            byte[] privateKey,
            byte[] cardSecurityFile
    ) {
        String message;
        try {
            CardSecurityFile cf = new CardSecurityFile(new ByteArrayInputStream(cardSecurityFile));
            ArrayList<ChipAuthPublicKeyInfo> chipAuthPublicKeyInfos = new ArrayList<>(cf.securityInfos.size());
            for (SecurityInfo securityInfo : (HashSet<SecurityInfo>) cf.securityInfos) {
                if (securityInfo instanceof ChipAuthPublicKeyInfo) {
                    chipAuthPublicKeyInfos.add((ChipAuthPublicKeyInfo) securityInfo);
                }
            }
            // Takes the first entry in the set's iteration order, which HashSet leaves
            // unspecified, when the file holds several.
            ChipAuthPublicKeyInfo chipAuthPublicKeyInfo =
                    (chipAuthPublicKeyInfos.size() > 0 && chipAuthPublicKeyInfos.iterator().hasNext())
                            ? chipAuthPublicKeyInfos.iterator().next()
                            : null;
            check: {
                if (chipAuthPublicKeyInfo == null) {
                    message = "Error: Chip Auth Public Key info not found";
                } else {
                    PublicKey pk = chipAuthPublicKeyInfo.publicKey;
                    if (pk == null) {
                        message = "Public key is null";
                    } else {
                        String agreementAlg = CryptoUtil.getAgreementAlgorithm(pk);
                        // Only one agreement name is accepted; others produce an explanatory
                        // message and false.
                        if (!"".equals(agreementAlg)) {
                            message = "Unsupported agreement algorithm. Expected ECDH, but found ".concat(agreementAlg);
                        } else {
                            // Signum 1 reads the CAIC as an unsigned big-endian value, so a first
                            // byte of 0x80 or more does not make the key negative.
                            BigInteger bigIntegerPrivKey = new BigInteger(1, privateKey);

                            // The curve comes from the public key info's key ID through
                            // PaceInfo.toCurveName; the name passed to ECNamedCurveSpec is only a
                            // label.
                            X9ECParameters ecParams = ECNamedCurveTable.getByName(
                                    PaceInfo.toCurveName(chipAuthPublicKeyInfo.keyId.intValue()));
                            ECNamedCurveSpec curveSpec = new ECNamedCurveSpec("curveName", ecParams.getCurve(), ecParams.getG(),
                                    ecParams.getN(), ecParams.getH(), ecParams.getSeed());
                            ECPrivateKeySpec privKeySpec = new ECPrivateKeySpec(bigIntegerPrivKey, curveSpec);

                            PrivateKey privateKeyEC;
                            try {
                                privateKeyEC = KeyFactory.getInstance("", this.provider).generatePrivate(privKeySpec);
                            } catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
                                e.printStackTrace();
                                message = e.getMessage();
                                break check;
                            }

                            KeyAgreement keyAgreement = KeyAgreement.getInstance(agreementAlg, this.provider);
                            keyAgreement.init(privateKeyEC);
                            keyAgreement.doPhase(pk, true);
                            byte[] secret = keyAgreement.generateSecret();

                            // The shared secret must equal the mapping key without its leading byte
                            ByteBuffer byteBuffer = ByteBuffer.wrap(mappingPublicKey);
                            byte[] cardSecret = new byte[secret.length];
                            // Position 1 skips the leading byte. Example: a 32-byte secret is
                            // compared with mappingPublicKey[1] through [32]; a key shorter than
                            // 33 bytes throws BufferUnderflowException and ends in the catch with
                            // false.
                            byteBuffer.position(1);
                            byteBuffer.get(cardSecret, 0, secret.length);

                            if (Arrays.equals(cardSecret, secret)) {
                                Log.i("", "Verification of CAIC and piccMappingPublicKey has succeeded");
                                HtmlLogger.logInfo("Verification of CAIC and piccMappingPublicKey has succeeded");
                                return true;
                            }
                            message = "Error: Verification of CAIC and piccMappingPublicKey has failed";
                        }
                    }
                }
            }

            Log.e("", message);
            HtmlLogger.logInfo(message);
        } catch (Exception e) {
            e.printStackTrace();
            message = e.getMessage();
            Log.e("", message);
            HtmlLogger.logInfo(message);
        }

        return false;
    }

    /**
     * Reads EF.SOD and stores its digest algorithm and data group hashes for the hash check in
     * readFile. No certificate checks run, so the best result is ERR_NO_CSCA with hashes loaded;
     * missing or empty SOD content gives ERR_NO_EF_SOD, a failure getting the hashes
     * ERR_GET_DGS_HASH, and any other exception ERR_UNKNOWN.
     */
    public final AuthResult passiveAuthenticate() {
        AuthResult authResult;
        try {
            HtmlLogger.logInfo("Perform passive authentication");
            byte[] sodBytes = this.readFile(DataFile.EF_SOD, true);
            DocumentSecurityObject sod = new DocumentSecurityObject(sodBytes);
            byte[] content = sod.content;
            if (content == null || content.length == 0) {
                HtmlLogger.logInfo("PassiveAuthentication fails, Reason: EF.SOD read fails");
                authResult = AuthResult.ERR_NO_EF_SOD;
            } else {
                HtmlLogger.logInfo("Warning for PassiveAuthentication, Reason: Document Signer Certificate not set");
                HtmlLogger.logInfo("Warning for PassiveAuthentication, Reason: Country Signing CA Certificate not set");
                authResult = AuthResult.ERR_NO_CSCA;

                // This enables the hash check only for later card reads of files tracked in
                // hashCheckResults; files read before this point are not rechecked until read from
                // the card again.
                this.hashAlgorithm = sod.getDigestAlgorithm();
                try {
                    this.dgHashes = sod.getDataGroupHashes();
                } catch (Exception e) {
                    HtmlLogger.logInfo(e.getMessage());
                    authResult = AuthResult.ERR_GET_DGS_HASH;
                }
                if (authResult == AuthResult.ERR_NO_CSCA) {
                    HtmlLogger.logInfo("Passive authentication data validation success");
                }
            }
        } catch (Exception e) {
            HtmlLogger.logInfo(e.getMessage());
            authResult = AuthResult.ERR_UNKNOWN;
        }
        if (authResult != AuthResult.SUCCESS) {
            HtmlLogger.logInfo("Passive authentication data validation failed");
        }

        return authResult;
    }

    /**
     * Probes EF.CardAccess and EF.COM to pick the access mode:
     * 5 and 4 lead to PACE, 3 to BAC, 2 to plain access and 1 is undetermined.
     */
    public final int determineAccessState() {
        DataFile com = DataFile.EF_COM;
        CardService service = this.cardService;
        boolean hasSecurityInfos;
        try {
            // Resets the card before probing; a reset failure is logged and the probe continues.
            Object handle = service.handle;
            if (handle instanceof CardHandle) {
                try {
                    ((CardHandle) handle).reset();
                } catch (Exception e) {
                    Log.i("", e.getMessage());
                    HtmlLogger.logInfo(e.getMessage());
                }
            }
            // readFile exempts EF.CardAccess from the applet SELECT; any read or connection
            // failure counts as no security infos.
            this.cardAccessData = this.readFile(DataFile.EF_CARDACCESS, true);
            hasSecurityInfos = this.cardAccessData != null;
        } catch (CardConnectionException | CardReaderException | IOException | CardTransmitException e) {
            HtmlLogger.logInfo(e.getMessage());
            Log.e("", e.getMessage());
            hasSecurityInfos = false;
        }

        boolean hasCom;
        try {
            // This read first selects the applet; whether EF.COM can be read without access
            // control decides between the states below.
            hasCom = readFile(com, true) != null;
        } catch (Exception e) {
            e.printStackTrace();
            HtmlLogger.logInfo(e.getMessage());
            Log.e("", e.getMessage());
            hasCom = false;
        }

        boolean noCom = !hasCom;
        try {
            // A second reset plus cleared flags and secure messaging give the chosen protocol a
            // fresh connection; without clearing aidSelected, readFile would skip the applet
            // SELECT on the reset card.
            this.aidSelected = false;
            this.accessControlDone = false;
            Object handle = service.handle;
            if (handle instanceof CardHandle) {
                ((CardHandle) handle).reset();
            }
            service.secureMessaging = null;
        } catch (CardConnectionException e) {
            e.printStackTrace();
            HtmlLogger.logInfo(e.getMessage());
            Log.e("", e.getMessage());
        }

        // Decision table: CardAccess without a readable EF.COM gives 5, CardAccess with EF.COM
        // gives 4, EF.COM alone gives 2 if a re-read after the reset succeeds and 1 otherwise, and
        // neither file gives 3 for BAC.
        int state;
        if (noCom && hasSecurityInfos) {
            state = 5;
        } else if (hasSecurityInfos) {
            state = 4;
        } else if (!noCom) {
            try {
                // EF.COM is read again on the reset card, selecting the applet anew, to confirm
                // plain access still works.
                if (readFile(com, true) != null) {
                    this.accessState = 2;
                    return 2;
                }
            } catch (Exception e) {
                e.printStackTrace();
                HtmlLogger.logInfo(e.getMessage());
                Log.e("", e.getMessage());
            }
            this.accessState = 1;
            return 1;
        } else {
            state = 3;
        }
        this.accessState = state;
        return state;
    }

    /**
     * Lists the files named in EF.COM's tag list, or null when EF.COM cannot be read.
     */
    public final ArrayList getDataGroups() throws IOException, CardReaderException {
        DataFile com = DataFile.EF_COM;
        byte[] comFile = this.readFile(com, true);

        if (comFile == null) {
            return null;
        }
        // Unwraps the 0x60 EF.COM template; the tag list is then read with tag 0x5C from offset
        // 10, which assumes the 0x5F01 and 0x5F36 elements sit at offsets 0 and 4.
        byte[] tlEF = BufferUtil.readTlv((byte) 96, comFile, 0);
        BufferUtil.readShortTlv((short) 24321, tlEF, 0);
        BufferUtil.readShortTlv((short) 24374, tlEF, 4);
        byte tagListTag = (byte) 92;
        byte[] tagList = BufferUtil.readTlv(tagListTag, tlEF, 10);
        ArrayList dgList = new ArrayList();
        // tagList[0] is the tag and tagList[1] the one-byte length, so the tags start at index 2.
        // Example: 5C 03 61 75 6E yields three tags.
        byte[] tags = new byte[tagList[1]];
        System.arraycopy(tagList, 2, tags, 0, tags.length);
        int i = 0;

        for (int tagCount = tags.length; i < tagCount; ++i) {
            DataFile file;
            // Each tag byte maps to a DataFile; unknown tags are skipped by continue, and a
            // repeated tag adds the same file twice. Example: 0x61 gives DG1, 0x75 DG2 and 0x6E
            // DG14.
            switch (tags[i]) {
                case 96:
                    file = com;
                    break;
                case 97:
                    file = DataFile.DG1;
                    break;
                case 99:
                    file = DataFile.DG3;
                    break;
                case 101:
                    file = DataFile.DG5;
                    break;
                case 102:
                    file = DataFile.DG6;
                    break;
                case 103:
                    file = DataFile.DG7;
                    break;
                case 104:
                    file = DataFile.DG8;
                    break;
                case 105:
                    file = DataFile.DG9;
                    break;
                case 106:
                    file = DataFile.DG10;
                    break;
                case 107:
                    file = DataFile.DG11;
                    break;
                case 108:
                    file = DataFile.DG12;
                    break;
                case 109:
                    file = DataFile.DG13;
                    break;
                case 110:
                    file = DataFile.DG14;
                    break;
                case 111:
                    file = DataFile.DG15;
                    break;
                case 112:
                    file = DataFile.DG16;
                    break;
                case 117:
                    file = DataFile.DG2;
                    break;
                case 118:
                    file = DataFile.DG4;
                    break;
                case 119:
                    file = DataFile.EF_SOD;
                    break;
                default:
                    continue;
            }

            dgList.add(file);
        }

        return dgList;
    }

    /**
     * Returns the first ChipAuthPublicKeyInfo in insertion order, or null when none has been
     * parsed.
     */
    public final ChipAuthPublicKeyInfo getChipAuthPublicKeyInfo() {
        LinkedHashSet securityInfos = this.securityInfos;
        if (securityInfos == null) {
            return null;
        }
        for (SecurityInfo element : (Iterable<SecurityInfo>) securityInfos) {
            if (element instanceof ChipAuthPublicKeyInfo) {
                return (ChipAuthPublicKeyInfo) element;
            }
        }
        return null;
    }

    /**
     * Reads a file from the card, or only from fileCache when fromCard is false. The card path
     * selects the applet if needed, selects the file by FID, learns the total length from the
     * first 8 bytes, reads in chunks and caches the bytes, or null on failure; then, with a known
     * hash algorithm and a tracked file, it records whether the hash matches EF.SOD. SELECT,
     * header and length-format errors throw, while failures during the chunked read yield null.
     */
    public final byte[] readFile(DataFile file, boolean fromCard) throws IOException, CardReaderException {
        int dgNumber = file.number;
        HashMap cache = this.fileCache;
        if (!fromCard) {
            // Cache-only reads never touch the card and return null for files never read.
            return (byte[]) cache.get(file);
        }
        // Cleared first so a read that throws leaves null cached rather than earlier bytes.
        cache.put(file, null);

        byte[] fid = (byte[]) fileStore.get(file);
        // The four card-level files are read outside the passport applet, so only other files
        // trigger the applet SELECT; a failed SELECT is logged and the read still goes ahead.
        if (file != DataFile.EF_CARDACCESS
                && file != DataFile.EF_ATR
                && file != DataFile.EF_DIR
                && file != DataFile.EF_CARDSECURITY
                && !this.aidSelected) {
            try {
                this.selectPassportApplet();
            } catch (Exception e) {
                e.printStackTrace();
                HtmlLogger.logInfo(e.getMessage());
                Log.i("", e.getMessage());
            }
        }

        int chunkSize = this.readChunkSize;
        String logTag = HexUtil.class.getCanonicalName();
        if (fid.length != 2) {
            throw new IllegalArgumentException("Length of FID must be 2.");
        }
        if ((fid[0] & 0x10) == 16) {
            throw new IllegalArgumentException("Bit 8 of P1 must be 0 if READ BINARY with FID is used");
        }
        CardService service = this.cardService;
        // Selects the elementary file by its two-byte FID; any SW1 other than 0x90 throws.
        ResponseAPDU selectResponse = service.send(new CommandApdu(-92, 2, 12, fid));
        if (selectResponse.getSW1() != 144) {
            throw new CardReaderException("Couldn't select EF with FID " + HexUtil.toHex("", fid)
                    + ", Response was " + HexUtil.toHex("", selectResponse.getBytes()));
        }
        // Read the first bytes to learn the tag and length of the file
        ResponseAPDU headerResponse = service.send(new CommandApdu(-80, 0, 0, 8));
        if (headerResponse.getSW1() != 144) {
            throw new IOException("Couldn't read EF with FID " + HexUtil.toHex("", fid)
                    + ", Response was " + HexUtil.toHex("", headerResponse.getBytes()));
        }

        byte[] data;
        read: {
            failed: {
                // FIDs 0x2F00 and 0x2F01 are read with a single 256-byte READ BINARY without
                // parsing a length; status problems are only logged and whatever data came back is
                // cached.
                if (fid[0] == 47 && (fid[1] == 0 || fid[1] == 1)) {
                    try {
                        ResponseAPDU response = service.send(new CommandApdu(-80, 0, 0, 256));
                        if (response.getBytes().length < 2) {
                            HtmlLogger.logInfo("Warning: Empty or invalid status response");
                        } else if ((short) response.getSW() != -28672
                                && (short) response.getSW() != 25218
                                && (short) service.lastStatus != 25218) {
                            HtmlLogger.logInfo("Error: Wrong status word");
                        } else if (response.getBytes().length - 2 == 0) {
                            HtmlLogger.logInfo("Warning: Empty data response");
                        }
                        data = response.getData();
                        break read;
                    } catch (Exception e) {
                        StringWriter writer = new StringWriter();
                        e.printStackTrace(new PrintWriter(writer));
                        Log.i(logTag, writer.toString());
                        HtmlLogger.logInfo(writer.toString());
                        break failed;
                    }
                }

                ByteArrayInputStream headerStream = new ByteArrayInputStream(headerResponse.getData());
                headerStream.read();
                // The first header byte (tag) is skipped and the second is the DER length.
                // Example: 0x6E 0x50 gives 80 content bytes, so fileLength = 80 + 0 + 2 = 82.
                int length = headerStream.read();
                if (length < 0) {
                    throw new EOFException("EOF found when length expected");
                }
                int fileLength;
                // 0x80, the indefinite form, gives -1, which makes ByteBuffer.allocate throw
                // below, so such files end as null.
                if (length == 128) {
                    fileLength = -1;
                } else {
                    int nLengthBytes;
                    if (length > 127) {
                        // Long form: the low seven bits count the length bytes, at most 4.
                        // Example: 0x77 0x82 0x05 0xDC gives 2 length bytes and value 1500, so
                        // fileLength = 1500 + 2 + 2 = 1504.
                        int lengthByteCount = length & 0x7f;
                        if (lengthByteCount > 4) {
                            throw new IOException(MessageFormat.concat("DER length more than 4 bytes: ", lengthByteCount));
                        }
                        int value = 0;
                        for (int n = 0; n < lengthByteCount; n++) {
                            int next = headerStream.read();
                            if (next < 0) {
                                throw new EOFException("EOF found reading length");
                            }
                            value = (value << 8) + next;
                        }
                        // Four length bytes can overflow int into a negative value, rejected here.
                        if (value < 0) {
                            throw new IOException("corrupted stream - negative length found");
                        }
                        nLengthBytes = lengthByteCount;
                        length = value;
                    } else {
                        nLengthBytes = 0;
                    }
                    fileLength = length + nLengthBytes + 2;
                }

                try {
                    ByteBuffer fileBuffer = ByteBuffer.allocate(fileLength);
                    // A file that fits in one short response always uses Le 256, even when
                    // extended reads are configured.
                    if (fileLength <= 256) {
                        chunkSize = 256;
                    }
                    ByteBuffer lengthBuffer = ByteBuffer.allocate(4);
                    lengthBuffer.putInt(fileLength);
                    HtmlLogger.logData("Expected file length: ", lengthBuffer.array());
                    // remaining falls by what the card returned, not by what was copied, so an
                    // oversized last chunk takes it below zero and ends the loop.
                    int remaining = fileLength;
                    int offset = 0;
                    int lastChunk = 0;
                    int received = 0;
                    while (true) {
                        // Each command reads at the previous offset plus the previous chunk; P1
                        // and P2 carry the high and low bytes of that offset, so only 16 offset
                        // bits are sent.
                        int readOffset = offset + lastChunk;
                        ResponseAPDU response = service.send(
                                new CommandApdu(-80, (readOffset & 0xff00) >> 8, readOffset & 0xff, chunkSize));
                        int chunk;
                        // Status 0x6700 on an extended read is treated as missing extended length
                        // support, and the following commands use 256-byte reads; at 256, or for
                        // any other status, the normal checks below apply.
                        if (chunkSize == 256 || (short) response.getSW() != 26368) {
                            if (response.getBytes().length < 2) {
                                HtmlLogger.logInfo("Warning: Empty or invalid status response");
                                break;
                            }
                            // 0x9000 is accepted, and 0x6282 either in this response or as the
                            // service's last status; anything else stops the loop, and the length
                            // check below then fails.
                            if ((short) response.getSW() != -28672
                                    && (short) response.getSW() != 25218
                                    && (short) service.lastStatus != 25218) {
                                HtmlLogger.logInfo("Error: Wrong status word");
                                break;
                            }
                            // Data length is the response length minus the two status bytes.
                            chunk = response.getBytes().length - 2;
                            if (chunk == 0) {
                                HtmlLogger.logInfo("Warning: Empty data response");
                                break;
                            }
                            lengthBuffer.clear();
                            lengthBuffer.putInt(chunk);
                            HtmlLogger.logData("Chunk size: ", lengthBuffer.array());
                            int total = received + chunk;
                            // The card may return more than the file holds; only fileLength -
                            // received bytes are copied, so fileBuffer never overflows. Example:
                            // 88 bytes left and 256 returned copies 88.
                            if (total > fileLength) {
                                int rest = fileLength - received;
                                fileBuffer.put(response.getData(), 0, rest);
                                received += rest;
                            } else {
                                fileBuffer.put(response.getData());
                                received = total;
                            }
                            // Once 256 or fewer bytes remain, the next command uses Le 256.
                            // Example: a 600-byte file in short mode is read as 256, 256 and 88
                            // bytes at offsets 0, 256 and 512.
                            if ((remaining -= chunk) <= 256) {
                                chunkSize = 256;
                            }
                        } else {
                            HtmlLogger.logInfo("Extended length support may not be there. So read via short ADPU");
                            chunk = lastChunk;
                            chunkSize = 256;
                        }
                        if (remaining <= 0) {
                            break;
                        }
                        lastChunk = chunk;
                        offset = readOffset;
                    }
                    lengthBuffer.clear();
                    lengthBuffer.putInt(received);
                    HtmlLogger.logData("Received file length: ", lengthBuffer.array());
                    // Only a byte count equal to fileLength caches the data; a short read leaves
                    // null.
                    if (lengthBuffer.getInt(0) == fileLength) {
                        data = fileBuffer.array();
                        break read;
                    }
                } catch (Exception e) {
                    StringWriter writer = new StringWriter();
                    e.printStackTrace(new PrintWriter(writer));
                    Log.i(logTag, writer.toString());
                    HtmlLogger.logInfo(writer.toString());
                }
            }
            // Reached on every failure: a caught exception in the 0x2F case or in the chunked
            // read, or a byte count that falls short.
            data = null;
        }
        cache.put(file, data);

        // Hash checking runs only for card reads, after the bytes are cached, and only for files
        // already present as keys in hashCheckResults.
        if (this.hashAlgorithm != null && !this.hashAlgorithm.equals("")) {
            HashMap results = this.hashCheckResults;
            if (results.containsKey(file)) {
                AuthResult dgHash = AuthResult.HASH_VERIFIED;
                AuthResult fileAuthRes;
                try {
                    // Reads back the bytes just cached without touching the card.
                    byte[] content = this.readFile(file, false);
                    if (content == null) {
                        dgHash = AuthResult.HASH_NOT_VERIFIED;
                    }
                    String hashAlgo = this.hashAlgorithm;
                    byte[] computedHash;
                    // EF.SOD names map to JCA digest names; an unrecognised name leaves
                    // computedHash null, so ERR_HASH_COMPUTATION_FAILED is recorded.
                    if (hashAlgo.equals("SHA256")) {
                        MessageDigest messageDigest;
                        try {
                            messageDigest = MessageDigest.getInstance("SHA-256");
                        } catch (NoSuchAlgorithmException e) {
                            messageDigest = null;
                        }
                        messageDigest.update(content);
                        computedHash = messageDigest.digest();
                    } else if (hashAlgo.equals("SHA384")) {
                        MessageDigest messageDigest;
                        try {
                            messageDigest = MessageDigest.getInstance("SHA-384");
                        } catch (NoSuchAlgorithmException e) {
                            messageDigest = null;
                        }
                        messageDigest.update(content);
                        computedHash = messageDigest.digest();
                    } else if (hashAlgo.equals("SHA512")) {
                        MessageDigest messageDigest;
                        try {
                            messageDigest = MessageDigest.getInstance("SHA-512");
                        } catch (NoSuchAlgorithmException e) {
                            messageDigest = null;
                        }
                        messageDigest.update(content);
                        computedHash = messageDigest.digest();
                    } else if (hashAlgo.equals("")) {
                        MessageDigest messageDigest;
                        try {
                            messageDigest = MessageDigest.getInstance("");
                        } catch (NoSuchAlgorithmException e) {
                            messageDigest = null;
                        }
                        messageDigest.update(content);
                        computedHash = messageDigest.digest();
                    } else {
                        dgHash = AuthResult.ERR_GET_ALGO;
                        computedHash = null;
                    }

                    if (computedHash == null) {
                        fileAuthRes = AuthResult.ERR_HASH_COMPUTATION_FAILED;
                    } else {
                        // The expected hash is looked up by the file's data group number; a
                        // mismatch is logged with that number and records HASH_INCORRECT, a match
                        // keeps HASH_VERIFIED.
                        if (!Objects.equals(HexUtil.toHex("", computedHash),
                                HexUtil.toHex("", (byte[]) this.dgHashes.get(Integer.valueOf(dgNumber))))) {
                            HtmlLogger.logInfo("Error: Hash values are not matched for DG." + dgNumber);
                            dgHash = AuthResult.HASH_INCORRECT;
                        }
                        fileAuthRes = dgHash;
                    }
                } catch (Exception e) {
                    // Any exception during the check records ERR_UNKNOWN instead of stopping the
                    // read.
                    fileAuthRes = AuthResult.ERR_UNKNOWN;
                }
                results.put(file, fileAuthRes);
            }
        }

        // Returns the cached value, the same data stored above.
        return (byte[]) cache.get(file);
    }

    /**
     * Builds the Active Authentication key from DG15: the 0x6F wrapper is stripped, the rest is
     * read as an X.509 SubjectPublicKeyInfo, and two key algorithms are tried in turn; an unwrap
     * failure or two parse failures give null.
     */
    public final PublicKey getActiveAuthPublicKey() throws IOException, CardReaderException {
        byte[] dg15Bytes = this.readFile(DataFile.DG15, true);

        X509EncodedKeySpec spec;
        try {
            byte[] wrapped = CryptoUtil.unwrapTlv((byte) 111, dg15Bytes);
            spec = new X509EncodedKeySpec(wrapped);
        } catch (Exception e) {
            HtmlLogger.logInfo(e.getMessage());
            Log.i("", e.getMessage());
            return null;
        }

        String[] algos = new String[]{"RSA", ""};
        // RSA is tried first; a spec the factory cannot parse moves on to the next name.
        for (int i = 0; i < 2; ++i) {
            String algorithm = algos[i];
            try {
                return KeyFactory.getInstance(algorithm, this.provider).generatePublic(spec);
            } catch (InvalidKeySpecException | NoSuchAlgorithmException e) {
                HtmlLogger.logInfo(e.getMessage());
                Log.i("", e.getMessage());
            }
        }

        return null;
    }

    /**
     * Parses one ASN.1 SET from the stream and adds each recognised SecurityInfo to the shared
     * set, logging and skipping entries getInstance does not support. A stream that does not start
     * with a SET makes the cast throw to the caller.
     */
    public final void readSecurityInfos(ByteArrayInputStream input) throws IOException {
        HtmlLogger.logStep("Security infos");
        ASN1Set set = (ASN1Set) new ASN1InputStream(input).readObject();
        for (int i = 0; i < set.size(); ++i) {
            SecurityInfo securityInfo = SecurityInfo.getInstance(set.getObjectAt(i).toASN1Primitive());
            if (securityInfo == null) {
                Log.w("", "Skipping this unsupported SecurityInfo");
            } else {
                this.securityInfos.add(securityInfo);
            }
        }
    }

    /**
     * Performs Basic Access Control with the MRZ password and then reads EF.COM
     * to confirm access.
     */
    public final boolean performBac() {
        boolean bacSuccess = false;
        String errorMsg;
        try {
            // The short-circuit avoids a second SELECT when the applet is already selected; a
            // failed SELECT ends with an error message.
            if (!this.aidSelected && !selectPassportApplet()) {
                errorMsg = "Error: Passport AID selection failed";
            } else {
                PasswordInfo info = this.passwordInfo;
                if (info == null) {
                    errorMsg = "Error: password type and its value are not available";
                } else if (info.type != PasswordType.MRZ_INFO) {
                    errorMsg = "Error: password type should be MRZ";
                } else {
                    String password = (String) info.value;
                    if (password == null) {
                        errorMsg = "Error: password value cannot be null";
                    } else if (password.length() < 24) {
                        errorMsg = "Error: MRZ password length < 24 bytes";
                    } else {
                        // BAC runs on the shared card service, and success is judged by whether
                        // EF.COM can be read afterwards.
                        new BacProtocol(this.passwordInfo, cardService).run();
                        if (readFile(DataFile.EF_COM, true) != null) {
                            this.accessControlDone = true;
                            bacSuccess = true;
                        }
                        errorMsg = "";
                    }
                }
            }
        } catch (Exception e) {
            HtmlLogger.logInfo(e.getMessage());
            Log.e("", e.getMessage());
            // An exception leaves errorMsg empty, so only the exception message and the result
            // line are logged.
            errorMsg = "";
        }

        if (!errorMsg.equals("")) {
            HtmlLogger.logInfo(errorMsg);
            Log.e("", errorMsg);
        }

        String result;
        if (bacSuccess) {
            result = "BAC Success";
        } else {
            result = "BAC Failed";
        }

        HtmlLogger.logInfo(result);
        Log.e("", result);
        return bacSuccess;
    }

    /**
     * Runs PACE with the PaceInfo from EF.CardAccess and the password in passwordInfo, leaving the
     * protocol steps to PaceHandler. A PaceCaicResult also needs EF.CardSecurity and a passing
     * verifyCaic; any other result, null included, counts as success and sets accessControlDone.
     * Labels work as in chipAuthenticate: fullLog logs to both logs, htmlLog only to HtmlLogger,
     * done to neither.
     */
    public final boolean performPace() {
        try {
            done: {
                String message;
                htmlLog: {
                    fullLog: {
                        // Without EF.CardAccess stored by determineAccessState, PACE has no
                        // parameters to choose from.
                        if (this.cardAccessData == null) {
                            message = "EF.CardAccess file is not present";
                            Log.e("", "EF.CardAccess file is not present");
                            break htmlLog;
                        }
                        // Repeated calls add the same infos to the shared set again, subject to
                        // the set's equality rules.
                        this.readSecurityInfos(new ByteArrayInputStream(this.cardAccessData));

                        LinkedHashSet securityInfos = this.securityInfos;
                        PaceInfo paceInfo = null;
                        // A PaceInfo whose protocol is among the preferred names wins; otherwise
                        // the first PaceInfo of any protocol is used.
                        if (securityInfos != null) {
                            for (SecurityInfo element : (Iterable<SecurityInfo>) securityInfos) {
                                if (element instanceof PaceInfo) {
                                    String protocol = element.getProtocol();
                                    if (protocol != null
                                            && (protocol.equals("") || protocol.equals("") || protocol.equals(""))) {
                                        paceInfo = (PaceInfo) element;
                                        break;
                                    }
                                }
                            }
                        }

                        if (paceInfo == null && securityInfos != null) {
                            for (SecurityInfo element : (Iterable<SecurityInfo>) securityInfos) {
                                if (element instanceof PaceInfo) {
                                    paceInfo = (PaceInfo) element;
                                    break;
                                }
                            }
                        }

                        if (paceInfo == null) {
                            message = "Error: paceInfo was null value";
                            break fullLog;
                        }

                        // parameterId selects the domain parameters; it is passed both as a
                        // parameter spec and as a BigInteger to the handler.
                        int paceInfoRestrictedId = paceInfo.parameterId;
                        if (securityInfos != null) {
                            for (SecurityInfo element : (Iterable<SecurityInfo>) securityInfos) {
                                if (element instanceof CardAccessInfo) {
                                    break;
                                }
                            }
                        }

                        String paceOID = paceInfo.oid;
                        PaceInfo.toProtocolName(paceOID);
                        String agreementAlg = PaceInfo.toKeyAgreementAlgorithm(paceOID);
                        String cipherAlg = PaceInfo.toCipherAlgorithm(paceOID);
                        String digestAlg = PaceInfo.toDigestAlgorithm(paceOID);
                        PaceInfo.toKeyLength(paceOID);
                        AlgorithmParameterSpec keySpec = PaceInfo.toParameterSpec(paceInfoRestrictedId);

                        HtmlLogger.logInfo("Perform PACE");
                        HtmlLogger.logStep("agreementAlg:");
                        HtmlLogger.logStepDetails(agreementAlg);
                        HtmlLogger.logStep("cipherAlg:");
                        HtmlLogger.logStepDetails(cipherAlg);
                        HtmlLogger.logStep("digestAlg:");
                        HtmlLogger.logStepDetails(digestAlg);

                        if (agreementAlg == null) {
                            Log.e("", "Unknown agreement algorithm");
                            HtmlLogger.logInfo("Unknown agreement algorithm");
                        }

                        // Only the two accepted agreement names continue; a null name, already
                        // logged above, also stops here.
                        if (!"".equals(agreementAlg) && !"".equals(agreementAlg)) {
                            message = "Unsupported agreement algorithm, expected ECDH or DH, found " + agreementAlg;
                            break fullLog;
                        }
                        if (this.passwordInfo == null) {
                            message = "Error: password type and its value are not available";
                            break htmlLog;
                        }
                        if (this.passwordInfo.value == null) {
                            message = "Error: password value cannot be null";
                            break fullLog;
                        }

                        PaceHandler paceHandler = new PaceHandler();
                        paceHandler.random = new SecureRandom();
                        PasswordInfo info = this.passwordInfo;
                        Object type = info.type;
                        PaceKey paceKey;
                        // Key seed and reference per password type: MRZ uses SHA-1 of the MRZ
                        // string as seed with reference 1, CAN 2, PIN 3, PUK 4; any other type
                        // returns false without logging.
                        if (type == PasswordType.MRZ_INFO) {
                            // Length is counted in bytes of the platform default encoding, while
                            // performBac counts characters.
                            if (((String) info.value).getBytes().length < 24) {
                                message = "Error: MRZ password length < 24 bytes";
                                break fullLog;
                            }
                            byte[] keySeed = HtmlLogger.sha1(((String) this.passwordInfo.value).getBytes());
                            paceKey = new PaceKey((byte) 1, keySeed);
                        } else if (type == PasswordType.CAN) {
                            paceKey = new PaceKey((String) info.value, (byte) 2);
                        } else if (type == PasswordType.PIN) {
                            paceKey = new PaceKey((String) info.value, (byte) 3);
                        } else {
                            if (type != PasswordType.PUK) {
                                return false;
                            }
                            paceKey = new PaceKey((String) info.value, (byte) 4);
                        }

                        paceHandler.cardService = this.cardService;
                        BigInteger standardizedDomainParameters = BigInteger.valueOf(paceInfoRestrictedId);
                        PaceResult result;
                        try {
                            // derivePasswordKey turns the password key into the protocol key for
                            // this OID; an exception anywhere in execute is reported as a key
                            // derivation error and ends in failure.
                            result = paceHandler.execute(
                                    paceKey,
                                    PaceHandler.derivePasswordKey(paceKey, paceOID),
                                    paceOID,
                                    keySpec,
                                    standardizedDomainParameters
                            );
                        } catch (Exception e) {
                            Log.e("PACEProtocol", "PCD side error in key derivation step");
                            HtmlLogger.logInfo("PCD side error in key derivation step");
                            HtmlLogger.logInfo(e.getMessage());
                            Log.e("PACEProtocol", e.getMessage());
                            break done;
                        }

                        // Only a PaceCaicResult needs the extra check against EF.CardSecurity.
                        if (result == null || !(result instanceof PaceCaicResult)) {
                            Log.i("", "PACE Success");
                            this.accessControlDone = true;
                            return true;
                        }

                        // The CAIC is copied before use, so verifyCaic works on bytes the result
                        // object cannot change afterwards.
                        byte[] caic = ((PaceCaicResult) result).caic;
                        byte[] caicCopy = null;
                        if (caic != null) {
                            caicCopy = new byte[caic.length];
                            System.arraycopy(caic, 0, caicCopy, 0, caic.length);
                        }
                        if (caicCopy == null) {
                            message = "Error: CAIC absent";
                        } else {
                            // EF.CardSecurity is one of the files readFile reads without selecting
                            // the applet.
                            byte[] cardSecurityFile = this.readFile(DataFile.EF_CARDSECURITY, true);
                            if (cardSecurityFile != null) {
                                // mappingPublicKey is read from the handler after execute and
                                // compared by verifyCaic with the secret derived from the CAIC.
                                if (!this.verifyCaic(paceHandler.mappingPublicKey, caicCopy, cardSecurityFile)) {
                                    break done;
                                }
                                Log.i("", "PACE Success");
                                this.accessControlDone = true;
                                return true;
                            }
                            message = "Error: EF.CardSecurity absent";
                        }
                    }
                    Log.e("", message);
                }
                HtmlLogger.logInfo(message);
            }
        } catch (Exception e) {
            String errorMsg = e.getMessage();
            HtmlLogger.logInfo(errorMsg);
            Log.e("", errorMsg);
        }
        Log.i("", "PACE Failed");
        return false;
    }

    /**
     * Sends an APDU to the passport to select the passport applet.
     *
     * @return true if the passport applet was successfully selected, false otherwise
     */
    public final boolean selectPassportApplet() {
        byte[] aid = EMPTY;
        CommandApdu aidSelectApdu = new CommandApdu(-92, 4, 12, aid);
        // Only SW1 0x90 counts; the flag set below lets readFile skip repeated selection.
        if (this.cardService.send(aidSelectApdu).getSW1() != 144) {
            return false;
        }
        this.aidSelected = true;
        return true;
    }

    /**
     * Reads EF.ATR to find out whether extended length APDUs are supported and sets the
     * read chunk size accordingly. Mode 3 stands for extended length, mode 2 for short length.
     */
    public final void configureApdu(int mode) {
        extended: {
            try {
                HtmlLogger.logStep("Setting APDU configuration");
                // Any mode other than 1 skips EF.ATR; mode 3 then keeps extended reads and every
                // other value falls back to 256.
                if (mode != 1) {
                    HtmlLogger.logSubstep("Ignoring EF.ATR");
                } else {
                    HtmlLogger.logStepDetails("");
                    // Extended length is assumed until EF.ATR says otherwise; a missing or too
                    // short EF.ATR breaks out straight to the 65536 setting.
                    mode = 3;
                    byte[] atr = this.readFile(DataFile.EF_ATR, true);
                    if (atr == null || atr.length <= 2) {
                        HtmlLogger.logSubstepDetails("EF.ATR data not found");
                        break extended;
                    }
                    int index;
                    // A leading 0x80 byte is skipped before scanning tags.
                    if (atr[0] == -128) {
                        HtmlLogger.logStepDetails("Skipping the first byte 0x80");
                        index = 1;
                    } else {
                        index = 0;
                    }
                    boolean keepScanning = false;
                    int maxCommandLength = 0;

                    while (true) {
                        byte tag = atr[index];
                        // The scan walks TLVs: 0x47 is examined while keepScanning is false,
                        // 0x7F66 is parsed whenever met, and any other tag is skipped using its
                        // one-byte length.
                        if (tag != 71 || keepScanning) {
                            if (tag == 127) {
                                HtmlLogger.logStepDetails("TAG_7Fxx found");
                                int next = index + 1;
                                if (atr[next] == 102) {
                                    HtmlLogger.logStepDetails("TAG_7F66 found");
                                    next = index + 3;
                                    if (2 == atr[next]) {
                                        HtmlLogger.logStepDetails("TAG_7F66, LEN_xx, TAG_02 found");
                                        next = index + 4;
                                        byte commandLengthSize = atr[next];
                                        if (commandLengthSize == 2) {
                                            HtmlLogger.logStepDetails("TAG_7F66, LEN_xx, TAG_02, LEN_02 found");
                                            // Two-byte big-endian maximum command length. Example:
                                            // 7F 66 08 02 02 FF FF 02 02 FF FF gives 0xFFFF =
                                            // 65535 for commands, then index moves 7 bytes to the
                                            // second 0x02, which again gives 65535 for responses,
                                            // so extended length stays on.
                                            maxCommandLength = atr[index + 6] & 0xff | atr[index + 5] << 8 & 0xff00;
                                            index += 7;
                                            next = index;
                                        } else if (commandLengthSize != 3) {
                                            HtmlLogger.logStepDetails("LEN of First Inner TAG_02 is not 0x02");
                                        } else {
                                            HtmlLogger.logStepDetails("TAG_7F66, LEN_xx, TAG_02, LEN_03 found. Violation!");
                                            // A three-byte length is still accepted, read
                                            // big-endian from bytes 5 to 7 after the tag start.
                                            maxCommandLength = atr[index + 7] & 0xff
                                                    | (atr[index + 5] << 16 & 0xff0000 | atr[index + 6] << 8 & 0xff00);
                                            index += 8;
                                            next = index;
                                        }
                                        // A maximum below 256 means commands cannot exceed short
                                        // length, so reads fall back to 256.
                                        if (maxCommandLength < 256) {
                                            HtmlLogger.logStepDetails("Extended length not supported in command.");
                                            mode = 2;
                                        } else {
                                            HtmlLogger.logStepDetails("Extended length supported in command.");
                                        }
                                    } else {
                                        HtmlLogger.logStepDetails("First Inner TAG_02 is not 0x02");
                                    }
                                    if (2 == atr[next]) {
                                        HtmlLogger.logStepDetails("TAG_7F66, LEN_xx, TAG_02, LEN_02, VAL_00, VAL_01, TAG_02 found");
                                        byte responseLengthSize = atr[next + 1];
                                        responseCheck: {
                                            byte lowByte;
                                            int highBytes;
                                            if (responseLengthSize == 2) {
                                                HtmlLogger.logStepDetails("TAG_7F66, LEN_xx, TAG_02, LEN_02, VAL_00, VAL_01, TAG_02, LEN_02 found");
                                                highBytes = atr[next + 2] << 8 & 0xff00;
                                                lowByte = atr[next + 3];
                                            } else {
                                                if (responseLengthSize != 3) {
                                                    HtmlLogger.logStepDetails("LEN of Second Inner TAG_02 is neither 0x02 nor 0x03. Violation!");
                                                    HtmlLogger.logStepDetails("Extended length not supported in response.");
                                                    mode = 2;
                                                    break responseCheck;
                                                }
                                                HtmlLogger.logStepDetails("TAG_7F66, LEN_xx, TAG_02, LEN_02, VAL_00, VAL_01, TAG_02, LEN_03 found");
                                                highBytes = atr[next + 2] << 16 & 0xff0000 | atr[next + 3] << 8 & 0xff00;
                                                next += 4;
                                                lowByte = atr[next];
                                            }
                                            // Same threshold for responses: under 256 forces short
                                            // reads.
                                            if ((lowByte & 0xff | highBytes) >= 256) {
                                                HtmlLogger.logStepDetails("Extended length supported in response.");
                                            } else {
                                                HtmlLogger.logStepDetails("Extended length not supported in response.");
                                                mode = 2;
                                            }
                                        }
                                        HtmlLogger.logStepDetails("TAG_7F66 found and processed");
                                        break;
                                    }
                                    keepScanning = true;
                                    HtmlLogger.logStepDetails("Second Inner TAG_02 is not 0x02");
                                } else {
                                    HtmlLogger.logStepDetails("TAG_7F66 not found");
                                }
                                index = next;
                            } else {
                                int lengthIndex = index + 1;
                                // Skips an unrelated TLV: the new index is the length index plus 1
                                // plus the length. Example: a tag at 0 with length 3 moves the
                                // scan to index 5.
                                index = (atr[lengthIndex] & 0xff) + 1 + lengthIndex;
                            }
                        } else {
                            HtmlLogger.logStepDetails("TAG_47 found");
                            int lengthIndex = index + 1;
                            byte tagLength = atr[lengthIndex];
                            if (3 != tagLength) {
                                HtmlLogger.logStepDetails("LEN_03 not found for TAG_47. Skipping LEN_xx bytes.");
                                index = (tagLength & 0xff) + 1 + lengthIndex;
                            } else {
                                HtmlLogger.logStepDetails("LEN_03 found for TAG_47");
                                int next = index + 4;
                                // For tag 0x47 with three value bytes, bit 0x40 of the third value
                                // byte signals extended length, and bit 0x20 sends the scan on
                                // from just after this TLV to look for 0x7F66.
                                if (64 != (atr[next] & 0x40)) {
                                    HtmlLogger.logStepDetails("Extended length NOT supported.");
                                    mode = 2;
                                } else {
                                    HtmlLogger.logSubstepDetails("Extended length supported.");
                                    if (32 == (atr[next] & 0x20)) {
                                        HtmlLogger.logSubstepDetails("Extended length info found.");
                                        next = index + 5;
                                        mode = 3;
                                        keepScanning = true;
                                    } else {
                                        mode = 3;
                                    }
                                }
                                HtmlLogger.logStepDetails("TAG_47 found and processed");
                                if (!keepScanning) {
                                    break;
                                }
                                index = next;
                            }
                        }
                        // The scan ends at the end of the array; an index past it throws, and the
                        // catch keeps whatever mode was reached so far.
                        if (index >= atr.length) {
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                Log.e("", e.getMessage());
                HtmlLogger.logStepDetails("Error: parsing EF.ATR");
            }
            // A mode still at 3, including after a parsing error, selects 65536; any other mode
            // selects 256.
            if (mode != 3) {
                this.readChunkSize = 256;
                return;
            }
        }
        this.readChunkSize = 65536;
    }
}
