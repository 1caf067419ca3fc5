/*
 * Turns the text of a one-line D-type document code into named fields and then post-processes
 * them. The base parse matches the line and fills a LinkedHashMap of MrzField values in a fixed
 * key order. The loop then walks that order: it splits a 27-character discretionary block into
 * state, number, expiry and name fields, and it checks the discretionary check digit over the
 * code, configuration and discretionary text.
 */
package app.mrz;

import android.util.Log;

import util.MrzTextUtil;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.regex.Pattern;

public final class DrivingLicenseMrzParser extends BaseMrzParser {

	/**
	 * The line pattern has only four capture groups against eight names, so the base parse stores
	 * the last four keys (issuing_state onward) as MrzField(null). Because those keys always exist
	 * after a match, the later get calls on them do not return null.
	 */
	public static final MrzFormat CONFIG = new MrzFormat(

			Pattern.compile("^([D][1-4N<_])[^\\s]{26,29}\r\r\r$"), // whole text as one line

		Pattern.compile("^([D])([1-4N<_])([A-Z0-9<_]+)([0-9<_])[\r\n]?[\r\n]?[\r\n]?"),  // line 1
		Arrays.asList("doc_code", "configuration","discretionary_data", "discretionary_data_crc", "issuing_state", "doc_num", "date_of_expiry", "given_names"),
		15
	);

	/**
	 * These have the same shape as CONFIG, but the configuration position accepts any digit,
	 * capital letter, '<' or '_' instead of only 1-4, N, '<' or '_'.
	 */
	static final Pattern PATTERN = Pattern.compile("^([D][0-9A-Z<_])[^\\s]{26,29}\r\r\r$");
	static final Pattern PATTERN_1 = Pattern.compile("^([D])([0-9A-Z<_])([A-Z0-9<_]+)([0-9<_])[\r\n]?[\r\n]?[\r\n]?");
	static final List<String> GROUP_NAMES = Arrays.asList("doc_code", "configuration", "discretionary_data", "discretionary_data_crc", "issuing_state", "doc_num", "date_of_expiry", "given_names");



	public DrivingLicenseMrzParser(MrzFormat config) {
		super(config);

	}

	@Override
	public final LinkedHashMap parse(String mrzString) {
		// An empty map comes back when the text does not match the start of the line pattern, so
		// the loop below then does nothing.
		LinkedHashMap mrzElements = super.parse(mrzString);

		// The keys come back in insertion order, which is the group-name order, so
		// discretionary_data is always handled before discretionary_data_crc reads it.
		Iterator itr = mrzElements.keySet().iterator();
		while (itr.hasNext()) {
			String key = (String) itr.next();
			if( ((MrzField)mrzElements.get(key)).isPresent()) {
				String value = ((MrzField) mrzElements.get(key)).value;
				switch (key) {
					case "doc_code":
						((MrzField) mrzElements.get(key)).setValue(stripFiller(value));
						break;
					case "configuration":
						if (!value.matches("([1-4N<_])")) {
							// unexpected configuration character; the field is left as parsed
						}
						break;
					case "discretionary_data":
						if(!value.equals("")) {
							// Only a 27-character block is split; any other length leaves the four
							// derived fields as parsed. The first three characters always go to
							// issuing_state.
							if (value.length() == 27) {
								String issuingState = value.substring(0, 3);

								((MrzField)mrzElements.get("issuing_state")).setValue(
										stripFiller(issuingState));
								// For "FRA", characters 3-11 become doc_num, 13-18 date_of_expiry
								// and 19-26 given_names, with index 12 skipped. Any other state
								// blanks all three.
								if(issuingState.equals("FRA")){
									((MrzField) mrzElements.get("doc_num")).setValue(
											stripFiller(value.substring(3,12)));
									((MrzField)mrzElements.get("date_of_expiry")).setValue(
											stripFiller(value.substring(13,19)));

									((MrzField)mrzElements.get("given_names")).setValue(
											stripFiller(value.substring(19,27)));
								}else{
									((MrzField) mrzElements.get("doc_num")).setValue(
											"");
									((MrzField)mrzElements.get("date_of_expiry")).setValue(
											"");

									((MrzField)mrzElements.get("given_names")).setValue(
											"");
								}
							}
						}
						break;
					case "discretionary_data_crc":
						// The checked text joins doc_code, configuration and discretionary_data in
						// that order, leaving out any field that is not valid. For example, "D" +
						// "1" + block gives "D1" + block.
						MrzField docCodeField = (MrzField) mrzElements.get("doc_code");

						String combData="";
						if( docCodeField != null && docCodeField.isValid()) {
							combData += docCodeField.value;
						}

						MrzField configField = (MrzField) mrzElements.get("configuration");
						if( configField != null && configField.isValid()) {
							combData = MrzTextUtil.builderOf(combData).append(configField.value).toString();
						}

						MrzField discField = (MrzField) mrzElements.get("discretionary_data");
						if( discField != null && discField.isValid()) {
							combData = MrzTextUtil.builderOf(combData).append(discField.value).toString();
						}

						Log.i("MrzParser", "combData"+ combData);

						// The result is written to the crc field's parsed status.
						verifyCheckDigit(combData, (MrzField)mrzElements.get(key));
						break;
				}
			}
		}
		return mrzElements;
	}

}
