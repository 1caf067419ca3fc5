/*
 * A command APDU of class 00 as PassportReader builds it: (INS, P1, P2, data), (INS, P1, P2, Ne) or
 * (P1, INS, data, Ne) with P2 00. Ne 256 is a short Le of 00, 65536 an extended one.
 */
package passport;

import net.sf.scuba.smartcards.CommandAPDU;

public final class CommandApdu {
    public final CommandAPDU apdu;

    public CommandApdu(int ins, int p1, int p2, byte[] data) {
        apdu = new CommandAPDU(0, ins & 0xFF, p1 & 0xFF, p2 & 0xFF, data);
    }

    public CommandApdu(int ins, int p1, int p2, int ne) {
        apdu = new CommandAPDU(0, ins & 0xFF, p1 & 0xFF, p2 & 0xFF, ne);
    }

    public CommandApdu(int p1, int ins, byte[] data, int ne) {
        apdu = new CommandAPDU(0, ins & 0xFF, p1 & 0xFF, 0, data, ne);
    }
}
