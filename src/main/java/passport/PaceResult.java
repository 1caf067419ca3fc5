package passport;

/** A PACE run that succeeded (generic or integrated mapping). */
public class PaceResult {
}
