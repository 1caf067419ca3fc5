/*
 * Settings of a reader session: the card type and the reader configuration.
 */
package emv.reader;

import api.CardType;
import api.ConfigWrapper;

public final class ReaderSettings {
    public CardType cardType;
    public ConfigWrapper config;
}
