/*
 * Lists the manager's Bluetooth terminals filtered by card state and blocks until the manager
 * reports a card change. waitForChange snapshots every terminal's state before waiting and again
 * after a change, so wasCardInserted and wasCardRemoved compare states across that wait, which
 * list then filters on. The terminal list belongs to the manager and is locked while iterated.
 */
package com.obvario.smartcardio;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;

final class BluetoothCardTerminals extends CardTerminals {
   private BluetoothTerminalManager manager;
   private final ArrayList terminals;
   private boolean changeWaited;

   public BluetoothCardTerminals(BluetoothTerminalManager manager) {
      this.manager = manager;
      this.terminals = manager.getTerminals();
   }

   @Override
   public final synchronized boolean waitForChange(long timeout) throws CardException {
      // Negative timeouts are rejected; 0 goes to the manager unchanged. When the manager reports
      // no change, no second snapshot is taken and false is returned.
      if (timeout < 0L) {
         throw new IllegalArgumentException("Timeout must not be negative: " + timeout);
      } else {
         this.changeWaited = true;
         synchronized(this.terminals) {
            for (BluetoothCardTerminal terminal : (ArrayList<BluetoothCardTerminal>)this.terminals) {
               terminal.updateCardState();
            }
         }

         boolean changed = this.manager.waitForChange(timeout);
         if (changed) {
            synchronized(this.terminals) {
               for (BluetoothCardTerminal terminal : (ArrayList<BluetoothCardTerminal>)this.terminals) {
                  terminal.updateCardState();
               }
            }
         }

         return changed;
      }
   }

   @Override
   public final synchronized List<CardTerminal> list(CardTerminals.State state) throws CardException {
      ArrayList result = new ArrayList();
      // Throws NullPointerException on a null state.
      state.getClass();
      // Until waitForChange has run once there is no earlier snapshot, so insertion is treated as
      // present and removal as absent.
      if (!this.changeWaited) {
         if (state == CardTerminals.State.CARD_INSERTION) {
            state = CardTerminals.State.CARD_PRESENT;
         } else if (state == CardTerminals.State.CARD_REMOVAL) {
            state = CardTerminals.State.CARD_ABSENT;
         }
      }

      synchronized(this.terminals) {
         for (BluetoothCardTerminal terminal : (ArrayList<BluetoothCardTerminal>)this.terminals) {
            switch (state) {
               case ALL:
                  break;
               case CARD_PRESENT:
                  if (!terminal.isCardPresent()) {
                     continue;
                  }
                  break;
               case CARD_ABSENT:
                  if (terminal.isCardPresent()) {
                     continue;
                  }
                  break;
               case CARD_INSERTION:
                  if (!terminal.wasCardInserted()) {
                     continue;
                  }
                  break;
               case CARD_REMOVAL:
                  if (!terminal.wasCardRemoved()) {
                     continue;
                  }
                  break;
               default:
                  throw new CardException("Unknown state: " + state);
            }

            result.add(terminal);
         }
      }

      // The caller gets a list it cannot modify, built fresh on each call.
      return Collections.unmodifiableList(result);
   }
}
