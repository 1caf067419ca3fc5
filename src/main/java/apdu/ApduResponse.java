/*
 * A response APDU: the data and the status word (SW1 SW2) that end it.
 */
package apdu;

import java.util.Arrays;

public final class ApduResponse {
    public final byte[] data;
    public final int status;

    /** Takes the first length bytes of answer, the last two being the status word. */
    public ApduResponse(byte[] answer, int length) {
        this.data = Arrays.copyOf(answer, length - 2);
        this.status = (answer[length - 2] & 0xFF) << 8 | answer[length - 1] & 0xFF;
    }

    public final int getStatus() {
        return status;
    }
}
