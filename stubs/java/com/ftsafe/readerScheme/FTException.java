/*
 * Stand-in for the error of the vendor's Bluetooth reader SDK (com.ftsafe, not available): every
 * FTReader call that fails throws it with a message.
 */
package com.ftsafe.readerScheme;

public class FTException extends Exception {

    public FTException(String message) {
        super(message);
    }
}
