/*
 * Abstract Bluetooth LE smart-card terminal that turns Android's asynchronous GATT callbacks into
 * blocking calls and tracks card insertion and removal for javax.smartcardio. Each GATT operation
 * (connect, disconnect, service discovery, characteristic read and write, descriptor write) clears
 * a done flag under its own lock, starts the request, and waits on a condition. The matching
 * callback in gattCallback stores a status and signals that condition. Frames handed to
 * enqueueReceived are queued for receive to take. Subclasses supply the reader protocol
 * (connectTerminal, powerOnAtr, the transmit methods, selectProtocol), and the shared state object
 * holds the card state and serves as a monitor for the public methods.
 */
package com.obvario.smartcardio;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.util.LinkedList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import javax.smartcardio.Card;
import javax.smartcardio.CardException;
import javax.smartcardio.CardNotPresentException;
import javax.smartcardio.CardTerminal;

abstract class BluetoothCardTerminal extends CardTerminal {
   private final BluetoothDevice device;
   private final BluetoothTerminalManager manager;
   /**
    * Card-state holder shared with ProtocolHandler; methods synchronize on it before reading
    * getCardState(), where values of 1 or less mean no card and 2 or more mean a card is present.
    */
   public final SlotState state = new SlotState();
   public ProtocolHandler protocol;
   private BluetoothCard cardConnection;
   private BluetoothGatt gatt;
   private boolean connected;
   private boolean disconnected;
   /**
    * Latest GATT link state, 2 (connected) or 0 (disconnected) as set by onConnectionStateChange;
    * volatile because the callback thread writes it and other threads read it without a lock.
    */
   private volatile int connectionState;
   private boolean servicesDiscovered;
   private int discoverStatus;
   private BluetoothGattCharacteristic readingCharacteristic;
   private boolean readDone;
   private int readStatus;
   private BluetoothGattCharacteristic writingCharacteristic;
   private boolean characteristicWritten;
   private int writeStatus;
   private BluetoothGattDescriptor pendingDescriptor;
   private boolean descriptorWritten;
   private int descriptorStatus;
   private TerminalTimeouts timeouts;
   /**
    * Each GATT operation has its own lock and condition, paired with a done flag and a status
    * field: the waiting method clears the flag under the lock, and the callback sets it, stores
    * the status and signals.
    */
   private ReentrantLock connectLock;
   private Condition connectCondition;
   private ReentrantLock disconnectLock;
   private Condition disconnectCondition;
   private ReentrantLock servicesLock;
   private Condition servicesCondition;
   private ReentrantLock readLock;
   private Condition readCondition;
   private ReentrantLock writeLock;
   private Condition writeCondition;
   private ReentrantLock descriptorLock;
   private Condition descriptorCondition;
   /**
    * Frames waiting for receive; guarded by its own monitor, while dataAvailable is guarded by
    * receiveLock.
    */
   private final LinkedList receivedQueue;
   private ReentrantLock receiveLock;
   private Condition receiveCondition;
   private boolean dataAvailable;
   /**
    * Card state before and after the last updateCardState call; wasCardInserted and wasCardRemoved
    * compare the two.
    */
   private int previousCardState;
   private int cardState;
   private BluetoothTerminalManager.CardStateListener managerListener;
   private ReentrantLock cardStateLock;
   private Condition cardStateCondition;
   /**
    * Set by onCardStateChanged to wake a thread in waitForCard.
    */
   private boolean cardStateChanged;
   private BluetoothGattCallback gattCallback;

   public BluetoothCardTerminal(BluetoothTerminalManager manager, BluetoothDevice device) {
      this.protocol = new ProtocolHandler(this.state);
      this.timeouts = new TerminalTimeouts();
      this.connectLock = new ReentrantLock();
      this.connectCondition = this.connectLock.newCondition();
      this.disconnectLock = new ReentrantLock();
      this.disconnectCondition = this.disconnectLock.newCondition();
      this.servicesLock = new ReentrantLock();
      this.servicesCondition = this.servicesLock.newCondition();
      this.readLock = new ReentrantLock();
      this.readCondition = this.readLock.newCondition();
      this.writeLock = new ReentrantLock();
      this.writeCondition = this.writeLock.newCondition();
      this.descriptorLock = new ReentrantLock();
      this.descriptorCondition = this.descriptorLock.newCondition();
      this.receivedQueue = new LinkedList();
      this.receiveLock = new ReentrantLock();
      this.receiveCondition = this.receiveLock.newCondition();
      this.cardStateLock = new ReentrantLock();
      this.cardStateCondition = this.cardStateLock.newCondition();
      // Runs on the Bluetooth callback thread; each override only records a result and signals, so
      // all waiting happens in the blocking methods below.
      this.gattCallback = new BluetoothGattCallback() {
         @Override
         public final void onServicesDiscovered(BluetoothGatt bluetoothGatt, int status) {
            BluetoothCardTerminal.this.servicesLock.lock();

            try {
               BluetoothCardTerminal.this.servicesDiscovered = true;
               BluetoothCardTerminal.this.discoverStatus = status;
               BluetoothCardTerminal.this.servicesCondition.signal();
            } finally {
               BluetoothCardTerminal.this.servicesLock.unlock();
            }

         }

         @Override
         public final void onCharacteristicChanged(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic characteristic) {
            BluetoothCardTerminal.this.onCharacteristicNotified(characteristic);
         }

         @Override
         public final void onCharacteristicRead(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic characteristic, int status) {
            BluetoothCardTerminal.this.readLock.lock();

            try {
               // Identity check ignores reads of any characteristic other than the one
               // readCharacteristic is waiting for, so a stray callback cannot complete the wrong
               // request.
               if (characteristic == BluetoothCardTerminal.this.readingCharacteristic) {
                  BluetoothCardTerminal.this.readDone = true;
                  BluetoothCardTerminal.this.readStatus = status;
                  BluetoothCardTerminal.this.readCondition.signal();
               }
            } finally {
               BluetoothCardTerminal.this.readLock.unlock();
            }

         }

         @Override
         public final void onCharacteristicWrite(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic characteristic, int status) {
            BluetoothCardTerminal.this.writeLock.lock();

            try {
               // Same identity filter as for reads, keyed on writingCharacteristic.
               if (characteristic == BluetoothCardTerminal.this.writingCharacteristic) {
                  BluetoothCardTerminal.this.characteristicWritten = true;
                  BluetoothCardTerminal.this.writeStatus = status;
                  BluetoothCardTerminal.this.writeCondition.signal();
               }
            } finally {
               BluetoothCardTerminal.this.writeLock.unlock();
            }

         }

         @Override
         public final void onDescriptorWrite(BluetoothGatt bluetoothGatt, BluetoothGattDescriptor descriptor, int status) {
            BluetoothCardTerminal.this.descriptorLock.lock();

            try {
               // Only the descriptor that setNotification is waiting on completes the wait.
               if (descriptor == BluetoothCardTerminal.this.pendingDescriptor) {
                  BluetoothCardTerminal.this.descriptorWritten = true;
                  BluetoothCardTerminal.this.descriptorStatus = status;
                  BluetoothCardTerminal.this.descriptorCondition.signal();
               }
            } finally {
               BluetoothCardTerminal.this.descriptorLock.unlock();
            }

         }

         @Override
         public final void onConnectionStateChange(BluetoothGatt bluetoothGatt, int status, int newState) {
            // 2 and 0 are the Android BluetoothProfile connected and disconnected states;
            // intermediate states are ignored. connectionState is written before signalling so a
            // woken waiter already sees the new value.
            if (newState == 2) {
               BluetoothCardTerminal.this.connectionState = 2;
               BluetoothCardTerminal.this.connectLock.lock();

               try {
                  BluetoothCardTerminal.this.connected = true;
                  BluetoothCardTerminal.this.connectCondition.signal();
               } finally {
                  BluetoothCardTerminal.this.connectLock.unlock();
               }
            } else if (newState == 0) {
               BluetoothCardTerminal.this.connectionState = 0;
               BluetoothCardTerminal.this.disconnectLock.lock();

               try {
                  BluetoothCardTerminal.this.disconnected = true;
                  BluetoothCardTerminal.this.disconnectCondition.signal();
               } finally {
                  BluetoothCardTerminal.this.disconnectLock.unlock();
               }
            }

            int level = DebugLog.level;
         }
      };
      // The listener is captured once here; onCardStateChanged notifies the manager only when it
      // is non-null.
      this.manager = manager;
      this.device = device;
      this.managerListener = (BluetoothTerminalManager.CardStateListener)manager.getTerminalListener();
   }

   // XOR of the bytes in the given range.
   public static byte checksum(byte[] data, int offset, int length) {
      byte result = 0;

      // With length 0 the result is 0; for example {0x01, 0x02, 0x03} gives 0x01 ^ 0x02 ^ 0x03 =
      // 0x00. The caller must keep offset + length within the array.
      for(int index = 0; index < length; ++index) {
         result ^= data[offset + index];
      }

      return result;
   }

   public int getConnectionState() {
      return this.connectionState;
   }

   /**
    * Default that subclasses may override: status -1 here, flags 0 and info null below, with the
    * timeout ignored.
    */
   public int queryStatus(long timeout) throws CardException {
      return -1;
   }

   public int queryFlags(long timeout) throws CardException {
      return 0;
   }

   public String queryInfo(int type, long timeout) throws CardException {
      return null;
   }

   public final BluetoothTerminalManager getManager() {
      return this.manager;
   }

   public final BluetoothDevice getDevice() {
      return this.device;
   }

   public final TerminalTimeouts getTimeouts() {
      return this.timeouts;
   }

   public final List<BluetoothGattService> getServices() {
      // Reads gatt once into a local so a concurrent disconnect nulling the field cannot fail the
      // call between check and use; returns null when no link is open.
      BluetoothGatt currentGatt = this.gatt;
      return currentGatt == null ? null : currentGatt.getServices();
   }

   /**
    * Locks the terminal and then state. Returns at once when the state is 6 and the active
    * protocol already shares a bit with protocols; otherwise it needs a card (state above 1),
    * negotiates, and calls selectProtocol after leaving the state lock.
    */
   public final synchronized int setProtocol(int protocols) throws ProtocolMismatchException, CardRemovedException, CardNotPoweredException, InterruptedException {
      synchronized(this.state) {
         if (this.state.getCardState() == 6 && (this.protocol.getActiveProtocol() & protocols) != 0) {
            return this.protocol.getActiveProtocol();
         }

         if (this.state.getCardState() <= 1) {
            throw new CardRemovedException();
         }

         // The top bit of protocols selects parameter mode 0; without it mode 1 is set before
         // negotiating.
         if ((0x80000000 & protocols) != 0) {
            this.protocol.getParameters().setMode(0);
         } else {
            this.protocol.getParameters().setMode(1);
         }

         this.protocol.negotiate();
         // After negotiate the state must be 5 or 6, as the exception message names them.
         if (this.state.getCardState() < 5) {
            throw new IllegalStateException("Current state must be either negotiable or specific: " + this.state.getCardState());
         }

         // No common bit, for example supported 0x1 and requested 0x2 giving 0: the state is put
         // back to 5, the supported set is cleared and the mismatch is thrown.
         if ((this.protocol.getSupportedProtocols() & protocols) == 0) {
            this.state.setCardState(5);
            this.protocol.setSupportedProtocols(0);
            throw new ProtocolMismatchException("Preferred protocols does not match with the card");
         }
      }

      return this.selectProtocol(protocols, this.timeouts.getProtocolTimeout());
   }

   public void onDataReceived(byte[] data) {
   }

   /**
    * Hook for subclasses, called on the GATT callback thread for every notification.
    */
   public void onCharacteristicNotified(BluetoothGattCharacteristic characteristic) {
   }

   /**
    * Queues the frame first and only then raises dataAvailable, so a waiter in receive that wakes
    * finds the frame already queued.
    */
   public final void enqueueReceived(byte[] data) {
      ReceivedData received = new ReceivedData();
      received.setData(data);
      synchronized(this.receivedQueue) {
         this.receivedQueue.offer(received);
      }

      this.receiveLock.lock();

      try {
         this.dataAvailable = true;
         this.receiveCondition.signal();
      } finally {
         this.receiveLock.unlock();
      }

   }

   /**
    * Clears dataAvailable, then takes a queued frame without waiting if one exists. Otherwise waits
    * for dataAvailable, clears it and polls again; a timeout of zero or less waits without limit,
    * and a timed-out wait throws TimeoutException.
    */
   public final byte[] receive(long timeout) throws InterruptedException, TimeoutException {
      ReceivedData received;
      this.receiveLock.lock();

      try {
         // A frame taken below without waiting was announced by this flag too.
         this.dataAvailable = false;
      } finally {
         this.receiveLock.unlock();
      }

      synchronized(this.receivedQueue) {
         received = (ReceivedData)this.receivedQueue.poll();
      }

      if (received == null) {
         this.receiveLock.lock();

         try {
            while(!this.dataAvailable) {
               if (timeout <= 0L) {
                  this.receiveCondition.await();
                  continue;
               }

               // await returns false when the time ran out, ending the loop so the flag check
               // below throws.
               if (!this.receiveCondition.await(timeout, TimeUnit.MILLISECONDS)) {
                  break;
               }
            }

            if (!this.dataAvailable) {
               throw new TimeoutException("Operation timed out");
            }

            this.dataAvailable = false;
         } finally {
            this.receiveLock.unlock();
         }

         synchronized(this.receivedQueue) {
            received = (ReceivedData)this.receivedQueue.poll();
         }
      }

      // Null is possible when the flag was raised but the queue was emptied in between, for
      // example by clearReceived.
      return received != null ? received.getData() : null;
   }

   public final void clearReceived() {
      synchronized(this.receivedQueue) {
         this.receivedQueue.clear();
      }
   }

   /**
    * Rejects a missing card (state 1 or less) before asking the subclass for the ATR with the
    * power timeout.
    */
   public final synchronized byte[] powerOn() throws ConnectionFailedException, FrameErrorException, ConnectionLostException, ChannelBusyException, TransmissionException, CardRemovedException, CardTimeoutException, CardResetFailedException, CardNotPoweredException, InvalidArgumentException, IoFailureException, ErrorCodeException, ReaderBusyException, DeviceNotReadyException, CharacteristicWriteException, InterruptedException, TimeoutException {
      synchronized(this.state) {
         if (this.state.getCardState() <= 1) {
            throw new CardRemovedException();
         }
      }

      return this.powerOnAtr(this.timeouts.getPowerTimeout());
   }

   public final synchronized byte[] transmitControl(int controlCode, byte[] command, int responseLength) throws ConnectionFailedException, FrameErrorException, ConnectionLostException, ChannelBusyException, TransmissionException, CardTimeoutException, InvalidArgumentException, IoFailureException, ReaderBusyException, DeviceNotReadyException, CharacteristicWriteException, InterruptedException, TimeoutException {
      return this.transmitControlTimeout(controlCode, command, responseLength, this.timeouts.getControlTimeout());
   }

   /**
    * Requires state 6 and a nonzero active protocol, otherwise IllegalStateException; only then
    * does the subclass transmit with the APDU timeout.
    */
   public final synchronized byte[] transmitApdu(byte[] apdu, int responseLength) throws ConnectionFailedException, FrameErrorException, ConnectionLostException, ChannelBusyException, TransmissionException, CardTimeoutException, InvalidArgumentException, IoFailureException, ErrorCodeException, ReaderBusyException, DeviceNotReadyException, CharacteristicWriteException, InterruptedException, TimeoutException {
      synchronized(this.state) {
         if (this.state.getCardState() != 6) {
            throw new IllegalStateException("Current state must be specific: " + this.state.getCardState());
         }
      }

      if (this.protocol.getActiveProtocol() == 0) {
         throw new IllegalStateException("Active protocol must be either T=0 or T=1");
      } else {
         return this.transmitApduTimeout(apdu, responseLength, this.timeouts.getApduTimeout());
      }
   }

   /**
    * Blocks until onCharacteristicRead reports this characteristic or the timeout passes (zero or
    * less waits without limit). A refused request throws CharacteristicReadException, no callback
    * in time TimeoutException, a nonzero GATT status FrameErrorException. Needs an open gatt.
    */
   public final void readCharacteristic(BluetoothGattCharacteristic characteristic, long timeout) throws FrameErrorException, CharacteristicReadException, InterruptedException, TimeoutException {
      this.readLock.lock();

      try {
         this.readDone = false;
         this.readingCharacteristic = characteristic;
         int level = DebugLog.level;
         if (!this.gatt.readCharacteristic(characteristic)) {
            throw new CharacteristicReadException();
         }

         while(!this.readDone) {
            if (timeout <= 0L) {
               this.readCondition.await();
               continue;
            }

            if (!this.readCondition.await(timeout, TimeUnit.MILLISECONDS)) {
               break;
            }
         }

         // Cleared before any throw so a late callback fails the identity check and is ignored.
         this.readingCharacteristic = null;
         if (!this.readDone) {
            throw new TimeoutException("Operation timed out");
         }

         if (this.readStatus != 0) {
            throw new FrameErrorException("readCharacteristic", this.readStatus);
         }

         this.readDone = false;
      } finally {
         this.readLock.unlock();
      }
   }

   // Writes the data in chunks of at most 20 bytes.
   public final void writeCharacteristic(BluetoothGattCharacteristic characteristic, byte[] data) throws FrameErrorException, DeviceNotReadyException, CharacteristicWriteException, InterruptedException, TimeoutException {
      // Each chunk is set on the characteristic and sent as its own GATT write, waiting for its
      // callback before the next; 45 bytes go out as 20, 20 and 5. An empty array sends nothing.
      int offset = 0;
      int chunkLength;

      for(int remaining = data.length; remaining > 0; remaining -= chunkLength) {
         if (remaining <= 20) {
            chunkLength = remaining;
         } else {
            chunkLength = 20;
         }

         byte[] chunk = new byte[chunkLength];
         System.arraycopy(data, offset, chunk, 0, chunkLength);
         int level = DebugLog.level;
         // A refused setValue throws DeviceNotReadyException before any request for this chunk is
         // sent.
         if (!characteristic.setValue(chunk)) {
            throw new DeviceNotReadyException();
         }

         this.writeLock.lock();

         try {
            this.characteristicWritten = false;
            this.writingCharacteristic = characteristic;
            if (!this.gatt.writeCharacteristic(characteristic)) {
               throw new CharacteristicWriteException();
            }

            // Waits in steps of 5000 ms; await returning false ends the loop and the check below
            // throws TimeoutException. A nonzero status throws FrameErrorException and the
            // remaining chunks are not sent.
            while(!this.characteristicWritten && this.writeCondition.await(5000L, TimeUnit.MILLISECONDS)) {
            }

            this.writingCharacteristic = null;
            if (!this.characteristicWritten) {
               throw new TimeoutException("Operation timed out");
            }

            if (this.writeStatus != 0) {
               throw new FrameErrorException("writeCharacteristic", this.writeStatus);
            }

            this.characteristicWritten = false;
         } finally {
            this.writeLock.unlock();
         }

         offset += chunkLength;
      }

   }

   @Override
   public String getName() {
      return this.device.getName();
   }

   /**
    * Connect step run by most public entry points. When the link is down the cached card is
    * dropped, then connectTerminal runs with the connection timeout; a CardError, interruption or
    * timeout closes the link and is rethrown inside a CardException.
    */
   public final synchronized void init() throws CardException {
      Exception cause;
      try {
         if (this.getConnectionState() == 0) {
            this.cardConnection = null;
         }

         this.connectTerminal(this.timeouts.getConnectionTimeout());
         return;
      } catch (CardError e) {
         cause = e;
      } catch (InterruptedException e) {
         cause = e;
      } catch (TimeoutException e) {
         cause = e;
      }

      this.disconnect();
      throw new CardException("init() failed", cause);
   }

   public final boolean wasCardInserted() {
      // 1 or less counts as no card, so previous 1 and current 2 is an insertion, and previous 6
      // and current 0 a removal.
      return this.previousCardState <= 1 && this.cardState > 1;
   }

   public final boolean wasCardRemoved() {
      return this.previousCardState > 1 && this.cardState <= 1;
   }

   /**
    * Errors from init are swallowed so the snapshot is still taken; previousCardState takes the
    * old value before cardState is read from state.
    */
   public final void updateCardState() {
      try {
         this.init();
      } catch (CardException e) {
         int level = DebugLog.level;
      }

      this.previousCardState = this.cardState;
      synchronized(this.state) {
         this.cardState = this.state.getCardState();
      }
   }

   public final void onCardStateChanged(int oldState, int newState) {
      // Only a crossing of the present/absent boundary counts: 1 to 2 or 6 to 0 signals, 5 to 6
      // does not. It wakes waitForCard first and then the manager's waiters.
      if (oldState > 1 && newState <= 1 || oldState <= 1 && newState > 1) {
         this.getName();
         int level = DebugLog.level;
         this.cardStateLock.lock();

         try {
            this.cardStateChanged = true;
            this.cardStateCondition.signal();
         } finally {
            this.cardStateLock.unlock();
         }

         StateListener listener = this.managerListener;
         if (listener != null) {
            // Wakes up the manager's threads waiting for a terminal change.
            BluetoothTerminalManager.getChangeLock(this.manager).lock();

            try {
               BluetoothTerminalManager.markChanged(this.manager);
               BluetoothTerminalManager.getChangeCondition(this.manager).signal();
            } finally {
               BluetoothTerminalManager.getChangeLock(this.manager).unlock();
            }
         }
      }

   }

   @Override
   public final boolean isCardPresent() throws CardException {
      // Reconnects through init first, which throws CardException when the link cannot be set up.
      this.init();
      synchronized(this.state) {
         return this.state.getCardState() >= 2;
      }
   }

   /**
    * Always closes any earlier link, then opens a new one with autoConnect false and waits for
    * onConnectionStateChange to report connected. A null gatt throws GattConnectException; no
    * callback in time (zero or less waits without limit) throws TimeoutException.
    */
   public final synchronized void openGatt(long timeout) throws GattConnectException, InterruptedException, TimeoutException {
      this.disconnect();
      this.connectLock.lock();

      try {
         this.connected = false;
         int level = DebugLog.level;
         this.gatt = this.device.connectGatt(this.manager.getContext(), false, this.gattCallback);
         if (this.gatt == null) {
            throw new GattConnectException();
         }

         while(!this.connected) {
            if (timeout <= 0L) {
               this.connectCondition.await();
               continue;
            }

            if (!this.connectCondition.await(timeout, TimeUnit.MILLISECONDS)) {
               break;
            }
         }

         if (!this.connected) {
            throw new TimeoutException("Operation timed out");
         }

         int doneLevel = DebugLog.level;
         // Reset so a later open waits for its own callback.
         this.connected = false;
      } finally {
         this.connectLock.unlock();
      }
   }

   /**
    * Same wait pattern as readCharacteristic: a refused start throws ServiceNotStartedException,
    * no callback in time TimeoutException, and a nonzero status FrameErrorException. Needs an open
    * gatt.
    */
   public final void discoverServices(long timeout) throws FrameErrorException, ServiceNotStartedException, InterruptedException, TimeoutException {
      this.servicesLock.lock();

      try {
         this.servicesDiscovered = false;
         int level = DebugLog.level;
         if (!this.gatt.discoverServices()) {
            throw new ServiceNotStartedException();
         }

         while(!this.servicesDiscovered) {
            if (timeout <= 0L) {
               this.servicesCondition.await();
               continue;
            }

            if (!this.servicesCondition.await(timeout, TimeUnit.MILLISECONDS)) {
               break;
            }
         }

         if (!this.servicesDiscovered) {
            throw new TimeoutException("Operation timed out");
         }

         int doneLevel = DebugLog.level;
         if (this.discoverStatus != 0) {
            throw new FrameErrorException("discoverServices", this.discoverStatus);
         }

         this.servicesDiscovered = false;
      } finally {
         this.servicesLock.unlock();
      }
   }

   /**
    * Needs a connected link and an open gatt, otherwise ConnectionFailedException. Turns local
    * notification delivery on or off, then writes the matching value to the characteristic's
    * Client Characteristic Configuration Descriptor (the standard 0x2902 UUID) and waits for
    * onDescriptorWrite.
    */
   public final void setNotification(BluetoothGattCharacteristic characteristic, boolean enable, long timeout) throws CardNotFoundException, DescriptorValueException, AuthenticationFailedException, ConnectionFailedException, FrameErrorException, NotificationException, InterruptedException, TimeoutException {
      if (this.connectionState == 2) {
         BluetoothGatt currentGatt = this.gatt;
         if (currentGatt != null) {
            int level = DebugLog.level;
            if (!currentGatt.setCharacteristicNotification(characteristic, enable)) {
               throw new NotificationException();
            }

            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
            // A characteristic without that descriptor throws CardNotFoundException.
            if (descriptor == null) {
               throw new CardNotFoundException();
            }

            if (!descriptor.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                  : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE)) {
               throw new DescriptorValueException();
            }

            this.descriptorLock.lock();

            try {
               this.descriptorWritten = false;
               this.pendingDescriptor = descriptor;
               // A refused descriptor write throws AuthenticationFailedException; the wait and
               // status checks then mirror readCharacteristic.
               if (!this.gatt.writeDescriptor(descriptor)) {
                  throw new AuthenticationFailedException();
               }

               while(!this.descriptorWritten) {
                  if (timeout <= 0L) {
                     this.descriptorCondition.await();
                     continue;
                  }

                  if (!this.descriptorCondition.await(timeout, TimeUnit.MILLISECONDS)) {
                     break;
                  }
               }

               this.pendingDescriptor = null;
               if (!this.descriptorWritten) {
                  throw new TimeoutException("Operation timed out");
               }

               if (this.descriptorStatus != 0) {
                  throw new FrameErrorException("writeDescriptor", this.descriptorStatus);
               }

               this.descriptorWritten = false;
               return;
            } finally {
               this.descriptorLock.unlock();
            }
         }
      }

      throw new ConnectionFailedException();
   }

   /**
    * Requests a disconnect only when the link is not already down, waits up to 5000 ms per wake
    * for the callback and swallows interruption. The gatt is then always closed and dropped, and
    * connectionState forced to 0 even if no callback arrived.
    */
   public synchronized void disconnect() {
      if (this.gatt != null) {
         if (this.connectionState != 0) {
            this.disconnectLock.lock();

            try {
               this.disconnected = false;
               int level = DebugLog.level;
               this.gatt.disconnect();

               while(!this.disconnected && this.disconnectCondition.await(5000L, TimeUnit.MILLISECONDS)) {
               }

               this.disconnected = false;
            } catch (InterruptedException e) {
               int level = DebugLog.level;
            } finally {
               this.disconnectLock.unlock();
            }
         }

         this.gatt.close();
         this.gatt = null;
      }

      this.connectionState = 0;
   }

   /**
    * Returns true at once if the card is already in the wanted state. Otherwise waits for
    * onCardStateChanged signals and rechecks presence after each; a timeout of 0 waits without
    * limit as CardTerminal defines, and a timed-out wait returns false. Interruption becomes
    * CardException.
    */
   private boolean waitForCard(boolean present, long timeout) throws CardException {
      if (timeout < 0L) {
         throw new IllegalArgumentException("Timeout must not be negative: " + timeout);
      }

      this.cardStateLock.lock();

      try {
         // Cleared before the presence check so a change signalled after it still counts.
         this.cardStateChanged = false;
      } finally {
         this.cardStateLock.unlock();
      }

      boolean cardPresent = this.isCardPresent();
      if (present == cardPresent) {
         return true;
      }

      boolean changed = false;
      while(present != cardPresent) {
         this.cardStateLock.lock();

         try {
            while(!this.cardStateChanged) {
               if (timeout == 0L) {
                  this.cardStateCondition.await();
                  continue;
               }

               if (!this.cardStateCondition.await(timeout, TimeUnit.MILLISECONDS)) {
                  break;
               }
            }

            changed = this.cardStateChanged;
            if (!changed) {
               break;
            }

            this.cardStateChanged = false;
            cardPresent = this.isCardPresent();
         } catch (InterruptedException e) {
            throw new CardException("waitForCard() failed", e);
         } finally {
            this.cardStateLock.unlock();
         }
      }

      return changed;
   }

   @Override
   public final String toString() {
      return "Bluetooth terminal " + this.device.getName();
   }

   @Override
   public final synchronized Card connect(String requestedProtocol) throws CardException {
      // Reuses the existing card when it is still usable and the protocol fits: "*" accepts a
      // current T=0 or T=1, any other name must match ignoring case, and a mismatch throws. An
      // unusable card is dropped and a new BluetoothCard made; a removed card becomes
      // CardNotPresentException.
      this.init();
      if (this.cardConnection != null) {
         if (this.cardConnection.isUsable()) {
            String currentProtocol = this.cardConnection.getProtocol();
            if (requestedProtocol.equals("*")) {
               if (currentProtocol.equalsIgnoreCase("T=0") || currentProtocol.equalsIgnoreCase("T=1")) {
                  return this.cardConnection;
               }
            } else if (requestedProtocol.equalsIgnoreCase(currentProtocol)) {
               return this.cardConnection;
            }

            throw new CardException("Cannot connect using " + requestedProtocol + ", connection already established using " + currentProtocol);
         }

         this.cardConnection = null;
      }

      try {
         this.cardConnection = new BluetoothCard(this, requestedProtocol);
         return this.cardConnection;
      } catch (CardRemovedException e) {
         throw new CardNotPresentException("No card present", e);
      } catch (CardError | InterruptedException | TimeoutException e) {
         throw new CardException("connect() failed", e);
      }
   }

   @Override
   public final boolean waitForCardAbsent(long timeout) throws CardException {
      return this.waitForCard(false, timeout);
   }

   @Override
   public final boolean waitForCardPresent(long timeout) throws CardException {
      return this.waitForCard(true, timeout);
   }

   /**
    * Reader operations supplied by subclasses; the public synchronized wrappers above check the
    * card state and pass the timeouts from TerminalTimeouts.
    */
   public abstract int selectProtocol(int protocols, long timeout) throws ProtocolMismatchException, InterruptedException;

   public abstract byte[] transmitControlTimeout(int controlCode, byte[] command, int responseLength, long timeout) throws ConnectionFailedException, FrameErrorException, ConnectionLostException, ChannelBusyException, TransmissionException, CardTimeoutException, InvalidArgumentException, IoFailureException, ReaderBusyException, DeviceNotReadyException, CharacteristicWriteException, InterruptedException, TimeoutException;

   public abstract byte[] transmitApduTimeout(byte[] apdu, int responseLength, long timeout) throws ConnectionFailedException, FrameErrorException, ConnectionLostException, ChannelBusyException, TransmissionException, CardTimeoutException, InvalidArgumentException, IoFailureException, ErrorCodeException, ReaderBusyException, DeviceNotReadyException, CharacteristicWriteException, InterruptedException, TimeoutException;

   public abstract void connectTerminal(long timeout) throws CardNotFoundException, DescriptorValueException, AuthenticationFailedException, ConnectionFailedException, FrameErrorException, ConnectionLostException, ChannelBusyException, TransmissionException, ServiceNotStartedException, CardTimeoutException, InvalidArgumentException, IoFailureException, ControlException, GattConnectException, ReaderBusyException, CharacteristicReadException, NotificationException, DeviceNotReadyException, CharacteristicWriteException, InterruptedException, TimeoutException;

   public abstract byte[] powerOnAtr(long timeout) throws ConnectionFailedException, FrameErrorException, ConnectionLostException, ChannelBusyException, TransmissionException, CardTimeoutException, CardResetFailedException, CardNotPoweredException, InvalidArgumentException, IoFailureException, ErrorCodeException, ReaderBusyException, DeviceNotReadyException, CharacteristicWriteException, InterruptedException, TimeoutException;

   public abstract int getActiveProtocol();

   public interface StateListener {
   }
}
