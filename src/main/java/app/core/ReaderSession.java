/*
 * Holds a card-reader session plus two text helpers. transceive, powerOn and getReaderInfo cast
 * reader to the reader API and device to BluetoothDevice, and use the device name to address every
 * reader call. powerOn must succeed first, because transceive refuses to run while the flag is
 * false. handleEmojiDeletion is a static key handler for Editable text. hasEmojiGlyph records, per
 * metadata object, whether a paint can draw a range of characters.
 */
package app.core;

import app.reader.ReaderException;
import app.codec.FrameCodec;
import app.format.MessageFormat;
import passport.TextBuilder;

import android.bluetooth.BluetoothDevice;
import android.text.Editable;
import android.text.Selection;
import android.text.TextPaint;
import android.view.KeyEvent;

import androidx.emoji2.text.EmojiCompat;
import androidx.emoji2.text.EmojiMetadata;
import androidx.emoji2.text.EmojiSpan;

import com.ftsafe.readerScheme.FTException;
import com.ftsafe.readerScheme.FTReader;

public final class ReaderSession {
	/**
	 * Must hold the reader object; each reader method casts it and throws ClassCastException
	 * otherwise.
	 */
	public Object reader;
	/**
	 * The reader methods cast this to BluetoothDevice, while hasEmojiGlyph casts it to EmojiCompat.GlyphChecker. Only
	 * one of the two groups can work for a given value.
	 */
	public Object device;
	public Object handle;

	public Object cardHandle;

	/**
	 * Only a successful powerOn sets this and transceive checks it; no method shown here clears
	 * it.
	 */
	public boolean powerOn;

	/**
	 * Deletes a whole EmojiSpan in one keystroke. This applies only when no meta modifiers are held
	 * and the selection is collapsed; the method returns true only when it removed a span.
	 */
	public static boolean handleEmojiDeletion(Editable editable, KeyEvent event, boolean forward) {
		if (!KeyEvent.metaStateHasNoModifiers(event.getMetaState())) {
			return false;
		}
		int start = Selection.getSelectionStart(editable);
		int end = Selection.getSelectionEnd(editable);
		// -1 means there is no selection; ranged selections fall through to false.
		if (start != -1 && end != -1 && (start == end)) {
			EmojiSpan[] spans = editable.getSpans(start, end, EmojiSpan.class);
			if (spans != null && spans.length > 0) {
				// The first matching span is deleted and the loop stops. Example: with the cursor
				// at 5, backspace deletes a span 3..5, forward delete deletes a span 5..7, and a
				// span 3..7 is deleted either way.
				for (EmojiSpan span : spans) {
					int spanStart = editable.getSpanStart(span);
					int spanEnd = editable.getSpanEnd(span);
					// Forward delete removes the span starting at the cursor, backward delete the span ending at it.
					if ((forward && spanStart == start) || (!forward && spanEnd == start)
						// If the cursor is inside the span, it is deleted either way.
						|| (start > spanStart && start < spanEnd)) {
						editable.delete(spanStart, spanEnd);
						return true;
					}
				}
			}
		}
		return false;
	}

	public final void transceive(byte[] param,
		int[] out,
		byte[] back)
		throws ReaderException {
		// Throws before the reader is touched unless an earlier powerOn completed.
		if (!powerOn) {
			throw new ReaderException("Power Off already");
		}
		BluetoothDevice bluetoothDevice;
		FTReader ftReader;
		try {
			ftReader = (FTReader) reader;
			bluetoothDevice = (BluetoothDevice) device;
			byte[] response = ftReader.readerXfr(bluetoothDevice.getName(), 0, param);
			int[] length = new int[]{response.length};
			// back must be at least as long as the response and out must have at least one
			// element, or arraycopy throws IndexOutOfBoundsException. Example: a 2-byte response
			// fills back[0..1] and sets out[0] to 2.
			System.arraycopy(response, 0, back, 0, response.length);
			System.arraycopy(length, 0, out, 0, 1);
		} catch (FTException e) {
			e.printStackTrace();
			throw new ReaderException(e.getMessage());
		}
	}

	public final void powerOn() throws ReaderException {
		try {
			FTReader ftReader = (FTReader) reader;
			BluetoothDevice bluetoothDevice = (BluetoothDevice) device;
			// An empty answer counts as failure. Every failure in this block leaves as
			// ReaderException and skips the assignment below, so the flag is set only after a
			// non-empty answer.
			byte[] atr = ftReader.readerPowerOn(bluetoothDevice.getName(), 0);
			if (atr.length <= 0) {
				throw new ReaderException("Power On Failed");
			}
		} catch (FTException e) {
			e.printStackTrace();
			throw new ReaderException(e.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			throw new ReaderException("Power On Failed");
		}

		powerOn = true;
	}

	/**
	 * Builds a multi-line text report. Any FTException from the queries propagates to the caller.
	 * Byte fields are formatted by FrameCodec.bytesToString. Manufacturer and reader name are also
	 * shown as trimmed text decoded with the platform default charset.
	 */
	public final String getReaderInfo() throws FTException {
		StringBuilder builder;
		BluetoothDevice bluetoothDevice = (BluetoothDevice) device;
		String firmwareVersion = ((FTReader) reader).readerGetFirmwareVersion(bluetoothDevice.getName());
		String info = TextBuilder.concat("\n\nReaderInfo\n  FirmwareVersion: ", firmwareVersion);
		// Firmware starting with "1." reports only serial number and UID. Other firmware also
		// reports type, hardware info, manufacturer and reader name.
		if (firmwareVersion.startsWith("1.")) {
			byte[] serialNumber = ((FTReader) reader).readerGetSerialNumber(bluetoothDevice.getName());
			byte[] uid = ((FTReader) reader).readerGetUID(bluetoothDevice.getName());
			info = TextBuilder.builderOf(info, "\n  SerialNumber: ").append(FrameCodec.bytesToString(serialNumber.length, serialNumber)).toString();
			builder = TextBuilder.builderOf(info, "\n  UID: ");
			builder.append(FrameCodec.bytesToString(uid.length, uid));
		} else {
			byte[] hardwareInfo = ((FTReader) reader).readerGetHardwareInfo(bluetoothDevice.getName());
			byte[] manufacturer = ((FTReader) reader).readerGetManufacturer(bluetoothDevice.getName());
			byte[] serialNumber = ((FTReader) reader).readerGetSerialNumber(bluetoothDevice.getName());
			byte[] readerName = ((FTReader) reader).readerGetReaderName(bluetoothDevice.getName());
			int readerType = ((FTReader) reader).readerGetType(bluetoothDevice.getName());
			byte[] uid = ((FTReader) reader).readerGetUID(bluetoothDevice.getName());
			StringBuilder typeBuilder = TextBuilder.builderOf(info, "\n  ReaderType: ");
			String typeName;

			// Known type codes map to labels that include the code. Any other code reaches
			// default, whose empty label is replaced below.
			switch (readerType) {
				case 100:
					typeName = "R301E (100)";
					break;
				case 101:
					typeName = "BR301FC4 (101)";
					break;
				case 102:
					typeName = "BR500 (102)";
					break;
				case 103:
					typeName = "R502_CL (103)";
					break;
				case 104:
					typeName = "R502_DUAL (104)";
					break;
				case 105:
					typeName = "BR301 (105)";
					break;
				case 106:
					typeName = "IR301_LT (106)";
					break;
				case 107:
					typeName = "IR301 (107)";
					break;
				case 108:
					typeName = "VR504 (108)";
					break;
				default:
					typeName = "";
					break;
				case 120:
					typeName = "Unknown (120)";
			}

			// Example: readerType 200 yields the label "Orther (200)".
			if (typeName.compareTo("") == 0) {
				typeName = MessageFormat.concat("Orther (", readerType, ")");
			}

			// The nesting appends the fields in this order: type, hardware info, manufacturer,
			// serial number, UID, then reader name, which is completed below.
			builder = TextBuilder.builderOf(TextBuilder.builderOf(TextBuilder.builderOf(TextBuilder.builderOf(TextBuilder.builderOf(typeBuilder.append(typeName).toString(), "\n  HardwareInfo: ").
				append(FrameCodec.bytesToString(hardwareInfo.length, hardwareInfo)).toString(), "\n  Manufacturer: ").
				append(FrameCodec.bytesToString(manufacturer.length, manufacturer))
				.append(" (").append(new String(manufacturer).trim()).append(")").toString(), "\n  SerialNumber: ").
				append(FrameCodec.bytesToString(serialNumber.length, serialNumber)).toString(), "\n  UID: ")
				.append(FrameCodec.bytesToString(uid.length, uid)).toString(), "\n  ReaderName: ");
			builder.append(FrameCodec.bytesToString(readerName.length, readerName));
			builder.append(" (");
			builder.append(new String(readerName).trim());
			builder.append(")");
		}

		return builder.toString();
	}

	/**
	 * Reports whether the glyph checker held by device can draw characters start to end-1.
	 * The metadata's glyph state works as a cache: while it is 0 the check runs once and stores the
	 * outcome, and later calls only read it. device must hold an EmojiCompat.GlyphChecker, or the
	 * cast throws.
	 */
	public final boolean hasEmojiGlyph(
		CharSequence charSequence,
		int start,
		int end,
		EmojiMetadata metadata) {
		if (metadata.getHasGlyph() == 0) {
			EmojiCompat.GlyphChecker checker = (EmojiCompat.GlyphChecker) device;
			// The checker draws the characters with its own paint; 2 = glyph available, 1 = not
			metadata.setHasGlyph(checker.hasGlyph(charSequence, start, end, metadata.getSdkAdded()));
		}

		// Returns true only when the cached state is 2.
		return metadata.getHasGlyph() == 2;
	}
}
