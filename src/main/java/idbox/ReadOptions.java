/*
 * What a chip read does. MainActivity fills these from the request: verifyCertificates from
 * eMRZRead (DG1), chipAuth from FacePhotoRead (DG2), readDg11/12/13/16 from ExtraDataRead, readDg14
 * from ActiveAuth, eac from PassiveAuth, ca from ChipAuth, accessLevel from AccessControl and
 * readMode ("Automatic", "Short" or "Extended" READ BINARY) from ApduType.
 */
package idbox;

public final class ReadOptions {
    public boolean verifyCertificates, chipAuth, readDg3, readDg4, readDg11, readDg12, readDg13, readDg14, readDg16, eac, ca;
    public int accessLevel;
    public String readMode;
}
