package passport;

/** The chip's elementary files with their file identifiers; number is the data group number (0 for the others). */
public enum DataFile {
    EF_COM(0, 0x011E), EF_SOD(0, 0x011D), EF_CARDACCESS(0, 0x011C), EF_CARDSECURITY(0, 0x011D),
    EF_ATR(0, 0x2F01), EF_DIR(0, 0x2F00),
    DG1(1, 0x0101), DG2(2, 0x0102), DG3(3, 0x0103), DG4(4, 0x0104), DG5(5, 0x0105), DG6(6, 0x0106),
    DG7(7, 0x0107), DG8(8, 0x0108), DG9(9, 0x0109), DG10(10, 0x010A), DG11(11, 0x010B), DG12(12, 0x010C),
    DG13(13, 0x010D), DG14(14, 0x010E), DG15(15, 0x010F), DG16(16, 0x0110);

    public final int number;
    public final int fid;

    DataFile(int number, int fid) {
        this.number = number;
        this.fid = fid;
    }
}
