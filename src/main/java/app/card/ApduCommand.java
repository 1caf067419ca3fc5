/*
 * Lays out a smart-card command as bytes: class, instruction and two parameters, then for data
 * commands a length byte followed by the data. One constructor makes a data command; the other
 * makes a data-less command that ends in an extra byte set from chk. toBytes builds the array, and
 * clone makes a deep copy.
 */
package app.card;

public final class ApduCommand {
  public int cla;            //!<Class
  public int ins;            //!<Instruction
  public int p1;             //!<Instruction parameter 1
  public int p2;             //!<Instruction parameter 2
  public int subCode;        //!< Length byte written before the data
  public byte[] data;        //!< Command data
  /**
   * In toBytes its low byte becomes the final byte.
   */
  public int checksumOffset;
  public boolean hasChecksum;

  public ApduCommand() {
  }

  public ApduCommand(int cla, int ins, int p1, int p2, byte[] data) {
    this.checksumOffset = 0;
    this.hasChecksum = false;
    this.cla = cla;
    this.ins = ins;
    this.subCode = data.length;
    this.p1 = p1;
    this.p2 = p2;
    this.data = data;
  }

  /**
   * toBytes then gives 5 bytes: the four header bytes plus chk's low byte, e.g. chk 0x10 gives CLA
   * INS P1 P2 10.
   */
  public ApduCommand(int cla, int ins, int p1, int p2, int chk) {
    this.subCode = 0;
    this.data = new byte[0];
    this.cla = cla;
    this.ins = ins;
    this.p1 = p1;
    this.p2 = p2;
    this.checksumOffset = chk;
    this.hasChecksum = true;
  }

  public final byte[] toBytes() {
    byte[] cmd_T1;
    // n data bytes give n + 5; no data gives 4, and hasChecksum adds one. The new array is still
    // empty, because the header bytes are written afterwards.
    if (this.data.length != 0) {
      cmd_T1 = new byte[this.data.length + 5];
    } else {
      cmd_T1 = new byte[4];
    }

    if (hasChecksum) {
      cmd_T1 = new byte[cmd_T1.length + 1];
    }

    cmd_T1[0] = (byte) cla;
    cmd_T1[1] = (byte) ins;
    cmd_T1[2] = (byte) p1;
    cmd_T1[3] = (byte) p2;

    if (this.data.length != 0) {
      // E.g. 3 data bytes give the four header bytes, then 03, then the data.
      cmd_T1[4] = (byte) subCode;
      System.arraycopy(this.data, 0, cmd_T1, 5, data.length);
    }

    if (hasChecksum) {
      // The last byte starts at 0, so += leaves it equal to the low byte of checksumOffset.
      cmd_T1[cmd_T1.length - 1] += checksumOffset;
    }
    return cmd_T1;
  }

  @Override
  public final Object clone() {

    // The data array is copied, so changes to the clone's data do not reach this object. this.data
    // must be non-null, which the no-argument constructor does not ensure.
    ApduCommand buf = new ApduCommand();
    buf.cla=0;
    buf.ins=0;
    buf.p1=0;
    buf.p2=0;
    buf.subCode = 0;
    buf.data = new byte[0];
    buf.checksumOffset = 0;
    buf.hasChecksum = false;
    buf.cla = this.cla;
    buf.ins = this.ins;
    buf.p1 = this.p1;
    buf.p2 = this.p2;
    buf.subCode = this.subCode;
    buf.data = new byte[this.data.length];
    System.arraycopy(data, 0, buf.data, 0, data.length);
    buf.checksumOffset = this.checksumOffset;
    buf.hasChecksum = this.hasChecksum;

    return buf;
  }
}
