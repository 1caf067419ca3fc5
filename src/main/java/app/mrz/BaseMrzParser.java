/*
 * Holds the shared matching and check-digit logic for machine-readable-zone parsers. A subclass
 * supplies a config whose pattern and name list drive parse, which maps each capture group to a
 * named MrzField. Subclasses then refine the fields and call the static check-digit helpers, which
 * compute the weighted 7-3-1 digit and record the outcome in a field's parsed status.
 */
package app.mrz;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.regex.Matcher;

public abstract class BaseMrzParser {

	/**
	 * A single instance of each parser is built when the class loads, kept in the order listed.
	 */
	public static final BaseMrzParser[] PARSERS = new BaseMrzParser[] {
			new MrzDocumentParser(MrzDocumentParser.PASSPORT_FORMAT),
			new MrzDocumentParser(MrzDocumentParser.VEHICLE_FORMAT),
			new MrzDocumentParser(MrzDocumentParser.TD1_FORMAT),
			new FrenchIdMrzParser(FrenchIdMrzParser.mrzFormat),
			new MrzDocumentParser(MrzDocumentParser.TD2_FORMAT),
			new VisaMrzParser(VisaMrzParser.longFormat),
			new VisaMrzParser(VisaMrzParser.shortFormat),
			new DrivingLicenseMrzParser(DrivingLicenseMrzParser.CONFIG),
	};

	public final MrzFormat config;

	public BaseMrzParser(MrzFormat config) {
		this.config = config;
	}

	public LinkedHashMap parse(String mrzString) {
		LinkedHashMap mrzElems = new LinkedHashMap();
		// Line feeds become carriage returns, so patterns written with \r match text using either
		// line ending.
		String mrzStr = mrzString.replace("\n","\r");

		if (config != null) {
			Matcher matcher = config.fields.matcher(mrzStr);
			// lookingAt anchors the match at the start of the text but allows trailing text after
			// the matched part.
			if (matcher.lookingAt()) {
				List names = config.names;
				for (int i = 0; i < names.size(); i++) {
					// Names beyond the pattern's group count get a field holding null, so every
					// name is always a key after a match.
					if (i < matcher.groupCount()) {
						matcher.start(i + 1);
						matcher.end(i + 1);
						mrzElems.put(names.get(i), new MrzField(matcher.group(i + 1)));
					} else {
						mrzElems.put(names.get(i), new MrzField(null));
					}
				}
			}
		} else {
			throw new IllegalArgumentException();
		}

		return mrzElems;
	}

	// parsed status: 2 when the check digit matches, 3 when it does not
	public static void verifyCheckDigit(String valueString, MrzField checkDigitEl) {
		// The check field must be valid and start with a digit; otherwise its status is left
		// unchanged.
		if (checkDigitEl.isValid() && Character.isDigit(checkDigitEl.value.charAt(0))) {
			int checkDigit = Integer.parseInt(checkDigitEl.value);
			int calculatedCheckDigit = computeCheckDigit(valueString);
			checkDigitEl.parsed = (calculatedCheckDigit == checkDigit) ? 2 : 3;
		}
	}

	public static void verifyCompositeCheckDigit(MrzField valueA, MrzField valueB, MrzField checkDigitField) {
		if (checkDigitField.isValid() && Character.isDigit(checkDigitField.value.charAt(0)) && valueA.isValid()) {
			String compositeValue = valueA.value;
			if (valueB != null && valueB.isValid()) {
				compositeValue = compositeValue.concat(valueB.value);
			}
			int checkDigit = Integer.parseInt(checkDigitField.value);
			int calculatedCheckDigit = computeCheckDigit(compositeValue);
			int parsedStatus = (calculatedCheckDigit == checkDigit) ? 2 : 3;
			checkDigitField.parsed = parsedStatus;
			// The second value takes the same status as the check digit, since it was part of the
			// checked text.
			if (valueB != null && valueB.isValid()) {
				valueB.parsed = parsedStatus;
			}
		}
	}

	/**
	 * Letters count as 10-35, digits as 0-9 and '<' as 0, weighted 7, 3, 1 in turn. For example,
	 * "D1" gives 13*7 + 1*3 = 94, so the result is 4. Null returns -1, which never equals a parsed
	 * digit.
	 */
	public static int computeCheckDigit(String mrzValue) {
		if (mrzValue == null) {
			return -1;
		}
		byte[] value = mrzValue.getBytes(StandardCharsets.US_ASCII);
		int sum = 0;
		int[] weights = { 7, 3, 1 };
		for (int i = 0; i < value.length; i++) {
			int alphaNumericValue;
			if (value[i] == '<') {
				alphaNumericValue = 0;
			} else {
				if (value[i] < 'A') {
					alphaNumericValue = value[i] - '0';
				} else {
					alphaNumericValue = value[i] - 'A' + 10;
				}
				sum += (alphaNumericValue * weights[i % 3]);
			}
		}
		return sum % 10;
	}

	/**
	 * Filler '<' becomes a space before trimming, so "AB<<" gives "AB", while inner filler stays
	 * as a space: "A<B" gives "A B".
	 */
	public static String stripFiller(String inString) {
		return inString.replace('<', ' ').trim();
	}
}
