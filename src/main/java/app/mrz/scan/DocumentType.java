/*
 * The kind of document CaptureActivity scans, passed in its DOC_TYPE extra. Only PASSPORT has its
 * MRZ lines looked for; OTHER is the activity's default.
 */
package app.mrz.scan;

public enum DocumentType {
    OTHER,
    PASSPORT
}
