/*
 * Builds an HTML log of APDU traffic, serial data, steps and info lines in a shared static
 * StringBuffer, then writes it to a timestamped file. init must run first: it sets the static
 * fields, creates the log folder, starts the buffer with a CSS header and sets enabled, which
 * stays false until then. Most log methods pass rendered text to appendLog, which wraps it in a
 * div of a matching class; flushLog closes the markup, writes the buffer and empties it. The class
 * also holds 3DES, retail-MAC and SHA-1 helpers, argument checks and compact hash-table bucket
 * routines.
 */
package app.annotation;

import app.card.HexUtil;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Looper;
import android.text.TextUtils;

import app.lookup.LogDirectory;

import androidx.appcompat.content.res.AppCompatResources;

import app.format.MessageFormat;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import app.bytes.BytesUtil;
import app.html.HtmlEscapes;
import android.os.Handler;

import lombok.SneakyThrows;

public abstract class HtmlLogger {
    /**
     * Saved by init and read again by flushLog, which asks LogDirectory.directory for the output
     * folder with it.
     */
    public static Context context;
    public static String logDirectory = "";
    public static String logName, fileNamePrefix;
    /**
     * Starts false as a static boolean and only init sets it true, so every logging method is a
     * no-op before init.
     */
    public static boolean enabled;
    /**
     * Null before init; init allocates it with an initial capacity of 8192 characters, and
     * flushLog empties it after a successful write.
     */
    public static StringBuffer htmlBuffer;


    public static void init(Context aContext) throws FileNotFoundException {
        htmlBuffer = new StringBuffer(8 * 1024);
        fileNamePrefix = "";
        logName = "PPLog";
        enabled = true;

        //		initial initialization
        context = aContext;
        // prepare path for saving the logs
        logDirectory = LogDirectory.directory(context);
        // The folder is logDirectory joined with fileNamePrefix; an existing folder passes,
        // otherwise mkdirs must succeed or init fails with FileNotFoundException.
        File temp = new File(logDirectory, fileNamePrefix);
        if (!(temp.exists() ? Boolean.TRUE : temp.mkdirs()))
            throw new FileNotFoundException("The folder path not found/not able to create");

        // The header is written only here, so a buffer emptied by flushLog does not get it back
        // unless init runs again; its CSS class names are the ones appendLog and the log methods
        // emit.
        if (htmlBuffer != null)
            htmlBuffer.append(
                    "<!DOCTYPE html PUBLIC \" -//W3C//DTD XHTML 1.0 Strict//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-strict.dtd\">\n" +
                            "<html xmlns = \"http://www.w3.org/1999/xhtml\" xml:lang = \"en\" lang = \"en\">\n" +
                            "<head>\n" +
                            "\t<title>DocReader logfile</title>\n" +
                            "\t<meta http-equiv = \"Content-Type\" content = \"text/html; charset=utf-8\" />\n" +
                            "\t<style>\n" +
                            "\t\tbody {margin-left:50px;margin-top:20px;}\n" +
                            "\t\t.container{margin-top:50px;}\n" +
                            "\t\t.timestamp{font-size:11px;width:250px;color:grey;float:left;clear:left;padding-left:40px;margin:5px 0;}\n" +
                            "\t\t.apdu, .apdusm, .response, .responsesm {\n" +
                            "\t\t\tfloat:left;width:700px;font:13px courier new, courier, monospace;margin:5px 0;}\n" +
                            "\t\t.info, .step,.stepdetails, .substep, .substepdetails {float:left;width:980px;clear:left;}\n" +
                            "\t\t.info {float:left;color: darkblue;font: 14px courier new, courier, monospace ;margin:5px 0;}\n" +
                            "\t\t.step {font :  18px Arial, Helvetica, sans-serif;margin:10px 0;}\n" +
                            "\t\t.stepdetails {font :  11px Arial, Helvetica, sans-serif;padding-left:20px;margin:5px 0;}\n" +
                            "\t\t.substep {font :  15px Arial, Helvetica, sans-serif;padding-left:20px;margin:5px 0;}\n" +
                            "\t\t.substepdetails {font : 11px Arial, Helvetica, sans-serif;padding-left:30px;margin:10px 0;}\n" +
                            "\t\t.data, .value {float:left;color: darkblue;font: 14px courier new, courier, monospace ;margin:5px 0;}\n" +
                            "\t\t.data, .dgread {float:left; width:270px;clear:left;padding-left:20px;}\n" +
                            "\t\t.value, .timeduration {float:left; width:700px;margin:5px 0;}\n" +
                            "\t\t.sw {color:darkorange;}\n" +
                            "\t\t.dgread, .timeduration {font : 11px Arial, Helvetica, sans-serif;margin:10px 0;color:darkred;}\n" +
                            "\t</style>\n" +
                            "</head>\n" +
                            "<body>\n" +
                            "\t<div class=\"container\">");

    }

    /**
     * Runs one DESede pass in CBC mode without padding, encrypting when sm_encrypt is true and
     * decrypting otherwise; each call starts a new chain from the same fixed eight-byte IV, and
     * doFinal rejects data whose length is not a multiple of 8 with IllegalBlockSizeException.
     */
    public static byte[] crypt3DES(boolean sm_encrypt, byte[] sm_key, byte[] sm_cleardata) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Cipher tdesCipher;
        byte[] sm_tdes_iv = {0, 0, 0, 0, 0, 0, 0, 0};

        IvParameterSpec ivSpec = new IvParameterSpec(sm_tdes_iv);
        SecretKeySpec myKey = new SecretKeySpec(sm_key, "DESede");
        tdesCipher = Cipher.getInstance("DESede/CBC/NoPadding");

        if (sm_encrypt)
            tdesCipher.init(Cipher.ENCRYPT_MODE, myKey, ivSpec);
        else
            tdesCipher.init(Cipher.DECRYPT_MODE, myKey, ivSpec);

        return tdesCipher.doFinal(sm_cleardata);
    }

    /**
     * Accepts 0 <= index < size. A negative index is reported first; otherwise a negative size
     * raises IllegalArgumentException rather than IndexOutOfBoundsException. Example: index 4 with
     * size 4 fails with the must-be-less-than-size message.
     */
    public static void checkElementIndex(int index, int size) {
        if (index < 0 || index >= size) {
            String message;
            if (index < 0) {
                message = String.format("%s (%s) must not be negative", "index", index);
            } else if (size < 0) {
                throw new IllegalArgumentException(MessageFormat.format("negative size: ", size));
            } else {
                message = String.format("%s (%s) must be less than size (%s)", "index", index, size);
            }
            throw new IndexOutOfBoundsException(message);
        }
    }

    /**
     * Only the first count slots are scanned, so nulls beyond count pass; a count above the array
     * length ends in ArrayIndexOutOfBoundsException.
     */
    public static void checkNonNullElements(int count, Object[] objects) {
        for (int i = 0; i < count; i++) {
            if (objects[i] == null) {
                throw new NullPointerException(MessageFormat.format("at index ", i));
            }
        }
    }

    /**
     * Removes one entry from a chained table whose buckets hold 1-based entry numbers, 0 meaning
     * empty. Each predecessor slot packs the entry's hash bits above mask together with, under
     * mask, the 1-based number of the next entry in its chain. Returns the removed 0-based index,
     * or -1 if nothing matches; with values null the value is not compared.
     */
    public static int removeEntry(Object key, Object value, int mask, Object table, int[] predecessor, Object[] keys, Object[] values) {
        int hash = Objects.hashCode(key);
        int tableIndex = hash & mask;
        int next = readTableEntry(tableIndex, table);
        if (next == 0) {
            return -1;
        }
        int entryIndex = -1;
        // Example: mask 7 and hash 0x2B give bucket 3 and hashPrefix 0x28; only chain entries
        // whose stored high bits equal 0x28 reach the key compare.
        int hashPrefix = hash & ~mask;
        do {
            // The cheap prefix compare runs before Objects.equals on the key and, when values is
            // given, on the value.
            if ((predecessor[next - 1] & ~mask) == hashPrefix
                    && Objects.equals(key, keys[next - 1])
                    && (values == null || Objects.equals(value, values[next - 1]))) {
                // newNext is the matched entry's successor, which takes over its place in the
                // chain.
                int newNext = predecessor[next - 1] & mask;
                // entryIndex is -1 only while the match is the bucket head, so the bucket itself
                // is rewritten; otherwise the previous entry's low bits are replaced and its hash
                // bits kept.
                if (entryIndex == -1) {
                    writeTableEntry(tableIndex, newNext, table);
                } else {
                    predecessor[entryIndex] = (predecessor[entryIndex] & ~mask) | (newNext & mask);
                }
                // The matched entry's own slot is left unchanged; only the link pointing at it is
                // cut.
                return next - 1;
            }
            entryIndex = next - 1;
            next = predecessor[next - 1] & mask;
        } while (next != 0);
        return -1;
    }

    /**
     * Masks with 0xFF or 0xFFFF so narrow slots read as unsigned: a byte holding -1 reads as 255,
     * a short holding -1 as 65535.
     */
    public static int readTableEntry(int index, Object table) {
        if (table instanceof byte[]) {
            return ((byte[]) table)[index] & 0xFF;
        } else if (table instanceof short[]) {
            return ((short[]) table)[index] & 0xFFFF;
        } else {
            return ((int[]) table)[index];
        }
    }

    /**
     * Valid when 0 <= start <= end <= size. The message blames start first, then end, and only
     * then the order; for start 5, end 3, size 10 the order template is filled with 3 and 5.
     */
    public static void checkPositionIndexes(int start, int end, int size) {
        if (start < 0 || end < start || end > size) {
            throw new IndexOutOfBoundsException(
                    start < 0 || start > size
                            ? positionIndexesMessage("start index", start, size)
                            : end < 0 || end > size
                            ? positionIndexesMessage("end index", end, size)
                            : String.format(
                            "end index (%s) must not be less than start index (%s)",
                            end, start));
        }
    }

    /**
     * Size must be a power of two from 2 to 2^30, and the narrowest array is chosen so
     * readTableEntry and writeTableEntry tell the width by its class. Example: 256 gives
     * byte[256], 512 gives short[512], 1 << 17 gives int[]; 300 fails because its highest one bit
     * is 256.
     */
    public static Object createTable(int size) {
        if (size < 2 || size > (1 << 30) || Integer.highestOneBit(size) != size)
            throw new IllegalArgumentException(MessageFormat.format("must be power of 2 between 2^1 and 2^30: ", size));
        if (size <= 1 << 8) {
            return new byte[size];
        } else if (size <= 1 << 16) {
            return new short[size];
        } else {
            return new int[size];
        }
    }

    /**
     * Builds the message for one bad position; a negative index is checked before a negative size,
     * which throws IllegalArgumentException instead of returning.
     */
    public static String positionIndexesMessage(String desc, int index, int size) {
        if (index < 0) {
            return String.format("%s (%s) must not be negative", desc, index);
        } else if (size < 0) {
            throw new IllegalArgumentException(MessageFormat.format("negative size: ", size));
        } else {
            return String.format("%s (%s) must not be greater than size (%s)",
                    desc, index, size);
        }
    }

    /**
     * The narrowing casts keep only the low 8 or 16 bits, so 255 stored in a byte table reads back
     * as 255 through readTableEntry's mask.
     */
    public static void writeTableEntry(int index, int entry, Object table) {
        if (table instanceof byte[]) {
            ((byte[]) table)[index] = (byte) entry;
        } else if (table instanceof short[]) {
            ((short[]) table)[index] = (short) entry;
        } else {
            ((int[]) table)[index] = entry;
        }
    }

    /**
     * Parameter order is message first, then condition; checkState follows the same order.
     */
    public static void checkArgument(String message, boolean expression) {
        if (!expression) throw new IllegalArgumentException(message);
    }

    /**
     * Passes only on the thread owning handler's Looper; Looper.myLooper() is null on threads
     * without one, which the message reports as null current looper.
     */
    public static void checkLooperThread(Handler handler) {
        Looper looper = Looper.myLooper();
        if (looper != handler.getLooper()) {
            throw new IllegalStateException("Must be called on " + handler.getLooper().getThread().getName() + " thread, but got " + (looper != null ? looper.getThread().getName() : "null current looper") + ".");
        }
    }

    /**
     * TextUtils.isEmpty treats both null and a zero-length string as empty; whitespace-only
     * strings pass.
     */
    public static void checkNotEmpty(String s) {
        if (TextUtils.isEmpty(s)) {
            throw new IllegalArgumentException("Given String is empty or null");
        }
    }

    public static void checkNotEmpty(String s, String message) {
        if (TextUtils.isEmpty(s)) {
            throw new IllegalArgumentException(message);
        }
    }

    public static void checkNotNull(Object reference) {
        if (reference == null) {
            throw new NullPointerException("null reference");
        }
    }

    public static void checkNotNull(Object reference, String message) {
        if (reference == null) {
            throw new NullPointerException(message);
        }
    }

    public static void checkState(String message, boolean expression) {
        if (!expression) throw new IllegalStateException(message);
    }

    /**
     * The min test runs first, so when min exceeds max a value below min returns min. Example:
     * clamp(15, 0, 10) is 10 and clamp(-3, 0, 10) is 0.
     */
    public static int clamp(int value, int min, int max) {
        if (value < min)
            return min;
        if (value > max)
            return max;
        return value;
    }

    /**
     * SneakyThrows lets the IOException from creating or writing the file and the
     * IllegalAccessException for unmounted storage escape without a throws clause.
     */
    @SneakyThrows
    public static void flushLog() {
        // Finish the html content
        if (enabled) {
            if (enabled)
                if (htmlBuffer != null) {
                    htmlBuffer.append(
                            "\t</div>\n" +
                                    "</body>\n\n");
                }
            // Save the content to a file named after the current date
            String timeStamp = new SimpleDateFormat("yy-MM-dd_HHmmss").format(new Date());
            // Writing needs external storage reported as mounted; otherwise IllegalAccessException
            // is thrown and the buffer keeps its contents, closing tags included.
            if (Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
                // The folder is fetched again through LogDirectory.directory with the context saved
                // by init; the name is fileNamePrefix, logName, an underscore, the
                // second-resolution time and .html.
                File logFile = new File(LogDirectory.directory(context), fileNamePrefix + logName + "_" + timeStamp + ".html");
                // createNewFile returns false when the name exists, as with two flushes in the
                // same second; nothing is then written and the buffer is kept.
                if (logFile.createNewFile()) {
                    FileWriter fileWriter = new FileWriter(logFile.getAbsoluteFile(), true);
                    BufferedWriter bufferedWriter = new BufferedWriter(fileWriter);
                    if (htmlBuffer != null) {
                        bufferedWriter.write(htmlBuffer.toString());
                        bufferedWriter.close();
                        // Emptying the buffer makes the next flush write only entries added after
                        // this one.
                        htmlBuffer.setLength(0);
                        String fileName = logFile.getName();
                        String fullPath = logFile.getPath();
                    }
                }
            } else {
                throw new IllegalAccessException("storage is not mounted");
            }
        }
    }

    /**
     * Produces an 8-byte MAC from a key of at least 16 bytes split into two DES keys: DES-CBC
     * under keyA over the padded input, then the last block decrypted with keyB and encrypted
     * again with keyA. A shorter key makes arraycopy throw.
     */
    public static byte[] retailMac(byte[] key, byte[] input) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Cipher single;
        byte[] keyA = new byte[8];
        System.arraycopy(key, 0, keyA, 0, 8);
        byte[] keyB = new byte[8];
        System.arraycopy(key, 8, keyB, 0, 8);

        SecretKeySpec singleA = new SecretKeySpec(keyA, "DES");
        SecretKeySpec singleB = new SecretKeySpec(keyB, "DES");

        //  Pad the message with 80 00 ... 00 (10 00 ... 00)
        byte[] sblock = new byte[8];
        byte[] oblock = {0, 0, 0, 0, 0, 0, 0, 0};
        // Padding adds 1 to 8 bytes, so input.length + 8 always leaves enough room.
        byte[] d = new byte[input.length + 8];

        int i = 0;
        while (i < input.length) {
            d[i] = input[i];
            i = i + 1;
        }
        // The 0x80 marker is added even when the input fills whole blocks: 5 bytes pad to 8, 8
        // bytes pad to 16, and an empty input becomes one block starting with 0x80.
        d[i] = (byte) 0x80;
        i = i + 1;

        while ((i % 8) != 0) {
            d[i] = 0x00;
            i = i + 1;
        }

        // i is now the padded length, a multiple of 8, and the copy drops the unused tail of d.
        byte[] padded_message = new byte[i];
        System.arraycopy(d, 0, padded_message, 0, i);
        i = 0;

        while (i < padded_message.length) {
            System.arraycopy(padded_message, i, sblock, 0, 8);
            // Each block goes through BytesUtil.xor with the previous DES result before encryption
            // under keyA; oblock starts as eight zero bytes and ends holding the last block's
            // output.
            byte[] xorblock = BytesUtil.xor(sblock, oblock);
            // ECB without padding on a whole 8-byte block leaves nothing buffered, so update
            // returns the full block.
            single = Cipher.getInstance("DES/ECB/NoPadding");
            single.init(Cipher.ENCRYPT_MODE, singleA);
            oblock = single.update(xorblock);
            i = i + 8;
        }

        // Reuses one Cipher for both final steps by calling init again between the keyB decryption
        // and the keyA encryption.
        single = Cipher.getInstance("DES/ECB/NoPadding");
        single.init(Cipher.DECRYPT_MODE, singleB);
        byte[] decblock = single.update(oblock);
        single.init(Cipher.ENCRYPT_MODE, singleA);
        return single.doFinal(decblock);
    }

    /**
     * The JCA name SHA selects SHA-1, so the digest is 20 bytes.
     */
    public static byte[] sha1(byte[] input) {
        MessageDigest mDigest = null;
        try {
            mDigest = MessageDigest.getInstance("SHA");
        } catch (NoSuchAlgorithmException e) {

        }
        mDigest.update(input);
        return mDigest.digest();
    }

    /**
     * Wraps content in a div whose class is className, preceded by a timestamp div with
     * millisecond time when shouldAddTime is true. Content and className are inserted as given;
     * only logInfo escapes text. Example: content x, class step, no time yields one line with a
     * step div holding x.
     */
    public static void appendLog(String htmlContent, String className, boolean shouldAddTime) {
        if (enabled) {
            String timeStamp = "";
            if (shouldAddTime) {
                timeStamp = "\t\t<div class=\"timestamp\">" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()) + "</div>\n";
            }

            if (htmlBuffer != null)
                htmlBuffer.append(timeStamp + "\t\t<div class=\"" + className + "\">" + htmlContent + "</div>\n");
        }
    }

    /**
     * getColumnIndex gives -1 for an unknown name; the lookup is retried with the name in
     * backticks, and getColumnIndexOrThrow raises IllegalArgumentException if that also fails.
     */
    public static int columnIndexOf(Cursor cursor, String name) {
        int index = cursor.getColumnIndex(name);
        return index >= 0 ? index : cursor.getColumnIndexOrThrow("`" + name + "`");
    }

    public static Drawable getDrawable(Context context, int resId) {
        return AppCompatResources.getDrawable(context, resId);
    }

    /**
     * The bytes become text through HexUtil.toHex with a single-space first argument, after a
     * label and line break; the apdu class selects the monospace style.
     */
    public static void logApdu(byte[] apdu_command) {
        if (enabled) {
            String apdu = "APDU: <br/>" + HexUtil.toHex(" ", apdu_command);
            appendLog(apdu, "apdu", true);
        }
    }

    public static void logCApduSm(byte[] apdu_command) {
        if (enabled) {
            String protected_apdu = "C-APDU (in SM): <br/>" + HexUtil.toHex(" ", apdu_command);
            appendLog(protected_apdu, "apdusm", true);
        }
    }

    /**
     * Bypasses appendLog: no timestamp and no trailing newline, just a name div and a value div
     * written straight into the buffer.
     */
    public static void logData(String name, byte[] value) {
        if (enabled) {
            if (htmlBuffer != null) {
                String dataHtml = "\t\t<div class=\"data\">" + name + "</div>" +
                        "\t\t<div class=\"value\">" + HexUtil.toHex(" ", value) + "</div>";
                htmlBuffer.append(dataHtml);
            }
        }
    }

    /**
     * Escapes characters listed in HtmlEscapes.entities before logging with a timestamp; text made
     * only of ASCII letters and digits skips the scan.
     */
    public static void logInfo(String aInfo) {
        if (enabled) {
            String newString = aInfo;
            String pattern = "[^A-Za-z0-9]";
            Pattern r = Pattern.compile(pattern);
            Matcher m = r.matcher(aInfo);
            // find succeeds at the first character outside A-Z, a-z and 0-9; only then is the
            // escape table consulted.
            if (m.find()) {
                // Replace every character listed in the escape table by its replacement
                HashMap escapes = HtmlEscapes.entities;
                if (escapes != null) {
                    char[] chars = aInfo.toCharArray();
                    StringBuffer escaped = null;
                    // last is the index of the most recently escaped character, -1 before any;
                    // characters after it and before i are not yet copied.
                    int last = -1;
                    for (int i = 0; i < chars.length; i++) {
                        char c = chars[i];
                        // c is boxed to a Character for the lookup, so the table's keys must be
                        // Character objects to match.
                        if (escapes.containsKey(c)) {
                            if (escaped == null) {
                                escaped = new StringBuffer(aInfo.length());
                            }
                            // last + 1 is the first uncopied index. Example: for a<b with a key
                            // for the less-than sign, at i = 1 last becomes 0, a is copied, the
                            // replacement follows and last becomes 1; the tail copy then adds b.
                            last++;
                            int count = i - last;
                            if (count > 0) {
                                escaped.append(chars, last, count);
                            }
                            escaped.append((String) escapes.get(Character.valueOf(c)));
                            last = i;
                        }
                    }
                    // escaped is still null when nothing matched, and the original string is
                    // logged unchanged.
                    if (escaped != null) {
                        int start = last + 1;
                        int count = chars.length - start;
                        if (count > 0) {
                            escaped.append(chars, start, count);
                        }
                        newString = escaped.toString();
                    }
                }
            }
            appendLog(newString, "info", true);
        }
    }

    /**
     * Response bytes get the response class and a timestamp, mirroring logApdu.
     */
    public static void logResponse(byte[] apdu_response ) {
        if (enabled) {
            String response = "Received Response: <br/>" + HexUtil.toHex(" ", apdu_response );
            appendLog(response, "response", true);
        }
    }

    public static void logRApduSm(byte[] apdu_response) {
        if (enabled) {
            String protected_response = "R-APDU (in SM): <br/>" + HexUtil.toHex(" ", apdu_response );
            appendLog(protected_response, "responsesm", true);
        }
    }

    /**
     * Serial reads reuse the response style, so they look like card replies in the page.
     */
    public static void logSerialRead(byte[] serial_data) {
        if (enabled) {
            String protected_response = "Serial read data: <br/>" + HexUtil.toHex(" ", serial_data);
            appendLog(protected_response, "response", true);
        }
    }

    /**
     * Serial writes reuse the apdu style of outgoing commands.
     */
    public static void logSerialWrite(byte[] serial_command) {
        if (enabled) {
            String serial_command_str = "Serial write data : <br/>" + HexUtil.toHex(" ", serial_command);
            appendLog(serial_command_str, "apdu", true);
        }
    }

    /**
     * Step lines carry no timestamp; the step class gives the largest heading font.
     */
    public static void logStep(String step_details) {
        if (enabled) {
            appendLog(step_details, "step", false);
        }
    }

    public static void logStepDetails(String step_details) {
        if (enabled) {
            appendLog(step_details, "stepdetails", false);
        }
    }

    /**
     * Substeps also skip the timestamp and are indented under their step by the substep class.
     */
    public static void logSubstep(String substep_details) {
        if (enabled) {
            appendLog(substep_details, "substep", false);
        }
    }

    public static void logSubstepDetails(String substep_details) {
        if (enabled) {
            appendLog(substep_details, "substepdetails", false);
        }
    }


}
