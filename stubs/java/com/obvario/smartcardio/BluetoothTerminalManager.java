/*
 * Stand-in for the vendor's Bluetooth terminal manager (its SDK is not available). No reader is
 * emulated: a scan starts and finds nothing, so the terminal list stays empty. The change lock and
 * condition are real, so waitForChange waits for markChanged as the terminals expect.
 */
package com.obvario.smartcardio;

import android.content.Context;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;

public class BluetoothTerminalManager {

  /** Gets each terminal that a scan finds. */
  public interface TerminalScanCallback {
    void onScan(CardTerminal terminal);
  }

  /** Told by the terminals when a card comes or goes. */
  public interface CardStateListener extends BluetoothCardTerminal.StateListener {
  }

  private final Context context;
  private final ArrayList<BluetoothCardTerminal> terminals = new ArrayList<>();
  private final ReentrantLock changeLock = new ReentrantLock();
  private final Condition changeCondition = changeLock.newCondition();
  private boolean changed;

  public BluetoothTerminalManager(Context context) {
    this.context = context;
  }

  public Context getContext() {
    return context;
  }

  /** No reader is in range, so callback never hears of one. */
  public void startScan(int timeout, TerminalScanCallback callback) {
  }

  public void stopScan() {
  }

  public void disconnect(CardTerminal terminal) {
    if (terminal instanceof BluetoothCardTerminal) {
      ((BluetoothCardTerminal) terminal).disconnect();
    }
  }

  public Object getTerminalListener() {
    return null;
  }

  public ArrayList<BluetoothCardTerminal> getTerminals() {
    return terminals;
  }

  /** Waits up to timeout ms (0: without limit) for markChanged; true if it came. */
  public boolean waitForChange(long timeout) throws CardException {
    changeLock.lock();
    try {
      while (!changed) {
        if (timeout == 0L) {
          changeCondition.await();
        } else if (!changeCondition.await(timeout, TimeUnit.MILLISECONDS)) {
          break;
        }
      }
      boolean result = changed;
      changed = false;
      return result;
    } catch (InterruptedException e) {
      throw new CardException("waitForChange() failed", e);
    } finally {
      changeLock.unlock();
    }
  }

  static Lock getChangeLock(BluetoothTerminalManager manager) {
    return manager.changeLock;
  }

  static Condition getChangeCondition(BluetoothTerminalManager manager) {
    return manager.changeCondition;
  }

  static void markChanged(BluetoothTerminalManager manager) {
    manager.changed = true;
  }
}
