/*
 * Sends the passport's APDUs to the chip through its CardHandle, wrapped and unwrapped by secure
 * messaging once BAC, PACE or chip authentication has set it. lastStatus is the status word of the
 * last (unwrapped) answer. As a scuba CardService, JMRTD's protocol senders use it too.
 */
package passport;

import app.annotation.HtmlLogger;
import app.card.CardReaderException;
import app.reader.CardHandle;

import messaging.SecureMessaging;

import net.sf.scuba.smartcards.CommandAPDU;
import net.sf.scuba.smartcards.ResponseAPDU;

public final class CardService extends net.sf.scuba.smartcards.CardService {
    public Object handle;
    public SecureMessaging secureMessaging;
    public int lastStatus;

    public ResponseAPDU send(CommandApdu command) {
        HtmlLogger.logApdu(command.apdu.getBytes());
        SecureMessaging sm = secureMessaging;
        CommandAPDU apdu = sm == null ? command.apdu : sm.wrapper.wrap(command.apdu);
        if (sm != null) {
            HtmlLogger.logCApduSm(apdu.getBytes());
        }
        ResponseAPDU response = transmit(apdu);
        // An answer of only a status word carries no secure messaging objects
        if (sm != null && response.getBytes().length > 2) {
            HtmlLogger.logRApduSm(response.getBytes());
            response = sm.wrapper.unwrap(response);
        }
        HtmlLogger.logResponse(response.getBytes());
        lastStatus = response.getSW();
        return response;
    }

    @Override
    public ResponseAPDU transmit(CommandAPDU apdu) {
        byte[] answer = ((CardHandle) handle).transmit(apdu.getBytes());
        if (answer == null || answer.length < 2) {
            throw new CardReaderException("No answer from the chip");
        }
        return new ResponseAPDU(answer);
    }

    @Override
    public void open() {
    }

    @Override
    public boolean isOpen() {
        return handle != null;
    }

    @Override
    public byte[] getATR() {
        return null;
    }

    @Override
    public void close() {
    }

    @Override
    public boolean isConnectionLost(Exception e) {
        return false;
    }
}
