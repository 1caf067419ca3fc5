package com.obvario.smartcardio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.TimeoutException;

import org.junit.Test;

// A terminal with no link: frames are handed in as the GATT notifications would, the card state set directly
public class BluetoothCardTerminalTest {
    int connects;

    // On its first connect the reader reports a card put in; the state shows it from the next connect.
    final BluetoothCardTerminal terminal = new BluetoothCardTerminal(new BluetoothTerminalManager(null), null) {
        public int selectProtocol(int protocols, long timeout) { return 0; }
        public byte[] transmitControlTimeout(int code, byte[] command, int length, long timeout) { return null; }
        public byte[] transmitApduTimeout(byte[] apdu, int length, long timeout) { return null; }
        public byte[] powerOnAtr(long timeout) { return null; }
        public int getActiveProtocol() { return 0; }
        public String getName() { return "FT reader"; }

        public void connectTerminal(long timeout) {
            if (++connects == 1) {
                onCardStateChanged(1, 2);
            } else {
                state.setCardState(2);
            }
        }
    };

    @Test
    public void aFrameTakenAtOnceLeavesTheNextReceiveWaiting() throws Exception {
        byte[] frame = {0x6B, 0x02, (byte) 0x90, 0x00};
        terminal.enqueueReceived(frame);
        assertArrayEquals(frame, terminal.receive(1000));
        assertThrows(TimeoutException.class, () -> terminal.receive(50));
    }

    @Test
    public void aCardPutInDuringThePresenceCheckEndsTheWait() throws Exception {
        assertTrue(terminal.waitForCardPresent(2000));
    }
}
