package passport;

/** Outcomes of passive authentication and of the per data group hash checks. */
public enum AuthResult {
    SUCCESS, ERR_NO_EF_SOD, ERR_NO_CSCA, ERR_GET_DGS_HASH, ERR_UNKNOWN, HASH_VERIFIED, HASH_NOT_VERIFIED,
    HASH_INCORRECT, ERR_GET_ALGO, ERR_HASH_COMPUTATION_FAILED
}
