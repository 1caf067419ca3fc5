/*
 * One line that the legacy recognizer gives back (a safe parcel): its text, bounds, confidence,
 * language, and the ids of its block and of the line within the block. Other fields are skipped.
 */
package vision;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class RecognizedText {
    /**
     * Reads the safe parcel field by field; a line whose parcel lacks a field keeps its default,
     * null for strings and bounds, 0 for numbers.
     */
    public static final Parcelable.Creator<RecognizedText> CREATOR = new Parcelable.Creator<RecognizedText>() {
        @Override
        public RecognizedText createFromParcel(Parcel parcel) {
            RecognizedText line = new RecognizedText();
            // Gives the parcel position where this object ends, so the loop stops there and not at
            // the end of the whole parcel.
            int end = SafeParcelReader.validateObjectHeader(parcel);
            while (parcel.dataPosition() < end) {
                int header = SafeParcelReader.readHeader(parcel);
                switch (SafeParcelReader.getFieldId(header)) {
                    case 3:
                        // The end of the nested bounds object is taken from its size before
                        // reading it, and the position is set there afterwards, so the next field
                        // is read from the right place however far TextBounds.read went.
                        int boundsEnd = SafeParcelReader.readSize(parcel, header) + parcel.dataPosition();
                        line.bounds = TextBounds.read(parcel);
                        parcel.setDataPosition(boundsEnd);
                        break;
                    case 6: line.text = SafeParcelReader.createString(parcel, header); break;
                    case 7: line.confidence = SafeParcelReader.readFloat(parcel, header); break;
                    case 8: line.language = SafeParcelReader.createString(parcel, header); break;
                    case 11: line.blockId = SafeParcelReader.readInt(parcel, header); break;
                    case 12: line.lineId = SafeParcelReader.readInt(parcel, header); break;
                    // Any other id is skipped by its size.
                    default: SafeParcelReader.skipUnknownField(parcel, header);
                }
            }
            // Checks that reading stopped exactly at the object's end.
            SafeParcelReader.ensureAtEnd(parcel, end);
            return line;
        }

        @Override
        public RecognizedText[] newArray(int size) {
            return new RecognizedText[size];
        }
    };

    /**
     * Null when the parcel had no field 3.
     */
    public TextBounds bounds;
    public String text;
    public float confidence;
    public String language;
    public int blockId;
    public int lineId;
}
