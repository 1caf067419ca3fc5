/*
 * Drives smart-card reader discovery for an Android activity and then talks to the chosen reader.
 * startScan resets state, checks runtime permissions and lists attached USB readers. It then either
 * re-checks the last-used Bluetooth, BLE or ACS reader and starts a timed scan, or lists bonded
 * Bluetooth devices. Results go into the parallel readers and readerItems lists and the dialog's
 * status views. Timeouts run as ScanTask objects posted on the shared handler, which each scan
 * step clears and replaces. readerType picks the session class (PermissionWaiter,
 * BluetoothReaderSession, CardSession or AcsReaderSession) that fetchData, fetchResult,
 * checkStatus and disconnect use, and results reach the caller through the WrappedState
 * callback.
 */
package app.bluetooth.scan;

import app.card.AcsConnection;
import app.card.AcsReaderSession;
import app.card.BluetoothCardReader;
import app.card.BluetoothReaderSession;
import app.card.CardSession;
import app.card.LicenseConfig;
import app.card.PermissionWaiter;
import app.card.ReaderInfo;
import app.card.ReaderItem;

import app.reader.handler.MultiReceiver;

import app.vision.WrappedState;

import androidx.core.content.ContextCompat;

import reader.usb.CardReader;

import renmeren.R;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obvario.smartcardio.BluetoothSmartCard;
import com.obvario.smartcardio.BluetoothTerminalManager;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;

import javax.smartcardio.CardException;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * It is not an Activity subclass; it wraps an activity passed in and keeps all
 * scan and connection state in public fields, and ScanTask, TerminalScanListener,
 * CancelClickListener, DismissListener and MultiReceiver are each given a reference to it.
 */
public final class ReaderScanner {

    public static PermissionWaiter firstReaderDriver;
    public static BluetoothReaderSession secondReaderDriver;
    public static CardSession thirdReaderDriver;
    public static AcsReaderSession fourthReaderDriver;
    /**
     * Receives every result; MainActivity sets it to its WrappedState before the first scan.
     */
    public WrappedState callback;
    public LicenseConfig licenseConfig;
    public ArrayAdapter readerAdapter;
    /**
     * Display rows kept index-aligned with readers: every add to readers is paired with an add of
     * a ReaderItem row here at the same position.
     */
    public ArrayList readerItems;
    public AlertDialog dialog;
    public boolean scanAcs;
    public BluetoothAdapter bluetoothAdapter;
    public ProgressBar progressBar;
    public TextView rescanView;
    public TextView statusText;
    public int retryTimes;
    public Handler handler;
    /**
     * Readers found by the current scan; cleared in place at the start of every startScan call.
     */
    public final ArrayList readers;
    /**
     * Refilled by notifyResults in preferred-first order, and only there.
     */
    public final ArrayList sortedReaders;
    /**
     * Timeout posted 12000 ms after classic Bluetooth discovery starts; built as a ScanTask with
     * argument 3.
     */
    public final ScanTask timeoutTask;
    public boolean scanUsb;
    public boolean scanBluetooth;
    public boolean scanBle;
    public boolean discover;
    /**
     * Set when the USB enumeration in startScan accepted no reader; resumeUsbScan only runs while
     * this and scanUsb are both true.
     */
    public boolean noUsbReader;
    public int scanState;
    public boolean showDialog;
    public boolean autoSelect;
    /**
     * Raised while fetchData, fetchResult or checkStatus is working with the reader.
     */
    public boolean busy;
    public boolean readerLocked;
    /**
     * 0 means no reader; values 1 to 4 select the PermissionWaiter, BluetoothReaderSession,
     * CardSession or AcsReaderSession backend in fetchData, fetchResult, checkStatus and
     * disconnect.
     */
    public int readerType;
    public String readerName;
    /**
     * Gate for the reader operations: while false, fetchData, checkStatus and disconnect return
     * -10 and fetchResult reports -10 through the callback.
     */
    public boolean ready;
    public ArrayList foundDevices;
    public ArrayList foundNames;
    /**
     * Reset to empty by each startScan; notifyResults lists readers matching it first.
     */
    public String preferredReader;
    /**
     * Set once auto-select has picked a reader; decides whether the rescan view is shown after a
     * failed scan start.
     */
    public boolean foundAny;
    /**
     * Points at the timeout task the current ACS scan posted (acsScanTimeout or
     * acsShortScanTimeout), so stopDiscovery can reuse it; null until an ACS scan is scheduled.
     */
    public Runnable scanTimeout;
    /**
     * When true, notifyResults reports an empty list; startScan clears it only when it shows the
     * dialog.
     */
    public boolean cancelled;
    /**
     * Checked and cleared by stopDiscovery, so discovery is cancelled at most once each time this
     * is set.
     */
    public boolean discovering;
    public boolean pendingCancel;
    /**
     * Posted 12000 ms after an ACS-only scan starts.
     */
    public final ScanTask acsScanTimeout;
    public final MultiReceiver receiver;
    public ReaderInfo currentReader;
    /**
     * Posted 3000 ms after an ACS scan that shares the run with classic Bluetooth or BLE.
     */
    public final ScanTask acsShortScanTimeout;
    public final Activity activity;
    /**
     * Fixed to "CA" in the constructor and passed to every ReaderInfo built here.
     */
    public final String readerCategory;
    public final String readerKey;
    public final UsbManager usbManager;
    public final BluetoothTerminalManager terminalManager;

    public ReaderScanner(Activity activity, String str) {
        new SimpleDateFormat("yyyy-MM-dd");
        // A no-arg Handler binds to the looper of the constructing thread, so posted timeouts run
        // on that thread; scans later replace this instance.
        this.handler = new Handler();
        this.readers = new ArrayList<>();
        this.sortedReaders = new ArrayList<>();
        this.timeoutTask = new ScanTask(this, 3);
        this.scanUsb = false;
        this.scanBluetooth = false;
        this.scanBle = false;
        this.discover = false;
        this.noUsbReader = false;
        this.scanState = 0;
        this.showDialog = false;
        this.autoSelect = false;
        this.busy = false;
        this.readerLocked = false;
        this.readerType = 0;
        this.readerName = "";
        this.ready = false;
        this.foundDevices = new ArrayList<>();
        this.foundNames = new ArrayList<>();
        this.preferredReader = "";
        this.foundAny = false;
        this.scanTimeout = null;
        this.cancelled = false;
        this.discovering = false;
        this.pendingCancel = false;
        this.acsScanTimeout = new ScanTask(this, 4);
        this.receiver = new MultiReceiver(5, this);
        this.currentReader = null;
        this.acsShortScanTimeout = new ScanTask(this, 5);
        this.activity = activity;
        this.readerCategory = "CA";
        this.readerKey = str;
        // UI fields such as statusText, progressBar, rescanView, readerAdapter, readerItems and
        // bluetoothAdapter are not set in this constructor and must be assigned before startScan,
        // which dereferences them directly.
        this.usbManager = (UsbManager) activity.getApplicationContext().getSystemService(Context.USB_SERVICE);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);

        // The ACS terminal manager comes from the BluetoothSmartCard instance for this activity
        // and is used to start and stop ACS scans.
        this.terminalManager = BluetoothSmartCard.getInstance(activity).getManager();
        BluetoothSmartCard.getInstance(activity).getFactory();
    }

    /**
     * Starts a reader scan. Flag bits: 1 USB, 2 Bluetooth, 4 BLE, 8 ACS, 0x10 discovery,
     * 0x40 auto-select, 0x80 show dialog.
     */
    public static int startScan(ReaderScanner scanner, int flags) {
        // Every call first stops any running ACS scan and drops all pending work on the shared
        // handler, so timeouts posted there by an earlier scan do not fire into the new one.
        scanner.terminalManager.stopScan();
        Log.d("ACS", "stopScanACS");
        scanner.handler.removeCallbacksAndMessages(null);
        scanner.handler.removeCallbacks(scanner.timeoutTask);
        scanner.handler.removeCallbacks(scanner.scanTimeout);
        scanner.scanUsb = false;
        scanner.scanBluetooth = false;
        scanner.scanBle = false;
        scanner.scanAcs = false;
        scanner.discover = false;
        scanner.statusText.setTextColor(Color.BLACK);
        // The list is cleared in place, keeping the same instance that resumeUsbScan and
        // notifyResults read.
        ArrayList readers = scanner.readers;
        readers.clear();
        scanner.readerItems.clear();
        scanner.readerAdapter.notifyDataSetChanged();
        scanner.preferredReader = "";
        if ((flags & 1) != 0) {
            scanner.scanUsb = true;
        }
        Activity activity = scanner.activity;
        // Each radio flag checks permissions before setting its scan flag: on API 31+ both
        // BLUETOOTH_SCAN and BLUETOOTH_CONNECT are needed (else -33), and earlier versions need
        // ACCESS_FINE_LOCATION (else -32). The early return leaves flags set so far as they are
        // and shows no dialog.
        if ((flags & 2) != 0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (ContextCompat.checkSelfPermission(activity, "android.permission.BLUETOOTH_SCAN") != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(activity, "android.permission.BLUETOOTH_CONNECT") != PackageManager.PERMISSION_GRANTED) {
                    return -33;
                }
            }
            else if (ContextCompat.checkSelfPermission(activity, "android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
                return -32;
            }
            scanner.scanBluetooth = true;
        }
        if ((flags & 4) != 0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (ContextCompat.checkSelfPermission(activity, "android.permission.BLUETOOTH_SCAN") != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(activity, "android.permission.BLUETOOTH_CONNECT") != PackageManager.PERMISSION_GRANTED) {
                    return -33;
                }
            }
            else if (ContextCompat.checkSelfPermission(activity, "android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
                return -32;
            }
            scanner.scanBle = true;
        }
        if ((flags & 8) != 0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (ContextCompat.checkSelfPermission(activity, "android.permission.BLUETOOTH_SCAN") != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(activity, "android.permission.BLUETOOTH_CONNECT") != PackageManager.PERMISSION_GRANTED) {
                    return -33;
                }
            }
            else if (ContextCompat.checkSelfPermission(activity, "android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
                return -32;
            }
            scanner.scanAcs = true;
        }
        if ((flags & 16) != 0) {
            scanner.discover = true;
        }
        // Example: flags 0x93 (128 + 16 + 2 + 1) sets scanUsb, scanBluetooth, discover and
        // showDialog, and leaves autoSelect false.
        scanner.autoSelect = (flags & 64) != 0;
        scanner.showDialog = (flags & 128) != 0;
        // Fresh lists are created rather than cleared, so any holder of the previous lists keeps
        // their contents.
        scanner.foundDevices = new ArrayList<>();
        scanner.foundNames = new ArrayList<>();
        // The dialog opens before any enumeration, and showing it also clears an earlier cancel.
        if (scanner.showDialog) {
            scanner.dialog.show();
            scanner.cancelled = false;
            // The spinner stays hidden until a discovery path shows it.
            scanner.progressBar.setVisibility(View.INVISIBLE);
        }
        scanner.foundAny = false;
        scanner.noUsbReader = false;
        if (scanner.scanUsb) {
            int i = 0;
            for (UsbDevice usbDevice : scanner.usbManager.getDeviceList().values()) {
                try {
                    // Only devices whose first interface has USB class 11 (smart card) and whose
                    // vendor id is not 8186 are listed; any exception for one device is swallowed,
                    // so enumeration moves on to the next.
                    if (usbDevice.getInterface(0).getInterfaceClass() == UsbConstants.USB_CLASS_CSCID && usbDevice.getVendorId() != 8186) {
                        // The running index i counts accepted readers only, so the second
                        // smart-card device gets index 1 even if other USB devices came between
                        // them.
                        ReaderInfo readerInfo = new ReaderInfo(usbDevice, i, scanner.activity, scanner.readerCategory, scanner.readerKey);
                        readers.add(readerInfo);
                        ReaderItem item = new ReaderItem(readerInfo.getModelKey(), R.mipmap.ic_reader_usb);
                        // Notifications are suppressed during the add and fired once afterwards,
                        // so the list view redraws once per row.
                        scanner.readerAdapter.setNotifyOnChange(false);
                        scanner.readerItems.add(item);
                        scanner.readerAdapter.setNotifyOnChange(true);
                        scanner.readerAdapter.notifyDataSetChanged();
                        // With auto-select the first USB reader wins and the method returns
                        // without scanning Bluetooth. A ScanTask with argument 8 is posted 500 ms
                        // later on a new Handler, so clearing the shared handler does not cancel
                        // it.
                        if (scanner.autoSelect) {
                            scanner.foundAny = true;
                            new Handler().postDelayed(new ScanTask(scanner, 8), 500);
                            if (!scanner.showDialog) {
                                scanner.notifyResults();
                            }
                            if (readers.size() > 0) {
                                scanner.statusText.setText("Please select a reader.");
                            }
                            else {
                                scanner.statusText.setText("Reader not found.");
                            }
                            if (scanner.scanAcs && readers.size() == 0 && !scanner.isGpsEnabled()) {
                                scanner.statusText.setText("Please turn Location (GPS) on.");
                                scanner.statusText.setTextColor(Color.BLACK);
                            }
                            return 0;
                        }
                        i++;
                    }
                }
                catch (Exception e) {
                    e.getStackTrace();
                }
            }
            // i still being 0 means no smart-card USB device was accepted, which lets
            // resumeUsbScan try again later.
            if (i == 0) {
                scanner.noUsbReader = true;
            }
            // USB-only scans finish here; with the dialog the user picks from the list, otherwise
            // results go straight to the callback.
            if (!scanner.scanBluetooth && !scanner.scanBle && !scanner.scanAcs) {
                if (scanner.showDialog) {
                    if (readers.size() > 0) {
                        scanner.statusText.setText("Please select a reader.");
                    }
                    else {
                        scanner.statusText.setText("Reader not found.");
                    }
                    scanner.progressBar.setVisibility(View.INVISIBLE);
                    scanner.rescanView.setVisibility(View.INVISIBLE);
                    return 0;
                }
                scanner.notifyResults();
                return 0;
            }
        }
        else if (!scanner.scanBluetooth && !scanner.scanBle && !scanner.scanAcs) {
            // No scan type at all: nothing was added, so this reports an empty result; unlike the
            // USB-only case, the rescan view is made visible (0).
            if (scanner.showDialog) {
                if (readers.size() > 0) {
                    scanner.statusText.setText("Please select a reader.");
                }
                else {
                    scanner.statusText.setText("Reader not found.");
                }
                scanner.progressBar.setVisibility(View.INVISIBLE);
                scanner.rescanView.setVisibility(View.VISIBLE);
                return 0;
            }
            scanner.notifyResults();
            return 0;
        }
        // By this point at least one of Bluetooth, BLE or ACS was requested, since every path
        // without them returned above, so this effectively requires the adapter to be enabled;
        // otherwise control falls to the Bluetooth-off handling at the end.
        if ((!scanner.scanBluetooth && !scanner.scanBle && !scanner.scanAcs) || scanner.bluetoothAdapter.isEnabled()) {
            String key = scanner.readerKey;
            String category = scanner.readerCategory;
            if (scanner.discover) {
                if (scanner.showDialog) {
                    scanner.statusText.setText("Reader scanning\u2026");
                    scanner.progressBar.setVisibility(View.VISIBLE);
                    scanner.rescanView.setVisibility(View.INVISIBLE);
                }
                // Before scanning, the reader from the previous session is re-checked and, if
                // still reachable, listed at once without waiting for discovery.
                ReaderInfo current = scanner.currentReader;
                if (current != null) {
                    BluetoothDevice device = current.bluetoothDevice;
                    int type = current.type;
                    ReaderItem item = null;
                    // set when the previously used reader is no longer reachable
                    boolean lost = false;
                    // Type 2 pairs with classic Bluetooth and type 3 with BLE; both are probed
                    // with the reflective isConnected, which throws IllegalStateException if the
                    // call fails.
                    if (scanner.scanBluetooth && type == 2) {
                        if (isDeviceConnected(device)) {
                            ReaderInfo readerInfo = new ReaderInfo(current.bluetoothDevice, current.type, category, key);
                            readers.add(readerInfo);
                            item = new ReaderItem(readerInfo.getModelKey(), R.mipmap.ic_reader_bt);
                        }
                        else {
                            lost = true;
                        }
                    }
                    else if (scanner.scanBle && type == 3) {
                        if (isDeviceConnected(device)) {
                            ReaderInfo readerInfo = new ReaderInfo(current.bluetoothDevice, current.type, category, key);
                            readers.add(readerInfo);
                            item = new ReaderItem(readerInfo.getModelKey(), R.mipmap.ic_reader_ble);
                        }
                        else {
                            lost = true;
                        }
                    }
                    else if (scanner.scanAcs && type == 4) {
                        // ACS readers are probed by reading their identifier, and a result of -3
                        // marks the reader lost. fetchData uses readerType and currentReader, and
                        // its -10 from an uninitialized scanner is not -3, so that case counts as
                        // reachable.
                        if (scanner.fetchData(new byte[256]) != -3) {
                            ReaderInfo readerInfo = new ReaderInfo(current.cardTerminal, category, key);
                            readers.add(readerInfo);
                            item = new ReaderItem(readerInfo.getModelKey(), R.mipmap.ic_reader_ble);
                        }
                        else {
                            lost = true;
                        }
                    }
                    // Only a re-found reader produces a row; a reader type that matches none of
                    // the requested scans leaves item null and lost false, so nothing changes.
                    if (item != null) {
                        scanner.readerAdapter.setNotifyOnChange(false);
                        scanner.readerItems.add(item);
                        scanner.readerAdapter.setNotifyOnChange(true);
                        scanner.readerAdapter.notifyDataSetChanged();
                    }
                    else if (lost) {
                        scanner.currentReader = null;
                        scanner.readerName = "";
                        scanner.readerType = 0;
                        scanner.readerLocked = false;
                    }
                    // Auto-select finishes on a re-found reader: a ScanTask with argument 0 is
                    // posted 500 ms later and no new scan starts. If readerItems is empty, the
                    // code falls through to scanning with foundAny still false.
                    if (scanner.autoSelect) {
                        if (scanner.readerItems.size() > 0) {
                            scanner.foundAny = true;
                            new Handler().postDelayed(new ScanTask(scanner, 0), 500);
                            if (!scanner.showDialog) {
                                scanner.notifyResults();
                            }
                            return 0;
                        }
                    }
                }
                int result;
                // Choice of scan: ACS alone gets a 12000 ms window, ACS combined with Bluetooth or
                // BLE gets 3000 ms, and classic discovery starts here only when ACS was not
                // requested.
                if (!scanner.scanBluetooth && !scanner.scanBle) {
                    if (!scanner.scanAcs) {
                        return 0;
                    }
                    // scanTimeout remembers the task so stopDiscovery can start the ACS scan again
                    // with the same timeout.
                    scanner.scanTimeout = scanner.acsScanTimeout;
                    result = scanner.startAcsScan(scanner.scanTimeout, 12000);
                    if (result >= 0) {
                        return 0;
                    }
                    return result;
                }
                if (scanner.scanAcs) {
                    scanner.scanTimeout = scanner.acsShortScanTimeout;
                    result = scanner.startAcsScan(scanner.scanTimeout, 3000);
                    if (result >= 0) {
                        return 0;
                    }
                    return result;
                }
                // startDiscovery returns false when discovery cannot start; the timeout and dialog
                // buttons are still set up before that is checked.
                boolean started = scanner.bluetoothAdapter.startDiscovery();
                Log.d("ACS", "startDiscoveryBT");
                // Clearing and replacing the handler drops every pending task, so only the
                // discovery timeout remains queued on it.
                scanner.handler.removeCallbacksAndMessages(null);
                scanner.handler = new Handler();
                scanner.handler.postDelayed(scanner.timeoutTask, 12000);
                scanner.showDialogButtons();
                if (started) {
                    return 0;
                }
                // Without a dialog, a failed start reports the current list and returns -41.
                if (!scanner.showDialog) {
                    scanner.notifyResults();
                    return -41;
                }
                // On API levels above 28 the message turns red only when no reader was found, and
                // stays black otherwise.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                    if (readers.size() <= 0 && (!scanner.scanUsb || readers.size() <= 0)) {
                        scanner.statusText.setText("Please turn Location (GPS) on.");
                        scanner.statusText.setTextColor(Color.RED);
                    }
                    else {
                        scanner.statusText.setText("Please turn Location (GPS) on.");
                        scanner.statusText.setTextColor(Color.BLACK);
                    }
                }
                else {
                    if (readers.size() > 0) {
                        scanner.statusText.setText("Please turn Location (GPS) on.");
                        scanner.statusText.setTextColor(Color.BLACK);
                    }
                    if (scanner.scanAcs && readers.size() == 0 && !scanner.isGpsEnabled()) {
                        scanner.statusText.setText("Please turn Location (GPS) on.");
                        scanner.statusText.setTextColor(Color.BLACK);
                    }
                }
                scanner.progressBar.setVisibility(View.INVISIBLE);
                // The rescan view appears only if auto-select has not already picked a reader.
                if (!scanner.foundAny) {
                    scanner.rescanView.setVisibility(View.VISIBLE);
                }
                else {
                    scanner.rescanView.setVisibility(View.INVISIBLE);
                }
                return 0;
            }
            // Without discovery, classic Bluetooth readers come only from the bonded list; BLE and
            // ACS are not scanned on this path.
            if (scanner.scanBluetooth) {
                for (BluetoothDevice bluetoothDevice : scanner.bluetoothAdapter.getBondedDevices()) {
                    // Accepted names must be non-null, not the literal text "null", and start with
                    // "FT"; such devices are added as type 2.
                    if (bluetoothDevice.getName() != null && bluetoothDevice.getName().compareTo("null") != 0 && bluetoothDevice.getName().indexOf("FT") == 0) {
                        ReaderInfo readerInfo2 = bluetoothDevice.getName().indexOf("FT") == 0 ? new ReaderInfo(bluetoothDevice, 2, category, key) : new ReaderInfo(bluetoothDevice, 5, category, key);
                        readers.add(readerInfo2);
                        ReaderItem item = new ReaderItem(readerInfo2.getModelKey(), R.mipmap.ic_reader_bt);
                        scanner.readerAdapter.setNotifyOnChange(false);
                        scanner.readerItems.add(item);
                        scanner.readerAdapter.setNotifyOnChange(true);
                        scanner.readerAdapter.notifyDataSetChanged();
                        // Auto-select takes the first matching bonded device and posts a ScanTask
                        // with argument 1 after 500 ms.
                        if (scanner.autoSelect) {
                            scanner.foundAny = true;
                            new Handler().postDelayed(new ScanTask(scanner, 1), 500);
                            if (!scanner.showDialog) {
                                scanner.notifyResults();
                            }
                            if (readers.size() > 0) {
                                scanner.statusText.setText("Please select a reader.");
                            }
                            else {
                                scanner.statusText.setText("Reader not found.");
                            }
                            if (scanner.scanAcs && readers.size() == 0 && !scanner.isGpsEnabled()) {
                                scanner.statusText.setText("Please turn Location (GPS) on.");
                                scanner.statusText.setTextColor(Color.BLACK);
                            }
                            return 0;
                        }
                    }
                }
            }
            // Without a dialog results go to the callback at once; with one, the list is already
            // filled and only the status text changes.
            if (!scanner.showDialog) {
                scanner.notifyResults();
            }
            if (readers.size() > 0) {
                scanner.statusText.setText("Please select a reader.");
            }
            else {
                scanner.statusText.setText("Reader not found.");
            }
            if (scanner.scanAcs && readers.size() == 0 && !scanner.isGpsEnabled()) {
                scanner.statusText.setText("Please turn Location (GPS) on.");
                scanner.statusText.setTextColor(Color.BLACK);
            }
            scanner.rescanView.setVisibility(View.INVISIBLE);
            scanner.progressBar.setVisibility(View.INVISIBLE);
            return 0;
        }
        // Bluetooth was requested but the adapter is off. The message is black when USB was
        // scanned and found nothing, and red otherwise; with the dialog shown, the lines below
        // then recolour it by whether any reader exists.
        if (scanner.scanUsb && readers.size() <= 0) {
            scanner.statusText.setText("Please turn Bluetooth on.");
            scanner.statusText.setTextColor(Color.BLACK);
        }
        else {
            scanner.statusText.setText("Please turn Bluetooth on.");
            scanner.statusText.setTextColor(Color.RED);
        }
        scanner.progressBar.setVisibility(View.INVISIBLE);
        scanner.rescanView.setVisibility(View.VISIBLE);
        if (readers.size() > 0) {
            if (scanner.showDialog) {
                scanner.statusText.setTextColor(Color.BLACK);
                return 0;
            }
        }
        else if (scanner.showDialog) {
            scanner.statusText.setTextColor(Color.RED);
            return 0;
        }
        // Only the no-dialog case reaches -17, telling the caller Bluetooth is off.
        return -17;
    }

    /**
     * Looks up str among the entries saved in BLEBondList.xml under licenseConfig.baseName; a
     * missing file or parse error is logged and yields false, the same as no match.
     */
    public static boolean hasSavedBond(ReaderScanner scanner, String str) {
        try (FileInputStream stream = new FileInputStream(scanner.licenseConfig.baseName + "/BLEBondList.xml")) {
            NodeList elementsByTagName = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(stream).getElementsByTagName("item");
            // Starts at the first item element and walks its following siblings, which may include
            // whitespace text nodes; those have no children, so the inner loop skips them.
            for (Node item2 = elementsByTagName.item(0); item2 != null; item2 = item2.getNextSibling()) {
                NodeList childNodes = item2.getChildNodes();
                for (int i = 0; i < childNodes.getLength(); i++) {
                    Node item = childNodes.item(i);
                    // A match needs a child element named name whose full text equals str exactly,
                    // case included.
                    if ("name".equals(item.getNodeName()) && item.getTextContent().compareTo(str) == 0) {
                        return true;
                    }
                }
            }
        }
        catch (ParserConfigurationException | SAXException | IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    // BluetoothDevice.isConnected is a hidden API, so it is called by reflection
    public static boolean isDeviceConnected(BluetoothDevice device) {
        try {
            return (Boolean) device.getClass().getMethod("isConnected", (Class<?>[]) null).invoke(device, (Object[]) null);
        }
        catch (Exception e) {
            // Any reflection failure, including a device class without isConnected, surfaces as an
            // unchecked IllegalStateException rather than false.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Raw 16-byte MD5 of str's bytes in the platform default charset; null only if MD5 is
     * unavailable.
     */
    public static byte[] MD5String(String str) {
        try {
            MessageDigest instance = MessageDigest.getInstance("MD5");
            instance.update(str.getBytes());
            return instance.digest();
        }
        catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Same digest as MD5String but rendered as 32 lowercase hex characters; returns an empty
     * string if MD5 is unavailable.
     */
    public static String MD5Hashing(String str) {
        try {
            MessageDigest instance = MessageDigest.getInstance("MD5");
            instance.update(str.getBytes());
            byte[] digest = instance.digest();
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Masking with 255 turns the signed byte into 0–255 before formatting, e.g. byte
                // -1 becomes 255 and prints ff instead of ffffffff.
                StringBuilder sb2 = new StringBuilder(Integer.toHexString(b & 255));
                // Single-digit values are left-padded, e.g. 5 becomes 05, keeping every byte at
                // two characters.
                while (sb2.length() < 2) {
                    sb2.insert(0, "0");
                }
                sb.append(sb2);
            }
            return sb.toString();
        }
        catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Re-enumerates USB readers after an earlier startScan found none, putting them ahead of any
     * Bluetooth entries already listed.
     */
    public static void resumeUsbScan(ReaderScanner scanner) {
        if (scanner.noUsbReader && scanner.scanUsb) {
            Iterator<UsbDevice> iterator = scanner.usbManager.getDeviceList().values().iterator();
            int i = 0;
            ArrayList readers = scanner.readers;
            while (iterator.hasNext()) {
                UsbDevice usbDevice = iterator.next();
                try {
                    // Same acceptance test as startScan: USB class 11 on the first interface and a
                    // vendor id other than 8186.
                    if (usbDevice.getInterface(0).getInterfaceClass() == UsbConstants.USB_CLASS_CSCID && usbDevice.getVendorId() != 8186) {
                        ReaderInfo readerInfo = new ReaderInfo(usbDevice, i, scanner.activity, scanner.readerCategory, scanner.readerKey);
                        scanner.noUsbReader = false;
                        // Inserting at i in both readers and readerItems puts USB readers first,
                        // in enumeration order, and keeps the two lists aligned.
                        readers.add(i, readerInfo);
                        ReaderItem item = new ReaderItem(readerInfo.getModelKey(), R.mipmap.ic_reader_usb);
                        scanner.readerAdapter.setNotifyOnChange(false);
                        scanner.readerItems.add(i, item);
                        scanner.readerAdapter.setNotifyOnChange(true);
                        scanner.readerAdapter.notifyDataSetChanged();
                        // Auto-select ends the refresh at the first reader, posting a ScanTask
                        // with argument 2 after 500 ms.
                        if (scanner.autoSelect) {
                            scanner.foundAny = true;
                            new Handler().postDelayed(new ScanTask(scanner, 2), 500);
                            if (!scanner.showDialog) {
                                scanner.notifyResults();
                            }
                            if (readers.size() > 0) {
                                scanner.statusText.setText("Please select a reader.");
                            } else {
                                scanner.statusText.setText("Reader not found.");
                            }
                            if (scanner.scanAcs && readers.size() == 0 && !scanner.isGpsEnabled()) {
                                scanner.statusText.setText("Please turn Location (GPS) on.");
                                scanner.statusText.setTextColor(Color.BLACK);
                            }
                            return;
                        }
                        i++;
                    }
                } catch (Exception e) {
                    e.getStackTrace();
                }
            }
            // When only USB was requested the refreshed list is final, so it is reported or shown
            // now; with other scan types requested nothing is reported here.
            if (!scanner.scanBluetooth && !scanner.scanBle && !scanner.scanAcs) {
                if (!scanner.showDialog) {
                    scanner.notifyResults();
                    return;
                }
                if (readers.size() > 0) {
                    scanner.statusText.setText("Please select a reader.");
                } else {
                    scanner.statusText.setText("Reader not found.");
                }
                scanner.progressBar.setVisibility(View.INVISIBLE);
                scanner.rescanView.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Acts only while discovering is true and clears it first, so a repeat call does nothing. When
     * ACS was requested, the ACS scan follows with a 3000 ms timeout using the task already in
     * scanTimeout.
     */
    public static void stopDiscovery(ReaderScanner scanner) {
        if (scanner.discovering) {
            scanner.discovering = false;
            scanner.bluetoothAdapter.cancelDiscovery();
            Log.d("ACS", "cancelDiscoveryBT");
            if (scanner.scanAcs) {
                scanner.startAcsScan(scanner.scanTimeout, 3000);
            }
        }
    }

    /**
     * Starts an ACS terminal scan whose results go to a TerminalScanListener, and posts runnable
     * after delay ms as its timeout. Returns 0 unless starting fails without a dialog, which gives
     * -41; with a dialog the failure is shown in the status text and 0 is returned.
     */
    public final int startAcsScan(Runnable runnable, int delay) {
        try {
            // Clears every pending task on the current handler, including any running timeout,
            // before the new one is posted.
            this.handler.removeCallbacksAndMessages(null);
            Log.d("ACS", "startScanACS");
            // Blocks the calling thread for 500 ms before the scan starts.
            Thread.sleep(500);
            this.terminalManager.startScan(0, new TerminalScanListener(this));
            // A new Handler bound to the calling thread replaces the old one, so later clears act
            // on this instance.
            this.handler = new Handler();
            this.handler.postDelayed(runnable, delay);
            showDialogButtons();
        }
        catch (Exception e) {
            if (!this.showDialog) {
                return -41;
            }
            if (this.showDialog) {
                ArrayList readers = this.readers;
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                    if (readers.size() <= 0 && !this.scanUsb) {
                        this.statusText.setText("Please turn Location (GPS) on.");
                        this.statusText.setTextColor(Color.RED);
                    }
                    else {
                        this.statusText.setText("Please turn Location (GPS) on.");
                        this.statusText.setTextColor(Color.BLACK);
                    }
                }
                else {
                    if (readers.size() > 0) {
                        this.statusText.setText("Please turn Location (GPS) on.");
                        this.statusText.setTextColor(Color.BLACK);
                    }
                    if (this.scanAcs && readers.size() == 0 && !isGpsEnabled()) {
                        this.statusText.setText("Please turn Location (GPS) on.");
                        this.statusText.setTextColor(Color.BLACK);
                    }
                }
                this.progressBar.setVisibility(View.INVISIBLE);
                if (!this.foundAny) {
                    this.rescanView.setVisibility(View.VISIBLE);
                }
                else {
                    this.rescanView.setVisibility(View.INVISIBLE);
                }
            }
        }
        return 0;
    }

    /**
     * Writes a 16-byte digest derived from the selected reader's identifier into bArr and returns
     * its length, 16, so bArr must hold at least that. Returns -10 when not ready, and -3
     * when no reader is selected, the identifier is blank or equals the fixed marker string, or
     * hashing fails.
     */
    public final int fetchData(byte[] bArr) {
        this.busy = true;
        if (!this.ready) {
            this.busy = false;
            return -10;
        }
        int type = this.readerType;
        if (type != 0 && this.currentReader != null) {
            byte[] bytes;
            if (type == 1) {
                String d = PermissionWaiter.reader.readIdentifier(this.currentReader);
                // The digest is MD5 over the hex text of MD5(identifier + ",MD"): for identifier
                // X, MD5Hashing("X,MD") gives 32 hex characters, and the 16 MD5 bytes of that text
                // are copied out.
                if (d.trim().compareTo("") == 0 || d.compareTo("\u0e44\u0e21\u0e48\u0e1e\u0e1a\u0e02\u0e49\u0e2d\u0e21\u0e39\u0e25") == 0
                        || (bytes = MD5String(MD5Hashing(d.concat(",MD")))) == null) {
                    this.busy = false;
                    return -3;
                }
                System.arraycopy(bytes, 0, bArr, 0, bytes.length);
            }
            else if (type == 2) {
                String d2 = BluetoothReaderSession.reader.readIdentifier(this.currentReader);
                if (d2.trim().compareTo("") == 0 || d2.compareTo("\u0e44\u0e21\u0e48\u0e1e\u0e1a\u0e02\u0e49\u0e2d\u0e21\u0e39\u0e25") == 0
                        || (bytes = MD5String(MD5Hashing(d2.concat(",MD")))) == null) {
                    this.busy = false;
                    return -3;
                }
                System.arraycopy(bytes, 0, bArr, 0, bytes.length);
            }
            else if (type == 3) {
                String d3 = CardSession.session.readIdentifier(this.currentReader);
                if (d3.trim().compareTo("") == 0 || d3.compareTo("\u0e44\u0e21\u0e48\u0e1e\u0e1a\u0e02\u0e49\u0e2d\u0e21\u0e39\u0e25") == 0
                        || (bytes = MD5String(MD5Hashing(d3.concat(",MD")))) == null) {
                    this.busy = false;
                    return -3;
                }
                System.arraycopy(bytes, 0, bArr, 0, bytes.length);
            }
            else if (type == 4) {
                String d4 = AcsReaderSession.reader.readIdentifier(this.currentReader);
                // The ACS backend reports an unreachable reader as the text "-3", which maps
                // straight to the -3 result.
                if (d4.compareTo("-3") == 0) {
                    this.busy = false;
                    return -3;
                }
                if (d4.trim().compareTo("") == 0 || d4.compareTo("\u0e44\u0e21\u0e48\u0e1e\u0e1a\u0e02\u0e49\u0e2d\u0e21\u0e39\u0e25") == 0
                        || (bytes = MD5String(MD5Hashing(d4.concat(",MD")))) == null) {
                    this.busy = false;
                    return -3;
                }
                System.arraycopy(bytes, 0, bArr, 0, bytes.length);
            }
            else {
                this.busy = false;
                return -3;
            }
            // Reached only after a digest was copied, so the result is the digest length.
            this.busy = false;
            return bytes.length;
        }
        this.busy = false;
        return -3;
    }

    public final void showDialogButtons() {
        AlertDialog dialog = this.dialog;
        if (dialog != null) {
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Close", new CancelClickListener(this, 0));
            this.dialog.setButton(DialogInterface.BUTTON_POSITIVE, "Cancel", new CancelClickListener(this, 1));
            this.dialog.setOnDismissListener(new DismissListener(0, this));
        }
    }

    /**
     * Reads data up to maxLength from the backend chosen by readerType and delivers it through the
     * callback's setHint(text, code). The return value is 0, or -1 only when an exception escapes.
     */
    public final int fetchResult(int maxLength) {
        try {
            this.busy = true;
            if (!this.ready) {
                this.busy = false;
                this.callback.setHint("", -10);
                return 0;
            }
            long currentTimeMillis = System.currentTimeMillis();
            int type = this.readerType;
            if (type == 0) {
                this.busy = false;
                this.callback.setHint("", -3);
                return 0;
            }
            // Default when the backend is not connected: "-4" is passed on and becomes code -4
            // unless checkStatus overrides it.
            String text = "-4";
            if (type == 1) {
                if (PermissionWaiter.reader.isAvailable()) {
                    try {
                        text = PermissionWaiter.reader.readData(maxLength);
                        text.startsWith("-");
                    }
                    catch (Exception e2) {
                        e2.printStackTrace();
                        // A read exception is reported as "-6" and goes through the same status
                        // check as other negative results.
                        text = "-6";
                    }
                }
            }
            else if (type == 2) {
                if (BluetoothReaderSession.reader.isAvailable()) {
                    try {
                        text = BluetoothReaderSession.reader.readData(maxLength);
                        text.startsWith("-");
                    }
                    catch (Exception e3) {
                        text = "-6";
                    }
                }
            }
            else if (type == 3) {
                if (CardSession.session.isAvailable()) {
                    try {
                        text = CardSession.session.readData(maxLength);
                        text.startsWith("-");
                    }
                    catch (Exception e4) {
                        text = "-6";
                    }
                }
            }
            else if (type == 4) {
                if (AcsReaderSession.reader.isAvailable()) {
                    try {
                        text = AcsReaderSession.reader.readData(maxLength);
                        text.startsWith("-");
                    }
                    catch (Exception e5) {
                        text = "-6";
                    }
                }
            }
            else {
                this.busy = false;
                this.callback.setHint("", -3);
                return 0;
            }
            String.format("%.1f", new Object[]{Double.valueOf((System.currentTimeMillis() - currentTimeMillis) / 1000.0d)});
            // Any text starting with "-" is an error code. checkStatus runs first, and its -3 (no
            // reader) or -16 wins over the read error; otherwise the text itself is parsed, e.g.
            // "-6" gives code -6. A non-numeric text such as "-x" makes parseInt throw, so the
            // catch reports -6 and returns -1.
            if (text.startsWith("-")) {
                int checkStatus = checkStatus();
                if (checkStatus == -3) {
                    this.callback.setHint(text, -3);
                    this.busy = false;
                    return 0;
                }
                else if (checkStatus == -16) {
                    this.callback.setHint(text, -16);
                    this.busy = false;
                    return 0;
                }
                else {
                    this.callback.setHint(text, Integer.parseInt(text));
                    this.busy = false;
                    return 0;
                }
            }
            else {
                // A successful read passes the data with code 0.
                this.busy = false;
                this.callback.setHint(text, 0);
                return 0;
            }
        }
        catch (Exception e6) {
            this.busy = false;
            this.callback.setHint("", -6);
            return -1;
        }
    }

    /**
     * True when the GPS location provider is enabled; used to swap in a location prompt when an
     * ACS scan has found nothing.
     */
    public final boolean isGpsEnabled() {
        return ((LocationManager) this.activity.getSystemService(Context.LOCATION_SERVICE)).isProviderEnabled("gps");
    }

    /**
     * Releases the connection for readerType, then always forgets the current reader. Returns -10
     * without any change when not ready, otherwise 0, including when no reader was selected.
     */
    public final int disconnect() {
        if (!this.ready) {
            return -10;
        }
        int type = this.readerType;
        if (type == 1) {
            // A null card reader means there is nothing to shut down for type 1.
            CardReader cardReader = PermissionWaiter.connection.cardReader;
            if (cardReader != null) {
                cardReader.shutdown();
            }
        }
        else if (type == 2) {
            // The session is released only when present, and the connection is closed either way.
            BluetoothCardReader bluetoothCardReader = BluetoothReaderSession.connection;
            CardReader session = bluetoothCardReader.cardReader;
            if (session != null) {
                session.release();
            }
            bluetoothCardReader.close();
        }
        else if (type == 3) {
            CardSession.link.close();
        }
        else if (type == 4) {
            // Type 4 disconnects the terminal through its manager if one exists, then clears all
            // connection fields and marks the connection disconnected.
            AcsConnection connection = AcsReaderSession.connection;
            BluetoothTerminalManager manager = connection.manager;
            if (manager != null) {
                manager.disconnect(connection.terminal);
            }
            connection.card = null;
            connection.terminal = null;
            connection.manager = null;
            connection.connected = false;
        }
        this.readerName = "";
        this.currentReader = null;
        this.readerType = 0;
        this.readerLocked = false;
        return 0;
    }

    /**
     * Returns the normalised card status for readerType: -10 when not ready, -3 for no
     * reader or an error status, -16 for status 3, otherwise the backend's value (1 for an ACS
     * card present).
     */
    public final int checkStatus() {
        int i;
        this.busy = true;
        if (!this.ready) {
            this.busy = false;
            return -10;
        }
        int type = this.readerType;
        if (type == 0) {
            this.busy = false;
            return -3;
        }
        // When connected, refresh runs before the status read and finish after it; a status of
        // 65281 (0xFF01) becomes -3.
        if (type == 1) {
            boolean available = PermissionWaiter.reader.isAvailable();
            if (available) {
                PermissionWaiter.refresh();
            }
            i = PermissionWaiter.reader.channel.getStatus();
            if (available) {
                PermissionWaiter.reader.finish();
            }
            if (i == 65281) {
                i = -3;
            }
        }
        else if (type == 2) {
            boolean available = BluetoothReaderSession.reader.isAvailable();
            try {
                // Reset failures are ignored, and the status is read either way.
                BluetoothReaderSession.reader.channel.reset();
            }
            catch (Exception e) {
            }
            i = BluetoothReaderSession.reader.channel.getStatus();
            if (available) {
                BluetoothReaderSession.reader.finish();
            }
            if (i == 65281) {
                i = -3;
            }
        }
        else if (type == 3) {
            // An empty channel name gives -1, which the final mapping turns into -3.
            if (CardSession.session.channel.getName2().compareTo("") == 0) {
                i = -1;
            }
            else {
                boolean available = CardSession.session.isAvailable();
                try {
                    CardSession.session.channel.reset();
                }
                catch (Exception e2) {
                }
                int channelStatus = CardSession.session.channel.getStatus();
                // Backend status 2 or -1 becomes 3, which the final mapping turns into -16, e.g.
                // 2 gives i = 3, then -16. The 65281 check uses channelStatus, so it becomes -3 as
                // well.
                if (channelStatus == 2 || channelStatus == -1) {
                    i = 3;
                }
                else {
                    i = channelStatus;
                }
                if (available) {
                    CardSession.session.finish();
                }
                if (channelStatus == 65281) {
                    i = -3;
                }
            }
        }
        else if (type == 4) {
            try {
                // ACS reports only card presence: absent gives -16, present gives 1, and a
                // CardException gives -1, which becomes -3.
                if (!AcsReaderSession.connection.terminal.isCardPresent()) {
                    i = -16;
                }
                else {
                    i = 1;
                }
            }
            catch (CardException e3) {
                i = -1;
            }
        }
        else {
            this.busy = false;
            return -3;
        }
        this.busy = false;
        // Final mapping applied to every backend: 3 becomes -16, 612 and -1 become -3, and all
        // other values pass through.
        if (i == 3) {
            return -16;
        }
        if (i == 612) {
            return -3;
        }
        if (i == -1) {
            return -3;
        }
        return i;
    }

    /**
     * Reports the found readers to the callback as model keys, those matching preferredReader
     * first and the rest after, each group in scan order; a cancelled scan reports an empty list
     * with count 0.
     */
    public final void notifyResults() {
        ArrayList arrayList = new ArrayList();
        if (!this.cancelled) {
            arrayList.clear();
            this.sortedReaders.clear();
            // readers matching the preferred one are listed first
            Iterator it = this.readers.iterator();
            while (it.hasNext()) {
                ReaderInfo readerInfo = (ReaderInfo) it.next();
                if (readerInfo.matches(this.preferredReader)) {
                    arrayList.add(readerInfo.getModelKey());
                    // sortedReaders receives readers in the same order as the keys sent to the
                    // callback.
                    this.sortedReaders.add(readerInfo);
                }
            }
            Iterator it2 = this.readers.iterator();
            while (it2.hasNext()) {
                ReaderInfo readerInfo2 = (ReaderInfo) it2.next();
                if (!readerInfo2.matches(this.preferredReader)) {
                    arrayList.add(readerInfo2.getModelKey());
                    this.sortedReaders.add(readerInfo2);
                }
            }
            this.callback.setEntries(arrayList, arrayList.size());
            return;
        }
        this.callback.setEntries(arrayList, 0);
    }
}
