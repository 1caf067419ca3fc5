/*
 * Collects the security infos of EF.CardSecurity: JMRTD's parser reads the stream, each of its
 * infos is mapped through SecurityInfo.of, and any info that maps to null is dropped.
 */
package passport;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;

/** EF.CardSecurity: the SecurityInfos of its signed content, parsed by JMRTD. */
public final class CardSecurityFile {
    public final HashSet securityInfos = new HashSet();

    public CardSecurityFile(InputStream in) throws IOException {
        for (org.jmrtd.lds.SecurityInfo info : new org.jmrtd.lds.CardSecurityFile(in).getSecurityInfos()) {
            SecurityInfo securityInfo = SecurityInfo.of(info);
            if (securityInfo != null) {
                securityInfos.add(securityInfo);
            }
        }
    }
}
