/*
 * Holds three integer coordinates and a type fixed at construction; the no-argument constructor
 * gives type 1 at the origin, so its toString is Object's default.
 */
package app.mrz.model;

import app.format.MessageFormat;

public final class Coordinates {
    // Only type 0 prints the coordinates in toString()
    public final int type;
    public int x,y,z;

    public Coordinates() {
        type = 1;
        x = 0;
        y = 0;
        z = 0;
    }

    @Override
    public final String toString() {
        switch (type) {
            case 0:
                // z and the closing bracket go through MessageFormat.concat after the built
                // prefix.
                return MessageFormat.concat(new StringBuilder("[").append(x).append(", ").append(y).append(", "), z, "]");
            default:
                return super.toString();
        }
    }

    public Coordinates(int x, int y, int z, int type) {
        this.type = type;
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
