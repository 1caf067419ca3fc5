/*
 * Handles each OCR result from the MRZ text analyzer for passports. It removes spaces, looks for
 * the two 44-character lines of a machine-readable zone, and keeps partial matches in the analyzer
 * across frames. Once both lines pass CheckDigit.verify, it extracts the document number, birth
 * date and expiry date. It then compresses the frame in imageInput to JPEG and hands everything to
 * the hosting CaptureActivity. If that hand-off throws, an error code is set as the activity
 * result and broadcast, and the activity finishes.
 */
package app.mrz.scan;

import android.content.Intent;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.util.Log;

import app.format.MessageFormat;
import support.CheckDigit;

import java.io.ByteArrayOutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import broadcast.BroadcastSender;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.mlkit.common.MlKitException;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.Text;
import app.mrz.model.Coordinates;
import rd.palib.mlkit.other.GraphicOverlay;
import rd.palib.ui.CaptureActivity;

public final class MrzResultHandler implements OnSuccessListener {
    public final InputImage imageInput;
    public final MrzTextAnalyzer analyzer;
    public final Coordinates coordinates;
    public final GraphicOverlay overlay;

    public MrzResultHandler(MrzTextAnalyzer mrzTextAnalyzer, Coordinates coordinates, GraphicOverlay graphicOverlay, InputImage imageInput) {
        this.analyzer = mrzTextAnalyzer;
        this.coordinates = coordinates;
        this.overlay = graphicOverlay;
        this.imageInput = imageInput;
    }

    @Override
    public final void onSuccess(Object obj) {
        Text result = (Text) obj;
        // This is cleared on every result. FrameProcessor analyzes a new frame only while finished
        // is false.
        this.analyzer.finished.set(false);
        ByteBuffer byteBuffer = this.imageInput.getByteBuffer();
        this.overlay.clearGraphics();
        // text is reset for every result, and then holds the normalized text of the current frame.
        this.analyzer.text = "";
        // Results are ignored once a zone has been validated, or when the text is empty after
        // spaces are removed.
        if (!this.analyzer.valid && result.getText().replaceAll(" ", "").compareTo("") != 0) {
            String withoutSpaces = result.getText().replaceAll(" ", "");
            Log.d("PAMRZ", "Success: " + this.analyzer.valid);
            if (!this.analyzer.valid) {
                // « is replaced by the filler character < before matching.
                this.analyzer.text = withoutSpaces.replaceAll("«", "<");
                Log.d("textrecog", "Buffer: " + this.analyzer.text);
                // attempts counts non-empty results across frames and decides when the relaxed
                // first-line pattern is used.
                this.analyzer.attempts += 1;
                Log.d("PAMRZ", "count: " + this.analyzer.attempts);
                if (this.analyzer.documentType == DocumentType.PASSPORT) {
                    // After 30 attempts a shorter first line is accepted
                    Matcher line1Matcher = Pattern.compile(this.analyzer.attempts < 30 ? "([PVC])([A-Z<_])([A-Z])([A-Z<_]{2})([A-Z<_]{20,39})" : "([PVC])([A-Z<_])([A-Z])([A-Z<_]{2})([A-Z<_]{10,39})").matcher(this.analyzer.text);
                    // Line two has 44 characters: document number (9), check digit, nationality
                    // (3), birth date (6), check digit, sex, expiry date (6), check digit,
                    // optional field (14), its check digit, and a final check digit.
                    Matcher line2Matcher = Pattern.compile("([0-9A-Z])([0-9A-Z<_]{8})([0-9<_])([A-Z])([A-Z<_]{2})([0-9<_]{6})([0-9<_])([FMX<_])([0-9<_]{6})([0-9<_])([0-9A-Z<_]{14})([0-9<_])([0-9<_])").matcher(this.analyzer.text);
                    // A complete line two found in an earlier frame is kept. Otherwise each frame
                    // tries again, and a miss clears it.
                    if (this.analyzer.mrzLine2.length() != 44) {
                        String message;
                        if (line2Matcher.find()) {
                            this.analyzer.mrzLine2 = line2Matcher.group(0);
                            Log.d("PAMRZ", "Matching L2 : " + this.analyzer.mrzLine2);
                            message = "Matching Line2 : Sucessed";
                        } else {
                            this.analyzer.mrzLine2 = "";
                            message = "Matching Line2 : Failed";
                        }
                        Log.d("PAMRZ", message);
                    }
                    if (this.analyzer.enabled) {
                        // Line one is searched for only while it is still empty.
                        if (this.analyzer.mrzLine1.compareTo("") == 0) {
                            if (line1Matcher.find()) {
                                this.analyzer.mrzLine1 = line1Matcher.group(0);
                                Log.d("PAMRZ", "Matching L1 : " + this.analyzer.mrzLine1);
                                // A match that starts with C is kept only when it begins with
                                // CIMMR.
                                if (this.analyzer.mrzLine1.startsWith("C") && !this.analyzer.mrzLine1.startsWith("CIMMR")) {
                                    this.analyzer.mrzLine1 = "";
                                }
                                // A short match is kept only if it ends in fillers; it is then
                                // padded by appending a run of < and cutting back to 44. Other
                                // short matches are discarded.
                                if (this.analyzer.mrzLine1.length() < 44) {
                                    // Pad a truncated first line with fillers up to 44 characters
                                    if (this.analyzer.mrzLine1.endsWith("<<<")) {
                                        this.analyzer.mrzLine1 = MessageFormat.concat(new StringBuilder(), this.analyzer.mrzLine1, "<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<");
                                        this.analyzer.mrzLine1 = this.analyzer.mrzLine1.substring(0, 44);
                                    } else {
                                        this.analyzer.mrzLine1 = "";
                                    }
                                }
                                if (this.analyzer.mrzLine1.compareTo("") != 0) {
                                    Log.d("PAMRZ", "Matching Line1 : Sucessed");
                                } else {
                                    Log.d("PAMRZ", "Matching Line1 : Failed");
                                }
                            } else {
                                this.analyzer.mrzLine1 = "";
                                Log.d("PAMRZ", "Matching Line1 : Failed");
                            }
                        }
                        // Partial results stay in the analyzer, so the next frame continues from
                        // them.
                        if (this.analyzer.mrzLine1.length() != 44 || this.analyzer.mrzLine2.length() != 44) {
                            Log.d("PAMRZ", "Check Size MRZ");
                            return;
                        }
                        // On a failed check only line two is cleared, so line one is reused with
                        // the next match of line two.
                        if (!CheckDigit.verify(this.analyzer.mrzLine2, this.analyzer.mrzLine1.substring(0, 1))) {
                            Log.d("textrecog", "Line1: " + this.analyzer.mrzLine1);
                            Log.d("textrecog", "Line2: " + this.analyzer.mrzLine2);
                            Log.d("textrecog", "Check digit failed");
                            this.analyzer.mrzLine2 = "";
                            return;
                        }
                    } else if (!CheckDigit.verify(this.analyzer.mrzLine2, "P") && !CheckDigit.verify(this.analyzer.mrzLine2, "V")) {
                        Log.d("textrecog", "Line2: " + this.analyzer.mrzLine2);
                        Log.d("textrecog", "Check digit failed");
                        this.analyzer.mrzLine2 = "";
                        return;
                    }
                    // Setting valid to true makes every later result stop at the outer check.
                    this.analyzer.valid = true;
                    Log.d("PAMRZ", "***** Success *****");
                    Log.d("PAMRZ", "Line1: " + this.analyzer.mrzLine1);
                    Log.d("PAMRZ", "Line2: " + this.analyzer.mrzLine2);
                    this.analyzer.text = "";
                    // Example: AB1234<<< becomes AB1234 once the trailing fillers are stripped.
                    String documentNumber = this.analyzer.mrzLine2.substring(0, 9);
                    while (documentNumber.endsWith("<")) {
                        documentNumber = documentNumber.substring(0, documentNumber.length() - 1);
                    }
                    // Following the line-two layout above, positions 13 to 18 hold the birth date
                    // and positions 21 to 26 the expiry date.
                    String dateOfBirth = this.analyzer.mrzLine2.substring(13, 19);
                    String expireDate = this.analyzer.mrzLine2.substring(21, 27);
                    ((Buffer) byteBuffer).rewind();
                    // The buffer is rewound first, so the whole frame is copied from position 0 up
                    // to its limit.
                    int limit = byteBuffer.limit();
                    byte[] frame = new byte[limit];
                    byteBuffer.get(frame, 0, limit);
                    ByteArrayOutputStream byteArrayOutputStream;
                    try {
                        // coordinates.x and coordinates.y serve as
                        // width and height, and the whole frame is compressed at quality 100.
                        YuvImage yuvImage = new YuvImage(frame, ImageFormat.NV21, coordinates.x, coordinates.y, null);
                        byteArrayOutputStream = new ByteArrayOutputStream();
                        yuvImage.compressToJpeg(new Rect(0, 0, coordinates.x, coordinates.y), 100, byteArrayOutputStream);
                        byteArrayOutputStream.close();
                    } catch (Exception e) {
                        Log.e("VisionProcessorBase", "Error: " + e.getMessage());
                        // If compression fails, a null image stream is passed on.
                        byteArrayOutputStream = null;
                    }
                    String mrzLine1 = this.analyzer.mrzLine1;
                    String mrzLine2 = this.analyzer.mrzLine2;
                    int rotation = coordinates.z;
                    if (dateOfBirth != null) {
                        try {
                            if (dateOfBirth.length() == 6 && expireDate != null && expireDate.length() == 6) {
                                ((CaptureActivity) this.analyzer.host).onMrzResult(documentNumber, dateOfBirth, expireDate, mrzLine1, mrzLine2, byteArrayOutputStream, rotation);
                            }
                        } catch (Exception e) {
                            Log.d("textrecog", "MRZ DATA is not valid");
                            CaptureActivity captureActivity = (CaptureActivity) this.analyzer.host;
                            Intent intent = new Intent("MRZCameraPA");
                            int returnCode;
                            // An exception from onMrzResult with code 14 maps to return code -267,
                            // and any other code to -266. That code is set as the activity result
                            // and broadcast under action MRZCameraPA with the mrz1Enabled flag,
                            // and then the activity finishes.
                            if (((MlKitException) e).getErrorCode() == MlKitException.UNAVAILABLE) {
                                returnCode = -267;
                            } else {
                                returnCode = -266;
                            }
                            captureActivity.setResult(returnCode);
                            intent.putExtra("ReturnCode", returnCode);
                            intent.putExtra("mrz1Enable", captureActivity.mrz1Enabled);
                            BroadcastSender.instance.sendBroadcast(intent);
                            captureActivity.finish();
                        }
                    }
                }
            }
        }
    }
}
