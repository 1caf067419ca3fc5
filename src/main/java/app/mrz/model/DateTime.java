/*
 * Holds a timestamp as separate short fields; toString joins them unpadded, so a month of 3 prints
 * as 3.
 */
package app.mrz.model;

public final class DateTime {
    public short year;
    public short month;
    public short day;
    public short hour;
    public short minute;
    public short second;

    @Override
    public final String toString() {
        return String.valueOf(year) + "/" + month + "/"  + day + " " +
                hour + ":" + minute + ":" + second;
    }
}
