/*
 * Receives the MRZ read by the camera scan: the document number, the birth and expiry dates, both
 * lines, the frame as JPEG and the rotation in degrees to turn it upright.
 */
package scan;

import java.io.ByteArrayOutputStream;

public interface ScanResultListener {
    void onMrzResult(String documentNumber, String dateOfBirth, String dateOfExpiry, String mrz1, String mrz2, ByteArrayOutputStream photo, int degree);
}
