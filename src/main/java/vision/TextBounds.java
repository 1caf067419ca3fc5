/*
 * Bounds of a recognized line: the top-left corner, width and height along the line, and the angle
 * in degrees that the line is turned by about that corner (a safe parcel, fields 2 to 6).
 */
package vision;

import android.graphics.Point;
import android.os.Parcel;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

import java.util.Arrays;
import java.util.List;

public final class TextBounds {
    public int left;
    public int top;
    public int width;
    public int height;
    public float angle;

    public static TextBounds read(Parcel parcel) {
        TextBounds bounds = new TextBounds();
        int end = SafeParcelReader.validateObjectHeader(parcel);
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(header)) {
                case 2: bounds.left = SafeParcelReader.readInt(parcel, header); break;
                case 3: bounds.top = SafeParcelReader.readInt(parcel, header); break;
                case 4: bounds.width = SafeParcelReader.readInt(parcel, header); break;
                case 5: bounds.height = SafeParcelReader.readInt(parcel, header); break;
                case 6: bounds.angle = SafeParcelReader.readFloat(parcel, header); break;
                default: SafeParcelReader.skipUnknownField(parcel, header);
            }
        }
        SafeParcelReader.ensureAtEnd(parcel, end);
        return bounds;
    }

    // The four corners, clockwise from the top-left one.
    public List<Point> corners() {
        double sin = Math.sin(Math.toRadians(this.angle));
        double cos = Math.cos(Math.toRadians(this.angle));
        Point topRight = new Point((int) (this.left + this.width * cos), (int) (this.top + this.width * sin));
        Point bottomRight = new Point((int) (topRight.x - this.height * sin), (int) (topRight.y + this.height * cos));
        return Arrays.asList(new Point(this.left, this.top), topRight, bottomRight,
            new Point(this.left + bottomRight.x - topRight.x, this.top + bottomRight.y - topRight.y));
    }
}
