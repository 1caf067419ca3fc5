package idbox;

/** The passport reader's state: status (0 = ready), its id and name, and whether it has an MRZ scanner. */
public final class CardResult {
    public int status;
    public String readerId = "";
    public String name = "";
    public boolean mrzScannerPresent;
}
