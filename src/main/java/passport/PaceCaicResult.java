package passport;

/** A PACE run with chip authentication mapping: caic is the chip authentication data the chip sent. */
public final class PaceCaicResult extends PaceResult {
    public final byte[] caic;

    public PaceCaicResult(byte[] caic) {
        this.caic = caic;
    }
}
