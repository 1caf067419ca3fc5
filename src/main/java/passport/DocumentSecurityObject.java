package passport;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.HashMap;

import org.jmrtd.lds.SODFile;

/** EF.SOD (tag 77, CMS SignedData), parsed by JMRTD: the digest algorithm and the data group hashes. */
public final class DocumentSecurityObject {
    public final byte[] content;
    private SODFile sod;

    public DocumentSecurityObject(byte[] content) {
        this.content = content;
    }

    private SODFile sod() throws IOException {
        if (sod == null) {
            sod = new SODFile(new ByteArrayInputStream(content));
        }
        return sod;
    }

    /** "SHA256", "SHA384", "SHA512" and so on. */
    public String getDigestAlgorithm() throws IOException {
        return sod().getDigestAlgorithm().replace("-", "");
    }

    public HashMap<Integer, byte[]> getDataGroupHashes() throws IOException {
        return new HashMap<>(sod().getDataGroupHashes());
    }
}
