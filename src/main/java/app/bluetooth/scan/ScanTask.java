/*
 * Runs one scanner step, chosen by an action code, against the ReaderScanner passed in, reading
 * and writing its fields directly. Codes 0 to 2 and any unknown code dismiss the picker dialog
 * when dialog mode is on. Code 3 cancels classic discovery, and 4 ends a terminal scan and reports
 * results or updates the status line. Code 5 tries classic discovery for Bluetooth or BLE scans and
 * otherwise finishes the scan. Code 6 starts a scan and reports a failure, and code 7 builds the
 * dialog, stores its title views on owner and registers the broadcast receiver.
 */
package app.bluetooth.scan;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import app.reader.handler.ClickListener;
import app.reader.handler.ReaderListAdapter;
import renmeren.R;
import usb.NotificationUtils;

import java.util.ArrayList;

public final class ScanTask implements Runnable {
    /**
     * Chooses the branch taken in run(); it is final, so each instance always performs the same
     * step.
     */
    public final int action;
    public final ReaderScanner owner;

    public ScanTask(ReaderScanner owner, int action) {
        this.action = action;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0:
                // Without dialog mode there is no dialog to dismiss, so the task ends at once.
                if (!owner.showDialog) {
                    return;
                }
                if (owner.dialog != null) {
                    owner.dialog.dismiss();
                }

                break;
            case 1:
                if (!owner.showDialog) {
                    return;
                }
                if (owner.dialog != null) {
                    owner.dialog.dismiss();
                }

                break;
            case 2:
                if (!owner.showDialog) {
                    return;
                }
                if (owner.dialog != null) {
                    owner.dialog.dismiss();
                }

                break;
            case 3:
                owner.bluetoothAdapter.cancelDiscovery();
                break;
            case 4:
                owner.terminalManager.stopScan();
                Log.d("ACS", "stopScanACS");
                // Results are reported here only when no dialog is shown. With autoSelect set,
                // they are reported only if nothing was found. For example, with showDialog false,
                // autoSelect true and one found terminal, the condition is false and
                // notifyResults is skipped. With autoSelect false it always reports.
                if (!(owner.showDialog) && (((owner.autoSelect) && (owner.foundDevices.size() == 0) && (owner.foundNames.size() == 0)) || (!owner.autoSelect))) {
                    owner.notifyResults();
                }
                if (owner.showDialog) {
                    // The text follows the reader list size, and the GPS hint below overrides "not
                    // found" only for a BLE scan with an empty list and location off.
                    if (owner.readers.size() > 0) {
                        owner.statusText.setText("Please select a reader.");
                    } else {
                        owner.statusText.setText("Reader not found.");
                    }
                    if ((owner.scanAcs) && (owner.readers.size() == 0) && (!owner.isGpsEnabled())) {
                        owner.statusText.setText("Please turn Location (GPS) on.");
                        owner.statusText.setTextColor(Color.BLACK);
                    }
                    owner.progressBar.setVisibility(View.INVISIBLE);
                    // The footer, whose click listener is set in code 7, is visible only while
                    // foundAny is still false.
                    if (!owner.foundAny) {
                        owner.rescanView.setVisibility(View.VISIBLE);
                    } else {
                        owner.rescanView.setVisibility(View.INVISIBLE);
                    }
                }
                // USB scanning resumes whether or not a dialog is shown.
                ReaderScanner.resumeUsbScan(owner);
                break;
            case 5:
                if ((owner.scanBluetooth || (owner.scanBle))) {
                    // Discovery is tried only with the adapter on and foundAny still false; the
                    // close, cancel and dismiss handlers set foundAny to true.
                    if ((owner.bluetoothAdapter.isEnabled()) && (!owner.foundAny)) {
                        boolean discoveryStarted = owner.bluetoothAdapter.startDiscovery();
                        Log.d("ACS", "startDiscoveryBT");

                        (new Handler()).postDelayed(owner.timeoutTask, 12000L);
                        // On a successful start the terminal scan stops and USB resumes, and the
                        // break leaves the switch, skipping the status update below. Discovery
                        // broadcasts then go to the receiver registered in code 7.
                        if (discoveryStarted) {
                            owner.terminalManager.stopScan();
                            Log.d("ACS", "stopScanACS");
                            ReaderScanner.resumeUsbScan(owner);
                            break;
                        }
                    }

                    // Reached when discovery was not tried or did not start. Above API 28 every
                    // branch shows the same location prompt, in red only when the list is empty
                    // and no USB scan is running.
                    if (owner.showDialog) {
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                            if (owner.readers.size() > 0) {
                                owner.statusText.setText("Please turn Location (GPS) on.");
                                owner.statusText.setTextColor(Color.BLACK);
                            } else {
                                if (owner.scanUsb) {
                                    owner.statusText.setText("Please turn Location (GPS) on.");
                                    owner.statusText.setTextColor(Color.BLACK);
                                } else {
                                    owner.statusText.setText("Please turn Location (GPS) on.");
                                    owner.statusText.setTextColor(Color.RED);
                                }
                            }
                        } else {
                            // At API 28 and below the prompt shows when readers are listed, or for
                            // an empty BLE scan with location off; otherwise the status text stays
                            // as it was.
                            if (owner.readers.size() > 0) {
                                owner.statusText.setText("Please turn Location (GPS) on.");
                                owner.statusText.setTextColor(Color.BLACK);
                            }

                            if ((owner.scanAcs) && (owner.readers.size() == 0) && (!owner.isGpsEnabled())) {
                                owner.statusText.setText("Please turn Location (GPS) on.");
                                owner.statusText.setTextColor(Color.BLACK);
                            }
                        }

                        owner.progressBar.setVisibility(View.INVISIBLE);
                        if (!owner.foundAny) {
                            owner.rescanView.setVisibility(View.VISIBLE);
                        } else {
                            owner.rescanView.setVisibility(View.INVISIBLE);
                        }
                    }
                }
                // Runs after the status update, and also when neither a Bluetooth nor a BLE scan is
                // set.
                owner.terminalManager.stopScan();
                Log.d("ACS", "stopScanACS");
                ReaderScanner.resumeUsbScan(owner);
                break;
            case 6:
                final int errCode;
                // A negative result from startScan is passed to the callback with a null entry
                // list.
                if ((errCode = ReaderScanner.startScan(owner, owner.scanState)) < 0) {
                    ArrayList entries = new ArrayList<>();
                    entries.clear();
                    owner.callback.setEntries(null, errCode);
                }
                break;
            case 7: // builds the reader picker dialog and registers the broadcast receiver
                owner.readerAdapter = new ReaderListAdapter(this, owner.activity, owner.readerItems);

                AlertDialog.Builder builder = new AlertDialog.Builder(owner.activity, R.style.AppTheme_Dialog);
                final View titleView = owner.activity.getLayoutInflater().inflate(R.layout.app_device_picker_title, null);
                // These title views are kept on owner so that codes 4 and 5 can update them later.
                owner.statusText = titleView.findViewById(R.id.statusView);
                owner.progressBar = titleView.findViewById(R.id.progressBar);
                owner.rescanView = titleView.findViewById(R.id.footerView);
                owner.rescanView.setOnClickListener(new ClickListener(4, this));

                builder.setCustomTitle(titleView);
                builder.setAdapter(owner.readerAdapter, new ItemClickListener(this, 0));
                owner.dialog = builder.create();
                // The dialog can't be cancelled, so back press and outside taps don't close it. It
                // closes through the buttons, a list pick or an explicit dismiss, and each of
                // these runs the dismiss listener.
                owner.dialog.setCancelable(false);
                // The negative button is labelled Close and mapped to mode 1; the positive one is
                // labelled Cancel and mapped to mode 2, which also sets cancelled.
                owner.dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Close", new ItemClickListener(this, 1));
                owner.dialog.setButton(DialogInterface.BUTTON_POSITIVE, "Cancel", new ItemClickListener(this, 2));
                owner.dialog.setOnDismissListener(new DismissListener(1, this));
                owner.dialog.setOnShowListener(new ShowListener(this));

                // Stored for the cancel and discovery calls in codes 3 and 5.
                owner.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                IntentFilter filter = new IntentFilter();
                filter.addAction("android.bluetooth.adapter.action.STATE_CHANGED");
                filter.addAction("android.bluetooth.device.action.FOUND");
                filter.addAction("android.bluetooth.adapter.action.DISCOVERY_STARTED");
                filter.addAction("android.bluetooth.adapter.action.DISCOVERY_FINISHED");
                filter.addAction("android.bluetooth.device.action.ACL_CONNECTED");
                filter.addAction("android.bluetooth.device.action.ACL_DISCONNECTED");
                // The same receiver also hears USB device detach events.
                filter.addAction("android.hardware.usb.action.USB_DEVICE_DETACHED");

                Context applicationContext = owner.activity.getApplicationContext();
                // From API 33 a runtime receiver must declare whether it is exported, so the
                // helper is used there; older versions use the plain call.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    NotificationUtils.registerExportedReceiver(applicationContext, owner.receiver, filter);
                } else {
                    applicationContext.registerReceiver(owner.receiver, filter);
                }

                // ready and status code 0 are set only after the dialog exists and the receiver is
                // registered.
                owner.ready = true;
                owner.callback.setStatusCode(0);
                break;
            default:
                if (!owner.showDialog) {
                    return;
                }
                if (owner.dialog != null) {
                    owner.dialog.dismiss();
                }

                break;
        }
    }
}
