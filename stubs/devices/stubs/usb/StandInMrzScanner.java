/*
 * Stand-in USB serial MRZ scanner (tests and the launcher only), for the app's usb.scanner.MrzScanner
 * over the usb-serial replacement in stubs/java. A CDC-ACM device, VID 0x2B78 PID 0x05: interface 0
 * communication (class 2, ACM) with interrupt IN 0x83, interface 1 data (class 10) with bulk OUT 0x02
 * and bulk IN 0x81; it takes SET_LINE_CODING and the other CDC class requests. Each command frame
 * [code][length, 16 bits big-endian][data] is answered with a frame of the same code, in 64-byte
 * packets: 0x52 the serial number; 0x43 and 0x50 with a mode byte echo it, but 0x50 [80] (presence)
 * gives 0x20 when a document lies on the scanner and 0x00 when none; 0x49 the document's MRZ, three
 * lines each ended by "\r" ("\r\r\r" with none). The document is the text of an MRZ file: its MRZ
 * lines, one a line (see mrz-sample.txt); null means no document.
 */
package stubs.usb;

import android.hardware.usb.UsbConstants;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class StandInMrzScanner extends StandInUsbDevice {
    private final String mrz;
    private byte[] input = new byte[0];

    public StandInMrzScanner(String mrzFileText) {
        super(0x2B78, 0x05, "Stand-in", "MRZ scanner", "MRZ0001");
        StringBuilder text = new StringBuilder();
        String[] lines = mrzFileText == null ? new String[0] : mrzFileText.trim().split("\r?\n");
        for (int i = 0; i < 3; i++) {
            text.append(i < lines.length ? lines[i].trim() : "").append('\r');
        }
        mrz = mrzFileText == null ? null : text.toString();
        addInterface(UsbConstants.USB_CLASS_COMM, 2, 1, null, endpoint(0x83, UsbConstants.USB_ENDPOINT_XFER_INT));
        addInterface(UsbConstants.USB_CLASS_CDC_DATA, 0, 0, null,
                endpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK),
                endpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK));
    }

    @Override
    protected int control(int requestType, int request, int value, int index, byte[] buffer, int offset, int length) {
        return requestType == 0x21 ? length : super.control(requestType, request, value, index, buffer, offset, length);
    }

    @Override
    protected void received(byte[] data) {
        input = Arrays.copyOf(input, input.length + data.length);
        System.arraycopy(data, 0, input, input.length - data.length, data.length);
        while (input.length >= 3) {
            int end = 3 + ((input[1] & 0xFF) << 8 | input[2] & 0xFF);
            if (input.length < end) {
                return;
            }
            answer(input[0], Arrays.copyOfRange(input, 3, end));
            input = Arrays.copyOfRange(input, end, input.length);
        }
    }

    private void answer(byte code, byte[] data) {
        byte[] reply;
        if (code == 0x52) {
            reply = serial.getBytes(StandardCharsets.US_ASCII);
        } else if (code == 0x50 && data.length == 1 && data[0] == (byte) 0x80) {
            reply = new byte[]{(byte) (mrz != null ? 0x20 : 0x00)};
        } else if ((code == 0x43 || code == 0x50) && data.length == 1) {
            reply = data;
        } else if (code == 0x49) {
            reply = (mrz != null ? mrz : "\r\r\r").getBytes(StandardCharsets.US_ASCII);
        } else {
            return;
        }
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(code);
        frame.write(reply.length >> 8);
        frame.write(reply.length);
        frame.writeBytes(reply);
        byte[] bytes = frame.toByteArray();
        for (int i = 0; i < bytes.length; i += 64) {
            send(Arrays.copyOfRange(bytes, i, Math.min(bytes.length, i + 64)));
        }
    }
}
