/*
 * The card-terminal (type 4) connection of AcsReaderSession: the terminal manager, the terminal
 * chosen from its scan, the card connected on it and whether the connection is up.
 */
package app.card;

import com.obvario.smartcardio.BluetoothTerminalManager;

import javax.smartcardio.Card;
import javax.smartcardio.CardTerminal;

public final class AcsConnection {
    public BluetoothTerminalManager manager;
    public CardTerminal terminal;
    public Card card;
    public boolean connected;
}
