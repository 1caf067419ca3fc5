/*
 * A chip read: status 0 or the reader's negative status; the data groups asked for (DG1, the face
 * image of DG2, DG11, DG12, DG13, DG16); the access control used (3 BAC, 4 or 5 PACE, 2 none); and
 * passive, chip and active authentication: 1 passed, -1 failed, 0 not done.
 */
package idbox;

import app.reader.handler.DataGroupResult;

public final class ReadResult {
    public int status;
    public DataGroupResult dg1, facePhoto, dg11, dg12, dg13, dg16;
    public int accessControl, passiveAuthResult, chipAuthResult, activeAuthResult;
}
