/*
 * The passport-reader side of the app: the MRZ scanner, the chip reader and their results.
 */
package idbox;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import app.annotation.HtmlLogger;
import app.card.LicenseConfig;
import app.reader.handler.MultiReceiver;
import app.reader.CardHandle;
import app.reader.SmartCardReader;
import app.reader.handler.DataGroupResult;

import credentials.PasswordInfo;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.jmrtd.lds.icao.DG2File;
import org.jmrtd.lds.iso19794.FaceImageInfo;

import passport.AuthResult;
import passport.DataFile;
import passport.PassportReader;
import passport.PasswordType;

import app.mrz.MrzField;
import app.mrz.BaseMrzParser;
import app.mrz.scan.DocumentType;

import usb.UsbAccessManager;
import usb.scanner.MrzScanner;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.FileNotFoundException;

import java.util.HashMap;
import java.util.Map;

import rd.palib.ui.CaptureActivity;

public class BroadcastSender {

    // Passport reader statuses: no CCID reader on the bus (or no permission for it), setup not
    // done (no USB manager), licence not valid, no document on the reader, access control refused
    // or the chip read failed
    public static final int NO_READER = -203, NOT_SET_UP = -210, NO_LICENCE = -212, NO_DOCUMENT = -216, READ_FAILED = -206;

    public final Context context;
    public final String variant;
    public UsbManager usbManager;
    public UsbDevice device;
    public UsbDeviceConnection usbConnection;
    public int vendorId;
    public int productId;
    public boolean connected;

    public BroadcastSender(Context context, String variant) {
        this.context = context;
        this.variant = variant;
        this.paths = LicenseConfig.getInstance(variant, variant);
    }

    /** Finds the USB CCID reader and opens it (once): 0, or NOT_SET_UP or NO_READER. */
    public int checkConnection() {
        if (usbManager == null) {
            return NOT_SET_UP;
        }
        if (device != null && usbConnection != null && usbManager.getDeviceList().containsValue(device)) {
            return 0;
        }
        if (usbConnection != null) {
            usbConnection.close();
            usbConnection = null;
        }
        device = null;
        for (UsbDevice candidate : usbManager.getDeviceList().values()) {
            for (int i = 0; i < candidate.getInterfaceCount() && device == null; i++) {
                // The passport reader is the vendor 0x1FFA CCID reader, the one the ID-card side leaves.
                if (candidate.getVendorId() == 0x1FFA && candidate.getInterface(i).getInterfaceClass() == 0x0B) {
                    device = candidate;
                }
            }
        }
        if (device == null || !usbManager.hasPermission(device) || (usbConnection = usbManager.openDevice(device)) == null) {
            return NO_READER;
        }
        vendorId = device.getVendorId();
        productId = device.getProductId();
        connected = true;
        return 0;
    }

    /**
     * The reader's state. With a reader its status is the licence check, which refuses (NO_LICENCE):
     * the reader licence file is not shipped and is never decoded here.
     */
    public CardResult getStatus() {
        CardResult result = new CardResult();
        if (mrzScanner == null) {
            MrzScanner scanner = new MrzScanner(context);
            if (scanner.open()) {
                mrzScanner = scanner;
            }
        }
        result.mrzScannerPresent = mrzScanner != null;
        result.status = checkConnection();
        if (result.status == 0) {
            SmartCardReader reader = new SmartCardReader(context, device.getProductName(), device, 0);
            result.readerId = reader.getSerialNumber();
            result.name = reader.getReaderName();
            result.status = NO_LICENCE;
        }
        return result;
    }

    /** Writes the reader's id (its serial number) into buffer; its length, or a negative status. */
    public int getReaderId(byte[] buffer) {
        int status = checkConnection();
        if (status != 0) {
            return status;
        }
        byte[] id = new SmartCardReader(context, device.getProductName(), device, 0).getSerialNumber().getBytes(StandardCharsets.US_ASCII);
        int length = Math.min(id.length, buffer.length);
        System.arraycopy(id, 0, buffer, 0, length);
        return length;
    }

    /** "name#serial number" of the reader, or the negative status as text. */
    public String getReaderInfo() {
        int status = checkConnection();
        if (status != 0) {
            return String.valueOf(status);
        }
        SmartCardReader reader = new SmartCardReader(context, device.getProductName(), device, 0);
        return reader.getReaderName() + "#" + reader.getSerialNumber();
    }

    /**
     * Reads the chip on the reader: access control (BAC or PACE) with the MRZ key of the document
     * number and dates (yyMMdd), then what the options ask for. timeout (seconds) bounds each
     * exchange with the reader.
     */
    public ReadResult readChip(String documentNumber, String dateOfBirth, String dateOfExpiry, ReadOptions options, int timeout) {
        ReadResult result = new ReadResult();
        result.status = checkConnection();
        if (result.status != 0) {
            return result;
        }
        if (logging) {
            try {
                HtmlLogger.init(context);
            } catch (FileNotFoundException e) {
                HtmlLogger.enabled = false;
            }
        }
        SmartCardReader reader = new SmartCardReader(context, device.getProductName(), device, 0);
        if (timeout > 0) {
            reader.usbTransport.timeout = timeout * 1000;
        }
        try {
            CardHandle handle = reader.connect();
            if (handle == null) {
                result.status = NO_DOCUMENT;
                return result;
            }
            PassportReader passport = new PassportReader(handle);
            if ("Short".equals(options.readMode) || "Extended".equals(options.readMode)) {
                passport.configureApdu("Short".equals(options.readMode) ? 2 : 3);
            }
            StringBuilder number = new StringBuilder(documentNumber);
            while (number.length() < 9) {
                number.append('<');
            }
            passport.passwordInfo = new PasswordInfo(PasswordType.MRZ_INFO, number + checkDigit(number.toString())
                    + dateOfBirth + checkDigit(dateOfBirth) + dateOfExpiry + checkDigit(dateOfExpiry));
            if (!passport.authenticate()) {
                result.status = READ_FAILED;
                return result;
            }
            result.accessControl = passport.accessState;
            AuthResult passive = options.eac ? passport.passiveAuthenticate() : null;
            if (options.ca) {
                result.chipAuthResult = passport.chipAuthenticate() ? 1 : -1;
            }
            ArrayList groups = passport.getDataGroups();
            result.dg1 = options.verifyCertificates ? readGroup(passport, groups, DataFile.DG1) : null;
            result.facePhoto = options.chipAuth ? readGroup(passport, groups, DataFile.DG2) : null;
            if (result.facePhoto != null && result.facePhoto.status == 0) {
                FaceImageInfo face = new DG2File(new ByteArrayInputStream((byte[]) result.facePhoto.data))
                        .getFaceInfos().get(0).getFaceImageInfos().get(0);
                byte[] image = new byte[face.getImageLength()];
                new DataInputStream(face.getImageInputStream()).readFully(image);
                result.facePhoto.data = image;
            }
            result.dg11 = options.readDg11 ? readGroup(passport, groups, DataFile.DG11) : null;
            result.dg12 = options.readDg12 ? readGroup(passport, groups, DataFile.DG12) : null;
            result.dg13 = options.readDg13 ? readGroup(passport, groups, DataFile.DG13) : null;
            result.dg16 = options.readDg16 ? readGroup(passport, groups, DataFile.DG16) : null;
            if (passive != null) {
                result.passiveAuthResult = (passive == AuthResult.SUCCESS || passive == AuthResult.ERR_NO_CSCA)
                        && !passport.hashCheckResults.containsValue(AuthResult.HASH_INCORRECT) ? 1 : -1;
            }
            if (options.readDg14) {
                result.activeAuthResult = passport.activeAuthenticate() ? 1 : -1;
            }
        } catch (Exception e) {
            HtmlLogger.logInfo("Chip read failed: " + e.getMessage());
            result.status = READ_FAILED;
        } finally {
            try {
                reader.disconnect();
            } catch (RuntimeException e) {
                // not connected
            }
            if (logging) {
                HtmlLogger.flushLog();
                HtmlLogger.enabled = false;
            }
        }
        return result;
    }

    private static String checkDigit(String value) {
        return String.valueOf(BaseMrzParser.computeCheckDigit(value));
    }

    private static DataGroupResult readGroup(PassportReader passport, ArrayList groups, DataFile file) {
        DataGroupResult result = new DataGroupResult();
        result.status = -1;
        try {
            if (groups != null && groups.contains(file) && (result.data = passport.readFile(file, true)) != null) {
                result.status = 0;
            }
        } catch (Exception e) {
            HtmlLogger.logInfo(file + " not read: " + e.getMessage());
        }
        return result;
    }

    /**
     * Parses MRZ text whose lines each end in "\r" (or "\n"), as the scanner sends it, with the
     * first parser in BaseMrzParser.PARSERS whose layout shape fits the whole text. Returns its fields
     * by name, bad check digits and dates included (their parsed and state tell), and lists them in
     * text, one "name: value" line each, red where a check failed; null when no layout fits.
     */
    public static HashMap parseMrz(String mrz, SpannableStringBuilder text) {
        String lines = mrz.replace("\n", "\r");
        for (BaseMrzParser parser : BaseMrzParser.PARSERS) {
            if (!parser.config.shape.matcher(lines).find()) {
                continue;
            }
            HashMap fields = parser.parse(mrz);
            if (fields.isEmpty()) {
                continue;
            }
            for (Map.Entry entry : (Iterable<Map.Entry>) fields.entrySet()) {
                MrzField field = (MrzField) entry.getValue();
                if (field.isPresent()) {
                    int start = text.length();
                    text.append(entry.getKey().toString()).append(": ").append(field.value).append("\n");
                    if (field.parsed == 3 || !field.isValid()) {
                        text.setSpan(new ForegroundColorSpan(Color.RED), start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
            }
            return fields;
        }
        return null;
    }

    // The USB serial MRZ scanner that MainActivity.processMrz drives.
    public MrzScanner mrzScanner;

    /**
     * Starts the camera scan of a passport MRZ: CaptureActivity, for request 150, with the frame
     * overlay (0 none, 1 and 2 a header and footer pair, which then get the texts), whether the
     * first MRZ line is read too, the camera (0 back, 1 front, 2 back else front, 3 front else back)
     * and the timeout in seconds. The result comes to activity.onActivityResult.
     */
    public static void startCameraScan(int frame, String header, String footer, boolean mrz1Read, int cameraId, int timeout, Activity activity) {
        broadcast.BroadcastSender.instance = new broadcast.BroadcastSender(activity.getApplicationContext());
        Intent intent = new Intent(activity, CaptureActivity.class);
        intent.putExtra("DOC_TYPE", DocumentType.PASSPORT);
        intent.putExtra("Overlay", frame);
        if (frame == 1 || frame == 2) {
            intent.putExtra("Header", header);
            intent.putExtra("Footer", footer);
        }
        intent.putExtra("mrz1Enable", mrz1Read);
        intent.putExtra("facingCamera", cameraId);
        intent.putExtra("Timeout", timeout);
        activity.startActivityForResult(intent, 150);
    }

    // With logging on (SetLogging), each chip read is written to an HTML log.
    public boolean logging;

    // Tells the app, as the camera's "MRZCameraPA" does, the scanner's MRZ result under action.
    public void reportMrzResult(String action, String photoFile, String mrz1, String mrz2, String documentNumber,
            String dateOfBirth, String dateOfExpiry, int returnCode) {
        Intent intent = new Intent(action);
        intent.putExtra("documentNumber", documentNumber);
        intent.putExtra("dateOfBirth", dateOfBirth);
        intent.putExtra("dateOfExpiry", dateOfExpiry);
        intent.putExtra("mrz1", mrz1);
        intent.putExtra("mrz2", mrz2);
        intent.putExtra("ReturnCode", returnCode);
        intent.putExtra("photoW", photoFile);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    // The reader licence file's place: the LicenseConfig the card-reader side shares.
    public final LicenseConfig paths;
    // Asks the user for the readers' USB permission; the receiver watches for the reader's detach.
    public UsbAccessManager usbAccess;
    public MultiReceiver usbReceiver;

    /** The licence text into info[0]; the status: -12 without the licence file, else NO_LICENCE. */
    public int getLicenseInfo(String[] info) {
        if (!new File(paths.getLibraryPath()).exists()) {
            info[0] = "License file not found";
            return -12;
        }
        // The licence file is encrypted and is not decoded here, so it never counts as valid.
        info[0] = "License not valid";
        return NO_LICENCE;
    }
}
