package app.card;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;

import passport.TextBuilder;

// ============================================================
// CardReader -- Card data extraction engine
// Reads from card terminal, extracts data fields at fixed offsets
public final class CardReader {
    public final String country;
    public String response = null;
    public ReaderDevice channel = null;
    public String pin;
    public boolean authenticated = false;
    public final byte[] buffer = new byte[6500];
    public String cardVersion = "0000";

    public static String decodeText(byte[] input) {
        String text = "";
        try {
            text = new String(input, "Cp874");
        } catch (UnsupportedEncodingException e) {
        }
        return text.trim();
    }

    public CardReader(String country) {
        this.country = country;
    }

    public final int loadCard(ReaderDevice paceKey, ReaderInfo readerInfo, boolean validated, String userPin, String altPin) {
        int loadResult = 0;
        int countryCheck = -1;
        if (paceKey == null) {
            this.channel = paceKey;
            this.response = null;
            return 0;
        }
        this.pin = userPin;
        ResponseParser parser = new ResponseParser();
        try {
            this.response = paceKey.describeRequest(readerInfo);
            paceKey.formatRequest(readerInfo);
            if (readerInfo.getCategory().compareTo("VL") != 0) {
                loadResult = -2;
                if (validated) {
                    countryCheck = parser.check(this.pin, altPin);
                    if (countryCheck != 0) {
                        return -2;
                    }
                    if (this.response == null) {
                        return -2;
                    }
                    this.response = this.response.replaceAll(" ", "");
                    if (paceKey.getRetryCount() == 3 || paceKey.getRetryCount() == 2 ||
                            paceKey.getRetryCount() == 4 || paceKey.getRetryCount() == 5) {
                        loadResult = parser.checkResponse(this.response);
                    }
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return -1;
        } catch (UnsupportedEncodingException e) {
            // Fails the load only if the check had not passed yet
            loadResult = countryCheck == 0 ? 0 : -1;
            e.printStackTrace();
        }

        if (loadResult == 0) {
            this.channel = paceKey;
        }
        return loadResult;
    }

    public final String readCardInfo() {
        if (this.country.compareTo("CA") == 0 && !this.authenticated) {
            return "-7";
        }
        byte[] data;
        if (this.cardVersion.contentEquals("0002")) {
            data = this.channel.transferBulk(1, 0, 237);
            if (data == null) {
                return null;
            }
            System.arraycopy(data, 0, this.buffer, 5118, data.length);
        } else {
            data = this.channel.transferBulk(0, 0, 237);
            if (data == null) {
                return null;
            }
            System.arraycopy(data, 0, this.buffer, 5118, data.length);
        }
        // Pairs of start and length, relative to offset 5118
        int[] ranges = {4, 13, 226, 11};
        String result = "";
        for (int i = 0; i < 4; i += 2) {
            int start = ranges[i];
            int len = ranges[i + 1];
            byte[] bytes;
            if (start == -1 && len == -1) {
                bytes = new byte[150];
                System.arraycopy(this.buffer, 5497, bytes, 0, 150);
            } else {
                bytes = new byte[len];
                System.arraycopy(this.buffer, start + 5118, bytes, 0, len);
            }
            String decoded = decodeText(bytes);
            if (i > 0) {
                result = TextBuilder.concat(result, "#");
            }
            result = TextBuilder.concat(result, decoded);
        }
        return result;
    }

    public final String readData(int i) {
        if (this.country.compareTo("CA") == 0 && !this.authenticated) {
            return "-7";
        }
        String str = "";
        int[][] payloadRanges;
        Arrays.fill(this.buffer, (byte) 0);
        if (this.cardVersion.contentEquals("0002")) {
            byte[] transfer1Data = this.channel.transferBulk(1, 0, 377);
            if (transfer1Data == null) {
                return null;
            }
            System.arraycopy(transfer1Data, 0, this.buffer, 5118, transfer1Data.length);
            byte[] transfer2Data = this.channel.transferBulk(0, 4, 150);
            if (transfer2Data == null) {
                return null;
            }
            System.arraycopy(transfer2Data, 0, this.buffer, 5497, transfer2Data.length);
        } else {
            byte[] transfer3Data = this.channel.transferBulk(0, 0, 377);
            if (transfer3Data == null) {
                return null;
            }
            System.arraycopy(transfer3Data, 0, this.buffer, 5118, transfer3Data.length);
            byte[] transfer4Data = this.channel.transferBulk(0, 5497, 174);
            if (transfer4Data == null) {
                return null;
            }
            System.arraycopy(transfer4Data, 0, this.buffer, 5497, 160);
            System.arraycopy(transfer4Data, 160, this.buffer, 5657, 14);
            if (i == 2) {
                byte[] transfer5Data = this.channel.transferBulk(0, 5931, 1);
                if (transfer5Data == null) {
                    return null;
                }
                System.arraycopy(transfer5Data, 0, this.buffer, 5672, 1);
            }
        }
        // Each range is start, length and base offset; -1, -1 marks the block at 5497
        if (i == 0) {
            payloadRanges = new int[][]{new int[]{4, 13, 5118}, new int[]{17, 100, 5118}, new int[]{117, 100, 5118}, new int[]{-1, -1, 5497}, new int[]{225, 1, 5118}, new int[]{217, 8, 5118}, new int[]{246, 100, 5118}, new int[]{359, 8, 5118}, new int[]{367, 8, 5118}, new int[]{0, 14, 5657}};
        } else if (i == 1) {
            payloadRanges = new int[][]{new int[]{4, 13, 5118}, new int[]{17, 100, 5118}, new int[]{117, 100, 5118}, new int[]{-1, -1, 5497}, new int[]{225, 1, 5118}, new int[]{217, 8, 5118}, new int[]{246, 100, 5118}, new int[]{359, 8, 5118}, new int[]{367, 8, 5118}, new int[]{0, 14, 5657}, new int[]{226, 20, 5118}, new int[]{346, 13, 5118}, new int[]{0, 4, 5118}, new int[]{375, 2, 5118}};
        } else {
            payloadRanges = new int[][]{new int[]{4, 13, 5118}, new int[]{17, 100, 5118}, new int[]{117, 100, 5118}, new int[]{-1, -1, 5497}, new int[]{225, 1, 5118}, new int[]{217, 8, 5118}, new int[]{246, 100, 5118}, new int[]{359, 8, 5118}, new int[]{367, 8, 5118}, new int[]{0, 14, 5657}, new int[]{226, 20, 5118}, new int[]{346, 13, 5118}, new int[]{0, 4, 5118}, new int[]{375, 2, 5118}, new int[]{0, 1, 5672}};
        }
        int i3 = 0;
        while (i3 < payloadRanges.length) {
            byte[] bytes;
            String decoded;
            int start = payloadRanges[i3][0];
            int len = payloadRanges[i3][1];
            int line = payloadRanges[i3][2];
            if (start == -1 && len == -1) {
                if (this.cardVersion.contentEquals("0002")) {
                    bytes = new byte[150];
                } else {
                    bytes = new byte[160];
                }
                System.arraycopy(this.buffer, 5497, bytes, 0, bytes.length);
            } else {
                bytes = new byte[len];
                System.arraycopy(this.buffer, line + start, bytes, 0, len);
            }
            String trimmed = decodeText(bytes);
            if (start == -1 && len == -1) {
                String[] split = trimmed.split("#");
                if (split.length != 8) {
                    split = split[0].split(" ");
                    if (split.length == 1) {
                        trimmed = trimmed.replaceFirst("#", "##");
                    } else {
                        trimmed = trimmed.replaceFirst(" ", "#");
                    }
                }
            }
            if (payloadRanges.length == 15 && (i3 == 14 && bytes.length == 1)) {

                int b2 = bytes[0];
                if (b2 == 0 || b2 == 32) {

                    decoded = " ";
                } else {

                    decoded = trimmed;
                }
            } else {

                decoded = trimmed;
            }
            if (i3 == 1 || i3 == 2) {

                String[] split = decoded.split("#");
                decoded = "";
                int i12 = 0;
                while (i12 < split.length) {

                    decoded = TextBuilder.builder(decoded).append(split[i12].trim()).toString();
                    if (i12 != split.length - 1) {
                        decoded = TextBuilder.concat(decoded, "#");
                    }
                    i12 += 1;
                }
            }
            if (i3 > 0) {
                str = TextBuilder.concat(str, "#");
            }
            str = TextBuilder.concat(str, decoded);
            i3++;
        }
        return str;
    }

    public final String readIdentifier(ReaderInfo readerInfo) {
        return this.channel.describeRequest(readerInfo).replaceAll(" ", "");
    }

    public final int open() {
        int channelTimeout = -3;
        if (this.channel != null) {
            int maxLength = this.channel.getMaxLength();
            if (maxLength != 0) {
                return maxLength;
            }
            maxLength = this.channel.resolveCode("A000000054480001");
            if (maxLength == -4) {
                return -4;
            }
            if (maxLength != 27266) {
                String cardSelect;
                if ((maxLength & 65280) != 36864) {
                    int timeout = this.channel.getTimeout();
                    if (timeout != 0) {
                        return timeout;
                    }
                    this.channel.reset();
                    cardSelect = "A000000054480001";
                    if ((this.channel.resolveCode(cardSelect) & 65280) != 36864) {
                        if (this.country.compareTo("CA") == 0) {
                            this.authenticated = false;
                            return 0;
                        }
                        return -7;
                    }
                }

                this.authenticated = true;
                byte[] cardVersionBytes = this.channel.readBlock();
                if (cardVersionBytes == null) {
                    return -8;
                }
                this.cardVersion = decodeText(cardVersionBytes);
                return 0;
            }
            this.authenticated = false;
            return 0;
        }
        return channelTimeout;
    }

    public final int getStatus() {
        return this.channel.getMaxLength() == 0 ? 0 : -4;
    }

    public final String readCardNumber() {
        String result = null;
        try {
            if (this.country.compareTo("CA") == 0 && !this.authenticated) {
                return "-7";
            }
            if (this.channel != null) {
                byte[] allData = this.channel.readAll();
                if (allData == null) {
                    return null;
                }

                byte[] cardNumberBytes = new byte[8];
                System.arraycopy(allData, 13, cardNumberBytes, 0, 8);
                result = HexUtil.toHex(cardNumberBytes);
            }
        } catch (Exception e) {
        }
        return result;
    }

    public final ArrayList listReaders() {
        ArrayList result = null;
        try {
            if (this.channel != null) {
                result = this.channel.getEvents();
            }
        } catch (Exception e) {
        }
        return result;
    }

    public final String getFirmware() {
        try {
            if (this.country.compareTo("CA") == 0 && !this.authenticated) {
                return "-7";
            }
            if (this.channel != null) {
                byte[] buffer = this.channel.readFrame();
                if (buffer == null) {
                    return null;
                }
                int dataOffset = 7;
                if (buffer[0] == 0 && buffer[1] <= 11) {
                    dataOffset = 6;
                }

                byte[] temp = new byte[buffer.length - dataOffset];
                System.arraycopy(buffer, dataOffset, temp, 0, buffer.length - dataOffset);
                // Finds the zero byte that ends the text
                byte[] terminator = {0};
                char[] alphabet = HexUtil.HEX_UPPER;
                int terminatorIndex = 0;
                while (true) {
                    if (terminatorIndex >= temp.length) {
                        terminatorIndex = -1;
                        break;
                    }
                    if (temp[terminatorIndex] == terminator[0]) {
                        break;
                    }
                    terminatorIndex++;
                }
                if (terminatorIndex > temp.length || terminatorIndex == -1) {
                    terminatorIndex = temp.length;
                }

                byte[] textBytes = new byte[terminatorIndex];
                System.arraycopy(temp, 0, textBytes, 0, terminatorIndex);
                String result = decodeText(textBytes);
                return result;
            }
        } catch (Exception e) {
        }
        return null;
    }

    public final String getId() {
        if (this.country.compareTo("CA") == 0 && !this.authenticated) {
            return "-7";
        }
        int type = this.cardVersion.contentEquals("0002") ? 1 : 0;
        byte[] data = this.channel.transferBulk(type, 4, 13);
        if (data == null) {
            return "-6";
        }
        return decodeText(data);
    }

    public final ByteArrayInputStream getPhotoStream() {
        if (this.country.compareTo("CA") == 0 && !this.authenticated) {
            return null;
        }
        try {
            if (this.cardVersion.contentEquals("0002")) {
                byte[] commandBytes = this.channel.transferBulk(1, 381, 5118);
                if (commandBytes == null) {
                    return null;
                }
                System.arraycopy(commandBytes, 0, this.buffer, 0, commandBytes.length);
            } else {
                byte[] gpcFileBytes = this.channel.transferBulk(0, 379, 5120);
                if (gpcFileBytes == null) {
                    return null;
                }
                System.arraycopy(gpcFileBytes, 0, this.buffer, 0, gpcFileBytes.length);
            }
        } catch (Exception gpcFileBytes) {
            gpcFileBytes.printStackTrace();
            return null;
        }
        byte[] gpcFileBytesCopy = new byte[5120];
        System.arraycopy(this.buffer, 0, gpcFileBytesCopy, 0, 5120);
        return new ByteArrayInputStream(gpcFileBytesCopy);
    }

    public final boolean isAvailable() {
        if (this.channel != null) {
            return this.channel.isReady();
        }
        return false;
    }

    /** Powers the card again after a status query (PermissionWaiter.refresh powers it off). */
    public final void finish() {
        if (this.channel != null) {
            this.channel.reset();
        }
    }

    public final String getModelName() {
        String result = null;
        try {
            if (this.channel != null) {
                result = this.channel.getName2();
            }
        } catch (Exception e) {
        }
        return result;
    }
}
