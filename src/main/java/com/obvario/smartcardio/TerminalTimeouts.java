/*
 * Timeouts in milliseconds that BluetoothCardTerminal passes to its connect, power, protocol,
 * APDU and control steps.
 */
package com.obvario.smartcardio;

final class TerminalTimeouts {
  private long connectionTimeout = 10000L;
  private long powerTimeout = 10000L;
  private long protocolTimeout = 10000L;
  private long apduTimeout = 10000L;
  private long controlTimeout = 10000L;

  public final long getConnectionTimeout() { return connectionTimeout; }

  public final long getPowerTimeout() { return powerTimeout; }

  public final long getProtocolTimeout() { return protocolTimeout; }

  public final long getApduTimeout() { return apduTimeout; }

  public final long getControlTimeout() { return controlTimeout; }
}
