/*
 * Talks to a USB card reader using framed requests with a 10-byte header over bulk endpoints.
 * Every request carries a sequence byte at offset 6 from nextSequence. USBSendDataband and transmitLocked
 * write the request, and readFrame or readResponse collect reply frames, strip the header and copy
 * the payload out. The command helpers build their own headers and test bit 6 of reply byte 7 for
 * an error. connection, inEndpoint and outEndpoint must be set before any transfer. Codes used: 0
 * ok, 612 error or short reply, 614 oversized input, 699 for error byte -3, 65281 for a reply
 * under 8 bytes.
 */
package app.card;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import passport.TextBuilder;

import app.codec.FrameCodec;

import java.util.HashMap;

public final class UsbTransport {

  public final UsbDevice usbDevice;
  public final UsbManager usbManager;
  public UsbDeviceConnection connection = null;
  public CardState state = null;
  public UsbInterface usbInterface;
  public UsbEndpoint inEndpoint, outEndpoint;
  /**
   * nextSequence wraps this from 255 back to 0, so it always fits the single sequence byte.
   */
  public int transactionCounter = 0x00;
  public String productName = "";
  public String manufacturerName = "";

  public UsbTransport(UsbManager usbManager, UsbDevice usbDevice) {
    this.usbManager = usbManager;
    this.usbDevice = usbDevice;
    new HashMap<>();
  }

  /**
   * XORs two 8-byte blocks byte by byte into a new array, e.g. 0x0F ^ 0xF0 gives 0xFF. A null
   * block2 throws NullPointerException rather than IllegalArgumentException.
   */
  public static byte[] XPubKey(byte[] block1, byte[] block2) {
    if (block1 == null || block1.length != 8 || block2.length != 8) {
      throw new IllegalArgumentException("Both byte arrays must be exactly 8 bytes.");
    }

    byte[] result = new byte[8];
    for (int i = 0; i < 8; i++) {
      result[i] = (byte) (block1[i] ^ block2[i]);
    }

    return result;
  }

  // Mode 1 wraps the request in a 0x6F header; any other mode sends it as is
  // and reads replies until the reply sequence number catches up.
  public final synchronized int USBSendDataband(int inputLength, byte[] requestHeader, int preallocatedLength, byte[] responseBuffer, int[] responseLength) {
    int result;

    var buffer = new byte[512];

    // Every caller in this class passes 2, so each one builds its own header and takes this path.
    if (preallocatedLength != 1) {
      result = bulkWrite(inputLength, requestHeader);
      // Here any write failure becomes 612, while the wrapping path returns the write code itself.
      if (result != 0) return 612;

      int readStatus;
      int inHeader = -1;
      byte inTransaction = -1;
      do {
        readStatus = bulkRead(responseBuffer, responseLength);

        // Reads again while the request's sequence byte is ahead of the reply's, e.g. request 5
        // with reply 4 reads once more, and reply 5 stops. An empty read also ends the loop.
        inHeader = requestHeader[6];
        inTransaction = responseBuffer[6];
      } while (inHeader > inTransaction && responseLength[0] > 0);
      result = readStatus;
      return result;
    }

    // Request plus 10-byte header
    var actualDataLength = inputLength + 10;

    var requestArr = new byte[actualDataLength];
    int writeResult;
    // Header block (10 bytes)
    requestArr[0] = 0x6F;
    FrameCodec.putLength(inputLength, requestArr);
    requestArr[5] = 0x00;
    requestArr[6] = (byte) nextSequence(); // 6: sequence number
    requestArr[7] = 0x00;

    requestArr[9] = 0x00;
    requestArr[8] = 0x00;
    // Inputs over 65546 bytes return 614 and nothing is sent.
    if (inputLength > 65546) {
      return 614;
    } else {
      System.arraycopy(requestHeader, 0, requestArr, 10, inputLength);
      writeResult = bulkWrite(actualDataLength, requestArr);
      if (writeResult != 0) return writeResult;
    }

    // readFrame writes responseLength[1], so the caller's array needs at least two elements.
    var readResult = readFrame(responseLength, buffer);
    if (readResult != 0) {
      return readResult;
    }

    var byteCount = responseLength[0];
    // A reply with no payload gives -1 even though the frame was read.
    if (byteCount > 0) {
      System.arraycopy(buffer, 0, responseBuffer, 0, byteCount);
      return readResult;
    } else {
      return -1;
    }
  }

  /**
   * Sends request 0x62 with the given parameter byte. Returns 0 on success, 1001 or 612 on an error reply,
   * 65281 on a short reply.
   */
  public final int powerOn(int param, int[] responseLength, byte[] responseBuffer) {
    // Byte 0 is 0x62, byte 6 is the sequence, and byte 7 is the caller's parameter cut to one
    // byte.
    var requestArr = new byte[]{98, 0, 0, 0, 0, 0, (byte) nextSequence(), (byte) (param & 0xff), 0, 0};
    // USBSendDataband overwrites this with the number of bytes actually read.
    responseLength[0] = 64;
    int r = USBSendDataband(10, requestArr, 2, responseBuffer, responseLength);
    if (r != 0) return r;
    if (responseLength[0] < 8) return 65281;

    byte status = responseBuffer[7];
    // Bit 6 marks an error reply. For example, status 0x41 with byte 8 equal to 0x02 gives 1001,
    // and status 0x40 gives 612.
    if ((status & 0x40) != 0) {
      if ((status & 1) != 0 && (responseBuffer[8] & 7) != 0) return 1001;
      return 612;
    }
    byte lengthByte = responseBuffer[1];
    return 0;
  }

  /**
   * Sends request 0x63. Returns 0 on success, 612 otherwise.
   */
  public final int powerOff() {

    var tempBuffer = new byte[10];

    var readResult = new int[2];
    readResult[0] = 10;
    var requestArr1 = new byte[]{99, 0, 0, 0, 0, 0, (byte) nextSequence(), 0, 0, 0};
    // The request array is also the reply buffer, so bulkRead reads at most 10 bytes into it.
    var r = USBSendDataband(10, requestArr1, 2, requestArr1, readResult);
    System.arraycopy(requestArr1, 0, tempBuffer, 0, 10);
    final var readContent = readResult[0] >= 8;
    if (r == 0 && readContent) {
      return (requestArr1[7] & 0x40) != 0 ? 612 : 0;
    }

    return 612;
  }

  /**
   * Sends a 4-byte command block; the reply goes to result.
   */
  public final void sendPps(byte[] req, byte[] result, int[] out) {
    // The frame is type 0x6F with length 4 at byte 1, and the four req bytes go to offsets 10 to
    // 13. req needs at least four bytes. The USBSendDataband result is dropped, so the caller must
    // inspect out[0] and result.
    var requestArr = new byte[]{111, 4, 0, 0, 0, 0, (byte) nextSequence(), 0, 0, 0, req[0], req[1], req[2], req[3],};

    USBSendDataband(14, requestArr, 2, result, out);
  }

  /* Sends request 0x61 with the given data. Returns 0 on success, 612 otherwise. */
  public final int setParameters(byte[] passw, int passwLength) {
    int result = 612;

    // E.g. 8 data bytes give a header starting 0x61, 0x08 and an 18-byte frame. The length byte
    // holds only the low 8 bits of passwLength.
    int length = passwLength + 10;
    var requestArr = new byte[length];
    var readResult = new int[2];

    var responseArr = new byte[256];

    requestArr[0] = 97;
    requestArr[1] = (byte) passwLength;
    requestArr[4] = 0x00;
    requestArr[3] = 0x00;
    requestArr[2] = 0x00;
    requestArr[5] = 0x00;
    requestArr[6] = (byte) nextSequence();   // 6: sequence number
    requestArr[7] = 0x00;
    requestArr[9] = 0x00;
    requestArr[8] = 0x00;
    System.arraycopy(passw, 0, requestArr, 10, passwLength);

    readResult[0] = passwLength;

    var response = responseArr;

    int r = this.USBSendDataband(length, requestArr, 2, response, readResult);

    // When USBSendDataband fails, result keeps its initial 612.
    if (r == 0) {

      if (readResult[0] >= 8) {

        boolean isStateError = (response[7] & 0x40) != 0;

        if (isStateError) {
          result = 612;

        } else {

          // successful
          result = 0;
        }
      } else {
        result = 612;
      }
    }

    return result;
  }

  /**
   * Sends request 0x65. Returns 3 if bit 1 of the reply status is set, 1 if not, 65281 on a short reply.
   */
  public final synchronized int queryMode() {

    byte[] requestArr = new byte[10];
    byte[] bufferBig = new byte[512];

    int[] resultLen = new int[2];
    requestArr[0] = 'e';
    requestArr[1] = 0;
    requestArr[2] = 0;
    requestArr[3] = 0;
    requestArr[4] = 0;
    requestArr[5] = 0;
    requestArr[6] = (byte) nextSequence();
    requestArr[7] = 0;
    requestArr[8] = 0;
    requestArr[9] = 0;

    int result = USBSendDataband(10, requestArr, 2, bufferBig, resultLen);
    // Only 612 ends the method early. A failed read leaves resultLen[0] at 0 and gives 65281
    // below.
    if (result == 612) return result;

    int recvStatus = 64;
    if (resultLen[0] >= 8) {
      recvStatus = bufferBig[7];

      // E.g. status 0x02 gives 3, and 0x00 gives 1.
      if ((recvStatus & 0x02) != 0) {

        boolean badState = (recvStatus & 0x02) != 0;

        boolean badStateAgain = (recvStatus & 0x02) != 0;

        if (badState) return 3;
        if (badStateAgain) return 3;
        else return 2;
      } else {
        return 1;
      }
    } else {
      return 65281;
    }
  }

  public final int transmitLocked(int inputLength, byte[] requestHeader, byte[] responseBuffer, int[] responseLength) {
    // Uses the same monitor as USBSendDataband and nextSequence, so requests from different threads are
    // written and read one at a time. The frame type is 0x6B, and replies are read with
    // readResponse.
    synchronized (this) {
      int result;

      var buffer = new byte[512];

      // Request plus 10-byte header
      var actualDataLength = inputLength + 10;

      var requestArr = new byte[actualDataLength];

      // Header block (10 bytes)
      requestArr[0] = 0x6B;
      FrameCodec.putLength(inputLength, requestArr);
      requestArr[5] = 0x00;
      requestArr[6] = (byte) nextSequence(); // 6: sequence number
      requestArr[7] = 0x00;

      requestArr[8] = 0x00;
      requestArr[9] = 0x00;
      if (inputLength > 65546) {
        return 614;
      } else {
        System.arraycopy(requestHeader, 0, requestArr, 10, inputLength);
        result = bulkWrite(actualDataLength, requestArr);
        if (result != 0) return result;
      }

      // Read the reply frame into buffer; responseLength[0] gets the payload length
      var readResult = readResponse(responseLength, buffer);
      if (readResult != 0) {
        return readResult;
      }

      var byteCount = responseLength[0];
      if (byteCount > 0) {
        System.arraycopy(buffer, 0, responseBuffer, 0, byteCount);
        return readResult;
      } else {
        return -1;
      }
    }
  }

  // Read one response frame via bulk transfer.
  // Returns 0 on success, sets outLen[0] to the payload length.
  public final int readFrame(int[] outLen, byte[] outArr) {
    int[] out;
    int result;

    while (true) {
      out = new int[2];
      out[0] = outLen.length;

      this.bulkRead(outArr, out);
      if (out[0] < 8) return 612;

      // Check message type bits of byte[7]
      byte frameType = outArr[7];
      // Only a type byte of exactly 0 sets the payload length. For other types outLen[0] keeps its
      // earlier value, and that value then sizes the final copy.
      if (frameType == 0) {

        outLen[0] = out[0] - 10;

        outLen[1] = 0;
      }

      if ((frameType & 0x40) != 0) {
        switch (outArr[8]) {
          case -17:
            // Tests outLen[0] as the caller or an earlier frame left it, not this frame's length.
            // The two-byte payload is 100 then 1 for -17, or 100 then 0 for -16.
            if (outLen[0] >= 2) {

              outArr[0] = 100;

              outArr[1] = 1;

              outLen[0] = 2;

              return 0;
            }
            return 612;
          case -16:
            if (outLen[0] >= 2) {

              outArr[0] = 100;

              outArr[1] = 0;

              outLen[0] = 2;

              return 0;
            }
            return 612;
          case -3:
            return 699;
        }
        return 612;
      }

      // More frames follow while bit 7 is set
      if ((frameType & 0x80) != 0) {
        // The next read overwrites outArr, so only the last frame's payload is kept.
        continue;
      }

      // Regular data frame — validate payload length field
      int frameDataStartOffset = out[0] - 10;
      // The stored length must equal bytes read minus 10, e.g. 25 bytes read need 15. A mismatch
      // gives 612, but the payload is shifted anyway.
      if (frameDataStartOffset != FrameCodec.getLength(outArr)) {
        result = 612;
      } else {
        result = 0;
      }

      // Strip 10-byte header, shift payload to start of outArr

      System.arraycopy(outArr, 10, outArr, 0, outLen[0]);
      break;
    }
    return result;
  }

  // Like readFrame, but takes the payload length from every frame whose bits 7 and 6 of byte[7] are clear.
  public final int readResponse(int[] outLen, byte[] outArr) {
    int[] out;
    int result;

    while (true) {
      out = new int[2];
      out[0] = outLen.length;

      this.bulkRead(outArr, out);
      if (out[0] < 8) return 612;

      // Check message type bits [7:6] of byte[7]
      byte frameType = outArr[7];
      // Masking with 0xC0 means a type such as 0x01 also sets the payload length here, where
      // readFrame would not.
      if ((frameType & 0xC0) == 0) {

        outLen[0] = out[0] - 10;

        outLen[1] = 0;
      }

      if ((frameType & 0x40) != 0) {
        switch (outArr[8]) {
          case -17:
            if (outLen[0] >= 2) {

              outArr[0] = 100;

              outArr[1] = 1;

              outLen[0] = 2;

              return 0;
            }
            return 612;
          case -16:
            if (outLen[0] >= 2) {

              outArr[0] = 100;

              outArr[1] = 0;

              outLen[0] = 2;

              return 0;
            }
            return 612;
          case -3:
            return 699;
        }
        return 612;
      }

      // More frames follow while bit 7 is set
      if ((frameType & 0x80) != 0) {
        continue;
      }

      // Regular data frame — validate payload length field
      int frameDataStartOffset = out[0] - 10;
      if (frameDataStartOffset != FrameCodec.getLength(outArr)) {
        result = 612;
      } else {
        result = 0;
      }

      // Strip 10-byte header, shift payload to start of outArr

      System.arraycopy(outArr, 10, outArr, 0, outLen[0]);
      break;
    }
    return result;
  }

  public final int bulkWrite(int len, byte[] inData) {
    // Returns 0, or -1 when bulkTransfer fails or something throws, for example when no
    // connection is set.
    try {
      // 3000 ms timeout
      if (this.connection.bulkTransfer(this.outEndpoint, inData, len, 3000) < 0) return -1;
      byte[] data = new byte[len];
      System.arraycopy(inData, 0, data, 0, len);
      return 0;

    } catch (Exception e) {
      return -1;
    }
  }

  public final int bulkRead(byte[] outArr, int[] outLen) {
    try {
      // A failed transfer returns a negative count, and allocating an array of that size throws.
      // The method then returns -1 with outLen[0] left negative.
      outLen[0] = this.connection.bulkTransfer(this.inEndpoint, outArr, outArr.length, 3000);
      byte[] data = new byte[outLen[0]];
      System.arraycopy(outArr, 0, data, 0, outLen[0]);
      return 0;

    } catch (Exception e) {
      return -1;
    }
  }

  /**
   * Returns the current value and then advances it, e.g. 255 is returned and the counter goes back
   * to 0. Synchronization gives concurrent callers different numbers.
   */
  public final synchronized int nextSequence() {
    int sequence = this.transactionCounter;
    transactionCounter++;
    if (this.transactionCounter >= 256) {
      transactionCounter = 0;
    }
    return sequence;
  }

  // Sends a 0x6B request and returns the reply payload as text, or "" on failure.
  public final String readText() {

    var responseArr = new byte[1024];

    // The 74-byte reply buffer limits the read to 74 bytes, which is at most 64 characters after
    // the header.
    var buffer = new byte[74];

    var readResult = new int[2];

    // A 15-byte frame of type 0x6B carrying 5 data bytes, sent unchanged through USBSendDataband.
    var requestArr = new byte[]{107, 5, 0, 0, 0, 0, (byte) nextSequence(), 0, 0, 0, (byte) 0xE0, 0, 0, 24, 0};

    int response = this.USBSendDataband(15, requestArr, 2, buffer, readResult);
    if (response != 0) return "";
    if (readResult[0] < 8) return "";

    // Check bits 7 and 6 of the header status byte
    boolean isStateError = (buffer[7] & 0xC0) != 0;

    if (isStateError) return "";

    // Needs at least 20 bytes, which is 10 payload bytes after the header.
    if (readResult[0] < 20) return "";
    readResult[0] = readResult[0] - 10;

    // Skip 10-byte header, copy text payload to responseArr

    System.arraycopy(buffer, 10, responseArr, 0, readResult[0]);

    String text = "";

    // Each byte is cast to char with sign extension, so bytes from 0x80 up become chars from
    // U+FF80 up.
    for (int i = 0; i < readResult[0]; i++)
      text = TextBuilder.builderOf(text).append((char) responseArr[i]).toString();
    return text;
  }
}
