/*
 * Runs an Android activity that prepares an ID-document reader and answers read requests from a
 * background service through broadcasts. On first start it copies a reader library out of the
 * assets, initializes it with its license objects, spins until libReady becomes true, creates the
 * USB-backed BroadcastSender and shows an info dialog. Requests arrive as "IDW_Service" broadcasts
 * on ipcReceiver or as new intents. Long work is posted as Message codes 201 and 203 to
 * workerHandler on a separate looper, and every result leaves as an "IDW_ServiceR" broadcast whose
 * "seq" extra matches the request. MRZ text comes from a camera activity result or a serial MRZ
 * scanner, is sliced into '#'-separated fields, and in passport mode is handed on for chip reading
 * in readEPassport. Request state such as seqNumber, passportMode, progressValue, progressTimer
 * and the last reader status lives in public fields shared with the worker and the task objects
 * that receive this activity.
 */
package renmeren;

import android.animation.AnimatorInflater;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.hardware.usb.UsbManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import passport.TextBuilder;

import app.moduleinstall.ReaderController;

import app.vision.WrappedState;

import app.core.PermissionCompat;

import app.mrz.MrzField;

import app.reader.handler.DataGroupResult;
import app.reader.handler.ReaderMessageHandler;
import app.reader.handler.MultiReceiver;
import app.reader.handler.StatusUpdate;

import image.FaceImageDecoder;

import util.DialogHelper;
import util.MrzCheckDigits;

import usb.NotificationUtils;
import usb.UsbAccessManager;

import lds.DataGroup11;

import idbox.BroadcastSender;
import idbox.CardResult;
import idbox.DataGroup12;
import idbox.DataGroup13;
import idbox.DataGroup16;
import idbox.ReadOptions;
import idbox.ReadResult;

import app.bluetooth.scan.ReaderScanner;
import app.bluetooth.scan.ScanTask;

import app.card.LicenseConfig;
import app.card.AcsReaderSession;
import app.card.BluetoothReaderSession;
import app.card.CardSession;
import app.card.PermissionWaiter;

import usb.scanner.MrzScanner;

import androidx.core.content.ContextCompat;

import app.format.MessageFormat;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;

/**
 * Every request handler assumes initialize has already created scanner; checkReaderStatus,
 * processMrz and readEPassport dereference it without a null check.
 */
public class MainActivity extends Activity {
    public static final int DEFAULT_STATUS = 0;

    /**
     * Built inside initialize the first time setup runs; onDestroy dismisses it if it is still
     * showing, so the window is not left attached to a destroyed activity.
     */
    public Dialog infoDialog;
    /**
     * Guards show() so the dialog is shown at most once per activity instance, even if the
     * dialog-building block runs again.
     */
    public boolean dialogShown = false;
    /**
     * Holds whichever preferences file was opened last: "AppearOnTop" in the
     * notification-permission handler or "wsport" in initialize. The WS port result handler reads
     * the "wsport" key through this field.
     */
    public SharedPreferences prefs = null;
    public String agentMode = "N";
    public String libVariant = "";
    public String libName = "";
    public int lastErrorCode = -999;
    public ArrayList pendingReads = null;
    public String lastMrzString = "";
    public byte[] cachedBytes = null;

    // Library and reader
    public ReaderController libraryLoader;
    /**
     * Polled every 10 ms by initialize and waitForLibrary; both loops return only once this
     * becomes true, so setup blocks until the library side sets it.
     */
    public boolean libReady = false;

    /**
     * Created once in initialize; a non-null value also marks setup as done, because initialize
     * skips its whole setup block once this is set.
     */
    public BroadcastSender scanner;
    /**
     * Handler on the looper of the "Worker Thread" started in onCreate. It receives message 201
     * for a camera MRZ request and 203 to read a chip with an MRZ already captured, so that work
     * stays off the main thread.
     */
    public ReaderMessageHandler workerHandler;

    /**
     * Listens for "IDW_Service" broadcasts; it is registered in onResume and initialize and
     * unregistered in onDestroy.
     */
    public final MultiReceiver ipcReceiver = new MultiReceiver(4, this);
    /**
     * Set when initialize starts building the info dialog and cleared in onStop; it is only read
     * inside the block that runs while scanner is still null.
     */
    public boolean setupDone = false;
    /**
     * Passed to the library as its callback; initialize reports its own setup failures through
     * onStatus with -99, -31, -12 or -1.
     */
    public final WrappedState libCallback = new WrappedState(this);

    // MRZ / NFC
    public boolean passportMode = false;
    /**
     * Cleared at the start of every camera result and refilled from its extras; the scanner path
     * fills these from the parsed MRZ, so they always describe the most recent capture.
     */
    public String documentNumber = "";
    public String dateOfBirth = "";
    public String dateOfExpiry = "";
    /**
     * Runs a ProgressTask every 200 ms from the moment a read starts; sendReadError cancels it
     * before reporting a failure.
     */
    public Timer progressTimer;
    /**
     * The fields from mrz1Read through cameraTimeout are copied from a GetMrzCamera intent and
     * passed unchanged to startCameraScan, either directly or after the camera permission is
     * granted.
     */
    public boolean mrz1Read = false;
    public int frameIndex = 0;
    public String headerText = "";
    public String footerText = "";
    public int cameraId = 3;
    /**
     * When false, the camera result drops any "photoW" extra and sends an empty PageW instead.
     */
    public boolean pageWGet = false;
    public int cameraTimeout;

    // Library paths
    public String relativeDirPath;
    public String filesDirPath;
    public String libFileName;

    // Chip reading
    public boolean verifyCertificates = false;
    public boolean chipAuthEnabled = false;
    public boolean activeAuthEnabled = false;
    public int accessLevel = 0;
    public boolean eacEnabled = false;
    public boolean caEnabled = false;
    public boolean dg14Read = false;
    /**
     * Passed to readChip as its timeout.
     */
    public int timeoutSeconds = 30;
    /**
     * Mapped in readEPassport: 0 is "Automatic", 1 "Short", 2 "Extended", and any other value
     * falls back to "Automatic".
     */
    public int readLevel = 1;

    // Request / response correlation
    public int seqNumber = 0;
    /**
     * pendingMrzInfo is written by checkReader, lastMrzInfo by checkReaderResult and chipReader by
     * checkReaderStatus. checkReaderStatus compares chipReader's readerId with lastMrzInfo's, so
     * checkReaderResult must have succeeded earlier or every read returns -203.
     */
    public CardResult pendingMrzInfo;
    public CardResult lastMrzInfo;
    public CardResult chipReader;

    // UI
    public int progressValue = 0;

    // Local WS
    public String wsPort = "14820";
    public TextView wsPortText;

    public TextView licenseText;
    public Button licenseButton;

    // Blink animation
    public ObjectAnimator blinkAnimator;
    public TextView onlineText;

    /**
     * On Android 13 and later, initialize runs here only when notification permission is already
     * granted; otherwise the request with code 4820 continues in onRequestPermissionsResult.
     * onStart calls initialize in every case, so setup does not depend on this branch.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("LifeCC", "onCreate");

        // Handle POST_NOTIFICATIONS permission on Android 13+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(
                        new String[]{android.Manifest.permission.POST_NOTIFICATIONS},
                        4820
                );
            } else {
                initialize();
            }
        }

        // Background worker thread
        HandlerThread workerThread = new HandlerThread("Worker Thread");
        // The looper must exist before workerHandler is built on it; getLooper waits until the
        // started thread has prepared it.
        workerThread.start();
        Looper looper = workerThread.getLooper();

        workerHandler = new ReaderMessageHandler(this, looper);

        Intent starterIntent = getIntent();
        Bundle bundle = starterIntent.getExtras();

        if (bundle != null) {
            String action = bundle.getString("action");

            // compareTo returning 0 means the strings are equal. A "ConnectSocket" launch sends
            // the task straight to the background, while setup from onStart still runs.
            if (action != null && action.compareTo("ConnectSocket") == 0) {
                moveTaskToBack(true);
            }
        }
    }

    @Override
    public final void onDestroy() {
        Log.i("LifeCC", "onDestroy");
        // Only a showing dialog is dismissed; when the dialog was never built, infoDialog is null
        // and nothing happens.
        if(infoDialog!=null && infoDialog.isShowing()) {
            infoDialog.dismiss();
        }
        // Pairs with the registrations made in onResume and initialize.
        unregisterReceiver(ipcReceiver);
        super.onDestroy();
    }

    @Override
    public final void onResume() {
        super.onResume(); Log.i("LifeCC", "onResume");

        // Starts IDWService whenever it is not found among running services, so returning to the
        // activity starts the service again if it has stopped.
        if (isServiceRunning(this)==false)
        {
            Intent i = new Intent(getApplicationContext(), IDWService.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startService(i);
        }

        // Android 13 and later go through the NotificationUtils helper for the registration; older
        // versions register directly.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            NotificationUtils.registerActivityReceiver(this, ipcReceiver, new IntentFilter("IDW_Service"));
        }
        else
            registerReceiver(ipcReceiver, new IntentFilter("IDW_Service"));

    }

    @Override
    public final void onStart() {
        super.onStart();
        Log.i("LifeCC", "onStart");
        initialize();
    }
    @Override
    public final void onStop() {
        super.onStop();
        // initialize only checks setupDone while scanner is still null, so after the first
        // successful setup clearing it has no effect on the dialog.
        setupDone = false;
        Log.i("LifeCC", "onStop");
    }

    @Override
    public final void onNewIntent(Intent starterIntent) {
        super.onNewIntent(starterIntent);
        Log.i("LifeCC", "onNewIntent");

        // Intents without extras are ignored.
        if (starterIntent.getExtras() == null) return;

        String action = starterIntent.getExtras().getString("action", "");

        // Only "ConnectSocket" and "GetMrzCamera" are acted on; any other action, or none, falls
        // through without effect.
        switch (action) {
            case "ConnectSocket":
                moveTaskToBack(true);
                break;

            case "GetMrzCamera":
                Log.i("Blink", "OnlineBlink : " + action);
                startBlinkAnimation();

                // Missing extras fall back to the defaults given here, e.g. camera 2 and timeout
                // 30; header and footer become null when absent.
                mrz1Read = starterIntent.getBooleanExtra("MRZ1Read", false);
                frameIndex = starterIntent.getIntExtra("Frame", 0);
                headerText = starterIntent.getStringExtra("Header");
                footerText = starterIntent.getStringExtra("Footer");
                cameraId = starterIntent.getIntExtra("Camera", 2);
                pageWGet = starterIntent.getBooleanExtra("PageWGet", false);
                cameraTimeout = starterIntent.getIntExtra("TimeoutCamera", 30);

                // The seq extra travels inside message 201 so the worker can tie its reply to this
                // request.
                int seqNo = starterIntent.getIntExtra("seq", 0);

                // Message 201 asks the worker thread to start the camera MRZ read; onNewIntent
                // returns without waiting for it.
                Message m = Message.obtain(null, 201);

                TextBuilder.putInt("seq", seqNo, m);

                workerHandler.sendMessage(m);
                break;
        }
    }

    /**
     * Dispatches on the request code: 9 is the WS port result, 150 the camera MRZ result and 501
     * re-runs initialize; other codes are ignored.
     */
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data); Log.i("LifeCC", "onActivityResult");

        switch (requestCode) {
            case 9:
                if (RESULT_OK == resultCode)
                {
                    // Only an OK result applies the new port: the label is updated and the service
                    // is told through a SetPort broadcast.
                    wsPort = prefs.getString("wsport","14820");
                    wsPortText.setText("WS Port: " + wsPort);

                    Intent oIntent = new Intent("IDW_ServiceR");
                    oIntent.putExtra("action", "SetPort");
                    oIntent.putExtra("WSPort", wsPort);
                    oIntent.setPackage(getPackageName());
                    sendResultBroadcast(oIntent);
                }

                break;

            // The document fields are cleared before anything else, so a cancelled or failed
            // capture never leaves a previous document's values behind. lastMrzTextNationality
            // starts empty here because the branch for a bad second line does not assign it.
            case 150:
                String lastMrzTextNationality = "";
                documentNumber = "";
                dateOfBirth = "";
                dateOfExpiry = "";

                if (resultCode == Activity.RESULT_OK)
                {
                    // Notify completion
                    Log.i("LOGTIME_POC", "Start Tone");

                    // Plays a 125 ms tone to signal that the MRZ was captured.
                    ToneGenerator beep = new ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME);
                    beep.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 125);

                    Log.i("LOGTIME_POC", "End Tone");

                    if (data.hasExtra("documentNumber"))
                        documentNumber = data.getStringExtra("documentNumber");

                    if (data.hasExtra("dateOfBirth"))
                        dateOfBirth = data.getStringExtra("dateOfBirth");

                    if (data.hasExtra("dateOfExpiry"))
                        dateOfExpiry = data.getStringExtra("dateOfExpiry");

                    String mrz1 = data.hasExtra("mrz1") ? data.getStringExtra("mrz1") : "";
                    String mrz2 = data.hasExtra("mrz2") ? data.getStringExtra("mrz2") : "";

                    // A missing ReturnCode counts as 0 and is forwarded as the Status of the
                    // non-passport result.
                    int retCode = data.hasExtra("ReturnCode") ? data.getIntExtra("ReturnCode", 0) : 0;

                    String photoW = data.hasExtra("photoW") ? data.getStringExtra("photoW") : null;

                    if (!pageWGet)
                        photoW = "";

                    // An empty first line becomes 44 filler characters, so the length check passes
                    // and every first-line field parses as empty. It also keeps mrz1.substring(0,
                    // 1) for the check digit from failing on an empty string.
                    if (mrz1.length() == 0)
                        mrz1 = "<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<";

                    // The two lines are joined with "\r", the separator readEPassport later splits
                    // on to find the second line.
                    String lastMrz = MessageFormat.concat(mrz1, "\r", mrz2);

                    String lastMrzTextCountryCode;
                    String lastMrzTextIssuingCountry;
                    String surname;
                    String firstNames;
                    String lastMrzTextDocNumber;
                    String lastMrzTextDoB;
                    String lastMrzTextSex;
                    String lastMrzTextDoE;
                    String lastMrzTextPersonalNumber;

                    // Only first lines of 44 or 36 characters, the two two-line MRZ layouts, are
                    // sliced; any other length leaves all ten fields empty.
                    if ((mrz1.length() != 44) && (mrz1.length() != 36)) {
                        lastMrzTextCountryCode = "";
                        surname = "";
                        lastMrzTextDocNumber = "";
                        lastMrzTextDoE = "";
                        lastMrzTextIssuingCountry = "";
                        firstNames = "";
                        lastMrzTextSex = "";
                        lastMrzTextPersonalNumber = "";
                        lastMrzTextDoB = "";
                    } else {
                        // Characters 0-1 are the document code with fillers removed, 2-4 the
                        // issuing state and the rest the name. For "P<XXXDOE<<JANE<MARY<<<" the
                        // code is "P", the issuer "XXX" and the name part "DOE<<JANE<MARY<<<".
                        lastMrzTextCountryCode = mrz1.substring(0, 2).replace("<", "");
                        // Turning fillers into spaces, trimming and turning spaces back removes
                        // only leading and trailing fillers, e.g. "D<<" becomes "D".
                        lastMrzTextIssuingCountry = mrz1.substring(2, 5).replace("<", " ").trim().replace(" ", "<");

                        String namePart = mrz1.substring(5);

                        if (namePart.contains("<<")) {
                            // The surname runs up to the first "<<", with single fillers inside it
                            // becoming spaces, e.g. "VAN<DER" gives "VAN DER"; the name part then
                            // continues after the "<<".
                            surname = namePart.substring(0, namePart.indexOf("<<")).replace("<", " ");
                            namePart = namePart.substring(namePart.indexOf("<<") + 2);
                        } else {
                            surname = "";
                        }

                        // All remaining fillers become spaces and the ends are trimmed, so
                        // "JANE<MARY<<<" yields "JANE MARY".
                        firstNames = namePart.replaceAll("<", " ").trim();

                        // Middle names are collected but not used
                        if (namePart.contains("<")) {
                            String firstName = namePart.substring(0, namePart.indexOf("<"));
                            String[] parts = namePart.substring(namePart.indexOf("<") + 1).split("<");
                            String mn = "";

                            for (String p : parts) {
                                if (!p.isEmpty()) mn = MessageFormat.concat(mn, p, " ");
                            }
                        }

                        // Second-line positions: 0-8 document number, 10-12 nationality, 13-18
                        // birth date, 20 sex and 21-26 expiry; positions 9, 19 and 27 are skipped.
                        if ((mrz2.length() == 44) || (mrz2.length()== 36)) {
                            lastMrzTextDocNumber = mrz2.substring(0, 9).replace("<", "");
                            lastMrzTextNationality = mrz2.substring(10, 13).replace("<", " ").trim().replace(" ", "<");
                            lastMrzTextDoB = mrz2.substring(13, 19);
                            lastMrzTextSex = mrz2.substring(20, 21);
                            lastMrzTextDoE = mrz2.substring(21, 27);

                            // Codes starting with "V" take everything from position 28 on. Other
                            // documents stop at 42 or the line end: a 44-character line yields
                            // positions 28-41, a 36-character one 28-35.
                            if (lastMrzTextCountryCode.startsWith("V"))
                                lastMrzTextPersonalNumber = mrz2.substring(28);
                            else
                                lastMrzTextPersonalNumber = mrz2.substring(28, Math.min(42, mrz2.length()));

                            // Fillers in the personal number become spaces and the ends are
                            // trimmed.
                            lastMrzTextPersonalNumber = lastMrzTextPersonalNumber.replace("<", " ").trim();

                            // Country lookups, the results are not used
                            String lastMrzTextDocCategory = "";
                            int i;
                            // Both lookups scan the first 254 rows of CountryCodes.countries,
                            // matching column 0 against the nationality and stopping at the first
                            // hit.
                            for (i = 0; i < 254; i++)
                                if (CountryCodes.countries[i][0].equals(lastMrzTextNationality)) {
                                    lastMrzTextDocCategory = CountryCodes.countries[i][2];
                                    break;
                                }

                            String countryName = "";
                            for (i = 0; i < 254; i++)
                                if (CountryCodes.countries[i][0].equals(lastMrzTextNationality)) {
                                    countryName = CountryCodes.countries[i][1];
                                    break;
                                }
                        } else {
                            lastMrzTextPersonalNumber = "";
                            lastMrzTextDocNumber = "";
                            lastMrzTextDoE = "";
                            lastMrzTextSex = "";
                            lastMrzTextDoB = "";
                        }
                    }
                    // MRZText is ten fields joined by '#': code, issuer, surname, first names,
                    // document number, nationality, birth date, sex, expiry and personal number.
                    // The example above gives "P#XXX#DOE#JANE MARY#..." with empty fields kept as
                    // consecutive separators.
                    String lastMrzText = MessageFormat.appendAll(new StringBuilder().append(lastMrzTextCountryCode)
                            .append("#").append(lastMrzTextIssuingCountry).append("#").append(surname)
                            .append("#").append(firstNames).append("#").append(lastMrzTextDocNumber)
                            .append("#").append(lastMrzTextNationality).append("#").append(lastMrzTextDoB)
                            .append("#").append(lastMrzTextSex).append("#").append(lastMrzTextDoE),
                            "#", lastMrzTextPersonalNumber);

                    // checkDigits gets the second line and the document code's first character;
                    // readEPassport treats a result starting with "TTT" as a passing check before
                    // it reads a chip.
                    String desMRZCheckDigit = MrzCheckDigits.checkDigits(mrz2, mrz1.substring(0, 1));

                    // In passport mode the capture feeds a chip read instead of being returned; an MRZ
                    // starting with "V" is returned, as a ReadPassport result with its MRZ data only.
                    if (passportMode && !mrz1.startsWith("V"))
                    {
                        Message m = Message.obtain(null, 203);

                        Bundle oB = new Bundle();

                        oB.putString("lastMrz", lastMrz);
                        oB.putString("Command", "ReadPassport");
                        oB.putString("PageW", photoW);
                        // seqNumber is the value stored by processMrz before the camera
                        // started, which ties this chip read to the original request.
                        oB.putInt("seq", seqNumber);
                        m.setData(oB);
                        workerHandler.sendMessage(m);
                    }
                    else
                    {
                        if (passportMode) {
                            progressValue = 100;
                            sendChipProgress(seqNumber);
                        }
                        Intent oIntent = new Intent("IDW_ServiceR");
                        oIntent.putExtra("action", passportMode ? "ReadPassport" : "GetMrzCamera");
                        // Removing "\r" sends the two lines as one concatenated string.
                        oIntent.putExtra("MRZ", lastMrz.replaceAll("\r", ""));
                        oIntent.putExtra("MRZText", lastMrzText);
                        oIntent.putExtra("MRZCheckDigit", desMRZCheckDigit);
                        oIntent.putExtra("PageW", photoW);
                        oIntent.putExtra("seq", seqNumber);
                        oIntent.putExtra("Status", retCode);
                        oIntent.setPackage(getPackageName());
                        sendResultBroadcast(oIntent);
                    }
                }
                else
                {
                    // On cancel or failure a different tone plays and the error goes out under the
                    // action matching the mode, carrying resultCode as the status.
                    ToneGenerator beep = new ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME);
                    beep.startTone(ToneGenerator.TONE_SUP_CONFIRM);

                    if (!passportMode)
                        sendReadError("GetMrzCamera", seqNumber, resultCode);
                    else
                        sendReadError("ReadPassport", seqNumber, resultCode);
                }
                // The activity goes back to the background in every outcome once the camera result
                // has been handled.
                moveTaskToBack(true);
                break;

            case 501:
                initialize();
                break;
        }
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case 100: /* Camera for MRZ reading */
                // i tracks the position in grantResults that matches the current entry of
                // permissions.
                int i = 0;
                for (String perm : permissions) {
                    if (perm.compareTo(android.Manifest.permission.CAMERA)==0) {

                        // With the camera granted, the overlay permission is still required for
                        // the camera screen; without it the request fails with -1236, the same
                        // code processMrz uses.
                        if  (PackageManager.PERMISSION_GRANTED == grantResults[i]) {
                            /* Overlay permission is needed for the camera screen */
                            if (Settings.canDrawOverlays(this)) {
                                scanner.startCameraScan(
                                        frameIndex, headerText,
                                        footerText, mrz1Read,
                                        cameraId, cameraTimeout, this
                                );
                                return;
                            }
                            sendReadError(passportMode ? "ReadPassport" : "GetMrzCamera", seqNumber, -1236);
                            return;
                        }
                        // A denied camera permission reports -234 and sends the task to the
                        // background.
                        sendReadError(passportMode ? "ReadPassport" : "GetMrzCamera", seqNumber, -234);
                        moveTaskToBack(true);
                        return;
                    }
                    i++;
                }
                break;

            case 4820:
                // Reuses the i declared in the camera case: all case labels share one switch-block
                // scope, so it is only assigned here.
                for (i = 0; i < permissions.length; i++) {
                    final String perm = permissions[i];
                    if (perm.equals(android.Manifest.permission.POST_NOTIFICATIONS)) {
                        // A local: the prefs field stays on "wsport" for the port setting.
                        SharedPreferences prefs = getSharedPreferences("AppearOnTop", Context.MODE_PRIVATE);
                        // "AppearOnTop" counts how many times the overlay prompt was shown. Trace:
                        // 0 shows the dialog and stores 1, 1 shows it and stores 2, and from 2 on
                        // neither the dialog nor initialize runs from here.
                        int notiPermission = prefs.getInt("AppearOnTop",0);
                        prefs.edit().putInt("AppearOnTop",notiPermission).apply();

                        // When the overlay is already allowed, setup continues directly through
                        // initialize.
                        if (notiPermission < 2) {
                            if (!Settings.canDrawOverlays(this)) {
                                DialogHelper.showDialog(MainActivity.this, "Appear On Top Permission",
                                        "Please eneble/allow the \"Appear on top, display over other apps\" for IDW Agent ", null,
                                        false, new DialogClickListener(this, 0)
                                );
                                notiPermission++;
                                prefs.edit().putInt("AppearOnTop",notiPermission).apply();
                            } else {
                                initialize();
                            }
                        }
                    }
                }
                break;
        }
    }

    /**
     * Called from onStart, onActivityResult, the notification-permission result and onCreate, so
     * it must tolerate repeats: the toast and "CheckNoti" broadcast happen on every call, while
     * the rest runs only while scanner is null.
     */
    public final void initialize() {
        // Confirm notifications and let the service check them
        Toast.makeText(MainActivity.this, "Notification Activated", Toast.LENGTH_SHORT).show();
        {
            // setPackage keeps the broadcast inside this app's package.
            Intent oIntent = new Intent("IDW_ServiceR");
            oIntent.putExtra("action", "CheckNoti");
            oIntent.setPackage(getPackageName());
            sendBroadcast(oIntent);
        }

        // Setup runs only until the scanner has been created
        if (scanner == null) {
            // Setup library
            libName = getResources().getString(R.string.app_name);

            // The variant follows the library name read from resources: "MW" for names starting
            // with "IDMW", "WW" otherwise. It is passed to both ReaderController and
            // BroadcastSender.
            libVariant = "WW";
            if (libName.startsWith("IDMW"))
                libVariant = "MW";

            // For a library name N the file ends up at <files dir>/N/rdnidlib.dlw; libFilePath and
            // the libPath used below are the same string.
            relativeDirPath = "/" + libName;

            filesDirPath = getFilesDir() + relativeDirPath;

            libFileName = "/rdnidlib.dlw";

            String libFilePath = filesDirPath + libFileName;

            // Copy the library file from the assets on first start
            AssetManager assetManager = getAssets();
            // A missing asset makes open throw IOException, which is printed while setup
            // continues.
            InputStream is;
            FileOutputStream fos = null;
            byte[] buffer = new byte[1024];
            int len;
            try {
                is = assetManager.open("rdnidlib.dlw");
                File outfile;
                outfile = new File(libFilePath);
                // The asset is copied only when no file exists at that path, so an existing copy
                // is never replaced.
                if (!outfile.exists()) {
                    outfile.getParentFile().mkdirs();
                    fos = new FileOutputStream(outfile);
                    // read returns -1 at the end of the stream, ending the loop; each pass writes
                    // exactly the len bytes just read into the 1024-byte buffer.
                    while ( (len = is.read(buffer, 0, 1024)) >= 0) {
                        fos.write(buffer, 0, len);
                    }
                    fos.flush();
                    fos.close();
                    is.close();
                }
            } catch (IOException e) {
                // A failed copy is only printed; the library setup below then finds no file and
                // reports -12 through the callback.
                e.printStackTrace();
            }

            // Initialize library
            if (libraryLoader == null) {
                // The loader, its library and the license objects are created only when
                // libraryLoader is still null.
                ReaderController loader = new ReaderController(this, libVariant);
                libraryLoader = loader;

                // The library's callback is set to libCallback before any check below reports a
                // status through it.
                ReaderScanner library = (ReaderScanner) loader.host;
                library.callback = libCallback;
                // Update frequency
                library.retryTimes = 1;

                String libPath = filesDirPath + libFileName;
                String libId = library.readerKey;
                String libType = library.readerCategory;
                try {
                    // For type "CA" with flag 1 of the license config set, an expiry date already
                    // in the past stops setup with status -99.
                    library.licenseConfig = LicenseConfig.getInstance(libType, libId);
                    if (libType.compareTo("CA") == 0 && library.licenseConfig.getPermissions()[1]
                            && new Date().after(library.licenseConfig.expiryDate)) {
                        ((WrappedState) library.callback).setStatusCode(-99);
                    } else {
                        // A path starting with "V:" is not a local file
                        if (libPath.length() == 0) {
                            library.licenseConfig.useLocalPath = false;
                        } else {
                            // A non-empty path counts as local unless it starts with "V:"; libPath
                            // is built from filesDirPath here, so it is local.
                            library.licenseConfig.useLocalPath = !libPath.startsWith("V:");
                        }

                        Activity libActivity = library.activity;
                        // A local path needs either a granted WRITE_EXTERNAL_STORAGE (0 means
                        // granted) or a writable parent directory; failing both reports -31.
                        if (library.licenseConfig.useLocalPath
                                && ContextCompat.checkSelfPermission(libActivity, "android.permission.WRITE_EXTERNAL_STORAGE") != 0
                                && !new File(libPath).getParentFile().canWrite()) {
                            ((WrappedState) library.callback).setStatusCode(-31);
                        } else {
                            LicenseConfig config = library.licenseConfig;
                            // A local file that does not exist reports -12.
                            if (config.useLocalPath && !new File(libPath).exists()) {
                                ((WrappedState) library.callback).setStatusCode(-12);
                            } else {
                                if (config.useLocalPath) {
                                    // Split the path into directory and file name
                                    String[] pathParts = libPath.split("/");
                                    // Trace for "/a/b/x.dlw": split gives "", "a", "b", "x.dlw";
                                    // fileName becomes "/x.dlw", and the loop skips the empty
                                    // first element so dirPath is "/a/b" without a doubled slash.
                                    library.licenseConfig.libraryFile = "/" + pathParts[pathParts.length - 1];
                                    StringBuilder dirBuilder = new StringBuilder();
                                    for (int i = 0; i < pathParts.length - 1; i++) {
                                        if (i != 0 || pathParts[i].compareTo("") != 0) {
                                            dirBuilder.append("/");
                                            dirBuilder.append(pathParts[i]);
                                        }
                                    }
                                    library.licenseConfig.baseName = dirBuilder.toString();
                                    // Type "CA" with flag 3 set also runs update on a separate
                                    // ReaderController.
                                    if (libType.compareTo("CA") == 0 && library.licenseConfig.getPermissions()[3]) {
                                        new ReaderController(libActivity, libType, libId).update();
                                    }
                                } else {
                                    config.libraryFile = "";
                                    config.baseName = "";
                                }
                                // The four reader drivers are static on ReaderScanner, so every
                                // setup replaces the instances that all ReaderScanner objects
                                // share.
                                ReaderScanner.firstReaderDriver = new PermissionWaiter(libActivity, libType, libId);
                                ReaderScanner.secondReaderDriver = new BluetoothReaderSession(libActivity, libType, libId);
                                ReaderScanner.thirdReaderDriver = new CardSession(libActivity, libType, libId);
                                ReaderScanner.fourthReaderDriver = new AcsReaderSession(libActivity, libType, libId);
                                library.readerItems = new ArrayList<>();
                                // ScanTask 7 starts the library work. When this code runs on
                                // libActivity's main thread, runOnUiThread executes the task
                                // immediately instead of queuing it, so it has run before the wait
                                // loop below begins.
                                libActivity.runOnUiThread(new ScanTask(library, 7));
                            }
                        }
                    }
                } catch (Exception e) {
                    ((WrappedState) library.callback).setStatusCode(-1);
                }

                // Wait for the library callback to report readiness
                while (libReady == false) {
                    // An interrupted sleep is only printed and the loop keeps waiting.
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

            // Create scanner object
            if (scanner == null) {
                // The sender starts its UsbAccessManager right away, before the writable-directory
                // check decides whether the rest of its setup happens.
                BroadcastSender sender = new BroadcastSender(this, libVariant);
                scanner = sender;

                Context senderContext = sender.context;
                (sender.usbAccess = new UsbAccessManager(senderContext, senderContext.getPackageName())).requestPermission();

                File parentFile = new File(libFilePath).getParentFile();
                boolean dirReady = true;
                // mkdirs reports most failures by returning false; only an exception clears
                // dirReady.
                try {
                    parentFile.mkdirs();
                } catch (Exception e) {
                    dirReady = false;
                }

                // If the directory is neither writable nor covered by the storage permission, the
                // sender gets no paths or USB receiver and connected stays false, so
                // refreshLicenseInfo and the scanner MRZ path later report -210.
                if (dirReady && (senderContext.checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") == 0
                        || parentFile.canWrite())) {
                    new File(libFilePath);
                    // Same split as for the license config: dirPath receives the directory and
                    // fileName "/rdnidlib.dlw".
                    String[] pathParts = libFilePath.split("/");
                    sender.paths.libraryFile = "/" + pathParts[pathParts.length - 1];
                    StringBuilder dirBuilder = new StringBuilder();
                    for (int i = 0; i < pathParts.length - 1; i++) {
                        if (i != 0 || pathParts[i].compareTo("") != 0) {
                            dirBuilder.append("/");
                            dirBuilder.append(pathParts[i]);
                        }
                    }
                    sender.paths.baseName = dirBuilder.toString();

                    // Watch for the USB reader being detached
                    sender.usbManager = (UsbManager) senderContext.getSystemService(Context.USB_SERVICE);
                    // This receiver, built around the sender, is registered below for USB detach
                    // events.
                    sender.usbReceiver = new MultiReceiver(6, sender);
                    IntentFilter filter = new IntentFilter("android.hardware.usb.action.USB_DEVICE_DETACHED");
                    // API 26 and later use the NotificationUtils helper for the registration.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        NotificationUtils.registerPrivateReceiver(senderContext, sender.usbReceiver, filter);
                    } else {
                        senderContext.registerReceiver(sender.usbReceiver, filter);
                    }
                    // connected gates refreshLicenseInfo and the scanner MRZ path; it is set only
                    // after the paths and receiver exist.
                    sender.connected = true;

                    ReaderController controller = new ReaderController(this);
                    controller.payload = filesDirPath;
                    // Handler.post queues the task on the main looper, so it runs only after the
                    // current main-thread message, such as a lifecycle callback running
                    // initialize, has finished.
                    new Handler(Looper.getMainLooper()).post(new SetupTask(14, controller));
                }
            }

            // Show Dialog
            if (!setupDone) {
                Log.i("LifeCC", "about");
                // setupDone is set before building, so an exception part way through does not
                // cause a rebuild on the next pass through this block.
                setupDone = true;
                // Build the dialog
                try
                {
                    ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
                    am.isLowRamDevice();

                    // The port is written back with its default, so later reads of "wsport" find a
                    // value.
                    prefs = getSharedPreferences("wsport", Context.MODE_PRIVATE);
                    wsPort = prefs.getString("wsport", "14820");
                    prefs.edit().putString("wsport", wsPort).apply();

                    LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                    // The dialog layout is inflated without a parent and then becomes the dialog's
                    // content.
                    TableLayout tableView = (TableLayout)inflater.inflate(R.layout.dialog_info, null, false);

                    String sVersionName = getPackageManager().getPackageInfo(getPackageName(),0).versionName;

                    infoDialog = new Dialog(this, R.style.InfoDialog);
                    infoDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    infoDialog.setContentView(tableView);
                    // Not cancelable, so the back key does not close the dialog.
                    infoDialog.setCancelable(false);

                    TextView txtFullLicenseInfo = (TextView)tableView.findViewById(R.id.txt_full_license_info);
                    TextView txtCtryID = (TextView)tableView.findViewById(R.id.intl_txt_card_id);

                    /* Version text */
                    TextView txtVersion = (TextView)tableView.findViewById(R.id.txtVersion);
                    txtVersion.setText(sVersionName);

                    TextView txtemail = (TextView)tableView.findViewById(R.id.txtemail);
                    txtemail.setText(Html.fromHtml("<a href=\"http://www.vendor.example\">www.vendor.example</a> "));
                    txtemail.setMovementMethod(LinkMovementMethod.getInstance());
                    // wsPortText is kept in a field so the WS port result handler can refresh the
                    // label later.
                    wsPortText = (TextView) tableView.findViewById(R.id.setWSPort);
                    wsPortText.setText("WS Port: " + wsPort);
                    // LongClickHandler and ClickHandler receive this activity and an index that
                    // picks which action each view triggers.
                    wsPortText.setOnLongClickListener(new LongClickHandler(this, 0));

                    // Online status
                    onlineText = (TextView) tableView.findViewById(R.id.txt_online);
                    // The "Online" label starts out invisible.
                    onlineText.setText("Online");
                    onlineText.setVisibility(View.INVISIBLE);

                    /* Log text */
                    TextView txtLog = (TextView) tableView.findViewById(R.id.txtLog);
                    txtLog.setOnLongClickListener(new LongClickHandler(this, 1));

                    licenseText = (TextView) tableView.findViewById(R.id.txtLicenseInfo);
                    tableView.findViewById(R.id.txt_update_license).setOnClickListener(new ClickHandler(this, 0));
                    licenseButton = (Button) tableView.findViewById(R.id.txtLicenseInfoFull);
                    tableView.findViewById(R.id.btn_exit).setOnClickListener(new ClickHandler(this, 1));
                    tableView.findViewById(R.id.txt_appear_on_top).setOnClickListener(new ClickHandler(this, 2));

                    // The dismiss button is found through the dialog, which works because
                    // setContentView has already attached tableView.
                    Button btnDismiss = (Button) infoDialog.findViewById(R.id.btn_dismiss);
                    btnDismiss.setOnClickListener(new ClickHandler(this, 3));
                    infoDialog.setOnCancelListener(new DialogCancelHandler(this));

                    if (!dialogShown) {
                        dialogShown = true;
                        infoDialog.show();
                    }

                } catch (PackageManager.NameNotFoundException e1) {
                    // Only NameNotFoundException from getPackageInfo is caught; other exceptions
                    // leave the block.
                    e1.printStackTrace();
                }
            }

            // A one-element array serves as an out-parameter: getLicenseInfo writes the text into
            // element 0.
            String[] licenseInfo = new String[1];
            licenseInfo[0] = "";

            // licenseText is null when the dialog was not built, and then the license label is
            // skipped.
            if (scanner != null && licenseText != null)
            {
                scanner.getLicenseInfo(licenseInfo);
                licenseText.setText("License Info: " + licenseInfo[0]);

                // The listener gets the same array, so it sees the text fetched here.
                licenseButton.setOnClickListener(new LicenseClickListener(this, licenseInfo));
            }

            /* Ask to ignore battery optimizations so the service is not killed */
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                {
                    String packageName = getPackageName();
                    Intent intent = new Intent();
                    intent.setAction(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                    intent.setData(Uri.parse("package:" + packageName));
                    // On Android 9 and later this opens the system prompt each time the setup
                    // block runs.
                    startActivity(intent);
                }
            }

            // Same service start as onResume; initialize can run before onResume reaches it.
            if (!isServiceRunning(this))
            {
                Intent i = new Intent(getApplicationContext(), IDWService.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startService(i);
            }

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                NotificationUtils.registerActivityReceiver(this, ipcReceiver, new IntentFilter("IDW_Service"));
            }
            else
                registerReceiver(ipcReceiver, new IntentFilter("IDW_Service"));
        }
    }

    public static boolean isServiceRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager != null) {
            // Matches by the service's class name across the services the system reports; on
            // recent Android versions only the caller's own services are listed, which covers
            // IDWService.
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (IDWService.class.getName().equals(service.service.getClassName())) {
                    return true;
                }
            }
        }
        // Also false when the ActivityManager is unavailable.
        return false;
    }

    // Blocks until the library callback reports that it is ready
    public static void waitForLibrary(MainActivity mainActivity) {
        // Same 10 ms poll as initialize; it has no timeout and returns only once libReady is true.
        while (!mainActivity.libReady) {
            try {
                Thread.sleep(10L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    // Update progress broadcast
    public static void sendReadingProgress(MainActivity mainActivity, int seqNumber) {
        // Card reads use the "ReadingProgress" action with Status 0; chip reads use
        // "PPReadingProgress" through sendChipProgress.
        Intent loIntent = new Intent("IDW_ServiceR");
        loIntent.putExtra("action", "ReadingProgress");
        loIntent.putExtra("Progress", mainActivity.progressValue);
        loIntent.putExtra("seq", seqNumber);
        loIntent.putExtra("Status", 0);
        loIntent.setPackage(mainActivity.getPackageName());
        mainActivity.sendBroadcast(loIntent);
    }

    // Reads the MRZ through the camera or the connected MRZ scanner
    public static void processMrz(MainActivity mainActivity, String command, int seqNumber) {
        // Progress starts at 0 for every MRZ read.
        mainActivity.progressValue = 0;

        Log.d("LOGTIME_POC", "Start read MRZ");

        // Any reader failure, including -203 for a different or unknown reader, is returned as
        // this command's error before either capture path starts.
        int status = mainActivity.checkReaderStatus();

        if (status != 0) {
            mainActivity.sendReadError(command, seqNumber, status);
            return;
        }

        boolean useScanner;

        // ReadPassport uses the scanner when the current reader reports one; GetMrzScanner always
        // uses it; GetMrzCamera and any other command use the camera.
        if (command.compareTo("ReadPassport") == 0)
            useScanner = mainActivity.chipReader != null && mainActivity.chipReader.mrzScannerPresent;
        else if (command.compareTo("GetMrzCamera") != 0 && command.compareTo("GetMrzScanner") == 0)
            useScanner = true;
        else
            useScanner = false;

        // chipReader was refreshed by checkReaderStatus above. This timer, variant 0, covers
        // passport reads with a scanner; readEPassport starts variant 1 when there is none.
        if (mainActivity.chipReader.mrzScannerPresent && mainActivity.passportMode)
        {
            mainActivity.progressTimer = new Timer();
            mainActivity.progressValue = 0;
            mainActivity.progressTimer.schedule(new ProgressTask(mainActivity, seqNumber, 0), 0L, 200L);
        }

        if (!useScanner) {
            // Stored so the camera result and the permission callback, which carry no seq of their
            // own, can answer this request.
            mainActivity.seqNumber = seqNumber;

            if (Settings.canDrawOverlays(mainActivity)) {
                String[] permissionString = {android.Manifest.permission.CAMERA};
                Context context = mainActivity.getApplicationContext();
                // Without the camera permission, the request with code 100 hands off to
                // onRequestPermissionsResult, which starts the scan or reports the error.
                if (context != null && ContextCompat.checkSelfPermission(context, permissionString[0]) != PackageManager.PERMISSION_GRANTED) {
                    PermissionCompat.requestPermissions(mainActivity, permissionString, 100);
                } else if (Settings.canDrawOverlays(mainActivity)) {
                    mainActivity.scanner.startCameraScan(mainActivity.frameIndex, mainActivity.headerText,
                            mainActivity.footerText, mainActivity.mrz1Read, mainActivity.cameraId,
                            mainActivity.cameraTimeout, mainActivity);
                } else {
                    // -1236 means the overlay permission needed by the camera screen is missing.
                    mainActivity.sendReadError(command, mainActivity.seqNumber, -1236);
                }
            } else {
                mainActivity.sendReadError(command, mainActivity.seqNumber, -1236);
            }
        } else {
            // Scanner path: each failure below both reports through reportMrzResult and sets
            // scannerStatus, which is then returned as this command's error.
            BroadcastSender broadcastSender = mainActivity.scanner;
            int scannerStatus;
            String lastMrz = "";
            String lastMrz1 = "";
            String lastMrz2 = "";
            String mrzDocNumber = "";
            String mrzDateOfBirth = "";
            String mrzDateOfExpiry = "";

            // -210 when the sender never completed its setup.
            if (broadcastSender.connected) {
                // Get MRZ
                try {
                    MrzScanner oMrzReader = broadcastSender.mrzScanner;

                    // -203 when no MRZ scanner object exists.
                    if (oMrzReader == null) {
                        broadcastSender.reportMrzResult("getMrzScannerPA", null, null, null, null, null, null, -203);
                        scannerStatus = -203;
                    } else {
                        boolean serialRead;
                        // Command 0x52 reads the serial number only as a probe; the reply is
                        // discarded, and any exception marks the scanner unreachable with -203.
                        try {
                            Log.d("com.renritra.idboxsdk.mrz.MrzScanner", "getSerialNumber");
                            byte[] rawresponse = oMrzReader.sendCommand((byte) 0x52, null);
                            new String(rawresponse, StandardCharsets.US_ASCII);
                            serialRead = true;
                        } catch (Exception e) {
                            serialRead = false;
                        }

                        if (!serialRead) {
                            broadcastSender.reportMrzResult("getMrzScannerPA", null, null, null, null, null, null, -203);
                            scannerStatus = -203;
                        } else if (!broadcastSender.mrzScanner.open()) {
                            broadcastSender.reportMrzResult("getMrzScannerPA", null, null, null, null, null, null, -206);
                            scannerStatus = -206;
                        } else {
                            byte[] params = {(byte) 0x80};
                            Log.d("com.renritra.idboxsdk.mrz.MrzScanner", "getCurrentPresenceStatus");
                            // Any reply other than the single byte 0x20, including null, reports
                            // -216.
                            byte[] rawresponse_presence_status = broadcastSender.mrzScanner.sendCommand((byte) 0x50, params);

                            // 0x20 means a document is inserted
                            if (rawresponse_presence_status == null || rawresponse_presence_status.length != 1
                                    || rawresponse_presence_status[0] != 0x20) {
                                broadcastSender.reportMrzResult("getMrzScannerPA", null, null, null, null, null, null, -216);
                                scannerStatus = -216;
                            } else {
                                Log.d("com.renritra.idboxsdk.mrz.MrzScanner", "Start MRZ capture");

                                // Command 0x49 captures the MRZ; the ASCII reply holds the lines
                                // separated by "\r".
                                byte[] raw_mrz_data = broadcastSender.mrzScanner.sendCommand((byte) 0x49, new byte[0]);
                                lastMrz = new String(raw_mrz_data, StandardCharsets.US_ASCII);

                                // A reply with fewer than two lines makes index 1 throw, and the
                                // outer catch turns that into -206.
                                lastMrz1 = lastMrz.split("\r")[0];
                                lastMrz2 = lastMrz.split("\r")[1];

                                // An empty or filler-only reply also reports -206.
                                if (lastMrz.equals("") || lastMrz.equals("\r\r\r")) {
                                    broadcastSender.reportMrzResult("getMrzScannerPA", null, null, null, null, null, null, -206);
                                    scannerStatus = -206;
                                } else {
                                    // parseMrz returns null when the text cannot be parsed, which
                                    // is reported as -260.
                                    HashMap oMrzInfo = BroadcastSender.parseMrz(lastMrz, new SpannableStringBuilder());

                                    if (oMrzInfo == null) {
                                        broadcastSender.reportMrzResult("getMrzScannerPA", null, null, null, null, null, null, -260);
                                        scannerStatus = -260;
                                    } else {
                                        MrzField oMrz = (MrzField) oMrzInfo.get("mrz_info");
                                        MrzField oDocNum = (MrzField) oMrzInfo.get("doc_num");
                                        MrzField oDob = (MrzField) oMrzInfo.get("date_of_birth");
                                        MrzField oDoE = (MrzField) oMrzInfo.get("date_of_expiry");

                                        lastMrz1 = lastMrz.split("\r")[0];
                                        lastMrz2 = lastMrz.split("\r")[1];
                                        // The document number and dates are taken from the parsed
                                        // fields; the dates are later stored on the activity in
                                        // this form.
                                        mrzDocNumber = oDocNum.value;
                                        mrzDateOfBirth = oDob.value;
                                        mrzDateOfExpiry = oDoE.value;
                                        scannerStatus = 0;
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any exception in the exchange is printed and reported as -206.
                    e.printStackTrace();
                    broadcastSender.reportMrzResult("getMrzScannerPA", null, null, null, null, null, null, -206);
                    scannerStatus = -206;
                }

                // Success is reported through reportMrzResult with both lines before the text is
                // sliced below.
                if (scannerStatus == 0) {
                    broadcastSender.reportMrzResult("getMrzScannerPA", null, lastMrz1, lastMrz2, mrzDocNumber,
                            mrzDateOfBirth, mrzDateOfExpiry, 0);
                }
            } else {
                broadcastSender.reportMrzResult("getMrzScannerPA", null, null, null, null, null, null, -210);
                scannerStatus = -210;
            }

            // Every nonzero status ends the request here through sendReadError.
            if (scannerStatus != 0) {
                mainActivity.sendReadError(command, seqNumber, scannerStatus);
                return;
            }

            // mrz_data joins the lines the same way as the camera path.
            String mrz_data = MessageFormat.concat(lastMrz1, "\r", lastMrz2);

            String lastMrzTextCountryCode;
            String lastMrzTextIssuingCountry;
            String surname;
            String firstNames;
            String lastMrzTextDocNumber;
            String lastMrzTextNationality;
            String lastMrzTextDoB;
            // lastMrzTextSex starts empty because the branch for a bad second line does not assign
            // it.
            String lastMrzTextSex = "";
            String lastMrzTextDoE;
            String lastMrzTextPersonalNumber;

            // Same slicing as the camera result: the first line gives code, issuer and names, the
            // second gives document number, nationality, dates, sex and personal number.
            if (lastMrz1.length() != 44 && lastMrz1.length() != 36) {
                lastMrzTextCountryCode = "";
                lastMrzTextDoE = "";
                lastMrzTextIssuingCountry = "";
                firstNames = "";
                lastMrzTextDoB = "";
                surname = "";
                lastMrzTextDocNumber = "";
                lastMrzTextPersonalNumber = "";
                lastMrzTextNationality = "";
            } else {
                lastMrzTextCountryCode = lastMrz1.substring(0, 2).replace("<", "");
                lastMrzTextIssuingCountry = lastMrz1.substring(2, 5).replace("<", " ").trim().replace(" ", "<");

                String namePart = lastMrz1.substring(5);

                if (namePart.contains("<<")) {
                    surname = namePart.substring(0, namePart.indexOf("<<")).replace("<", " ");
                    namePart = namePart.substring(namePart.indexOf("<<") + 2);
                } else {
                    surname = "";
                }

                firstNames = namePart.replaceAll("<", " ").trim();

                // Middle names are collected but not used
                if (namePart.contains("<")) {
                    String firstName = namePart.substring(0, namePart.indexOf("<"));
                    String[] parts = namePart.substring(namePart.indexOf("<") + 1).split("<");
                    String mn = "";

                    for (String p : parts) {
                        if (!p.isEmpty())
                            mn = MessageFormat.concat(mn, p, " ");
                    }
                }

                if (lastMrz2.length() == 44 || lastMrz2.length() == 36) {
                    lastMrzTextDocNumber = lastMrz2.substring(0, 9).replace("<", "");
                    lastMrzTextNationality = lastMrz2.substring(10, 13).replace("<", " ").trim().replace(" ", "<");
                    lastMrzTextDoB = lastMrz2.substring(13, 19);
                    lastMrzTextSex = lastMrz2.substring(20, 21);
                    lastMrzTextDoE = lastMrz2.substring(21, 27);

                    if (lastMrzTextCountryCode.startsWith("V"))
                        lastMrzTextPersonalNumber = lastMrz2.substring(28);
                    else
                        lastMrzTextPersonalNumber = lastMrz2.substring(28, Math.min(42, lastMrz2.length()));

                    lastMrzTextPersonalNumber = lastMrzTextPersonalNumber.replace("<", " ").trim();

                    // Country lookups, the results are not used
                    String lastMrzTextDocCategory = "";

                    for (int ii = 0; ii < 254; ii++) {
                        if (CountryCodes.countries[ii][0].equals(lastMrzTextNationality)) {
                            lastMrzTextDocCategory = CountryCodes.countries[ii][2];
                            break;
                        }
                    }

                    String countryName = "";
                    for (int ii = 0; ii < 254; ii++) {
                        if (CountryCodes.countries[ii][0].equals(lastMrzTextNationality)) {
                            countryName = CountryCodes.countries[ii][1];
                            break;
                        }
                    }
                } else {
                    lastMrzTextDoE = "";
                    lastMrzTextDocNumber = "";
                    lastMrzTextNationality = "";
                    lastMrzTextDoB = "";
                    lastMrzTextPersonalNumber = "";
                }
            }

            // Same ten-field '#' layout as the camera result.
            String lastMrzText = MessageFormat.appendAll(new StringBuilder().append(lastMrzTextCountryCode)
                    .append("#").append(lastMrzTextIssuingCountry).append("#").append(surname)
                    .append("#").append(firstNames).append("#").append(lastMrzTextDocNumber)
                    .append("#").append(lastMrzTextNationality).append("#").append(lastMrzTextDoB)
                    .append("#").append(lastMrzTextSex).append("#").append(lastMrzTextDoE),
                    "#", lastMrzTextPersonalNumber);

            String desMRZCheckDigit = MrzCheckDigits.checkDigits(lastMrz2, lastMrz1.substring(0, 1));

            // documentNumber comes from the sliced second line with fillers removed, while the two
            // dates come from the parser's fields.
            mainActivity.documentNumber = lastMrzTextDocNumber;
            mainActivity.dateOfBirth = mrzDateOfBirth;
            mainActivity.dateOfExpiry = mrzDateOfExpiry;

            // A non-visa MRZ goes to the worker as message 203 for a chip read under the same
            // command and seq; a visa ends the request here with 100 progress and a ReadPassport
            // result holding only MRZ data.
            if (mainActivity.passportMode) {
                if (!lastMrz1.startsWith("V")) {
                    Message m = Message.obtain(null, 203);

                    Bundle oB = new Bundle();

                    oB.putString("lastMrz", lastMrz);
                    oB.putString("Command", command);
                    oB.putInt("seq", seqNumber);
                    m.setData(oB);

                    mainActivity.workerHandler.sendMessage(m);
                } else {
                    // Progress is set to 100 before sendChipProgress reports it.
                    mainActivity.progressValue = 100;
                    mainActivity.sendChipProgress(seqNumber);

                    Intent oIntent = new Intent("IDW_ServiceR");
                    oIntent.putExtra("action", "ReadPassport");
                    oIntent.putExtra("MRZ", mrz_data.replaceAll("\r", ""));
                    oIntent.putExtra("MRZText", lastMrzText);
                    oIntent.putExtra("MRZCheckDigit", desMRZCheckDigit);
                    oIntent.putExtra("seq", seqNumber);
                    oIntent.putExtra("Status", scannerStatus);
                    oIntent.setPackage(mainActivity.getPackageName());
                    mainActivity.sendResultBroadcast(oIntent);
                }
            } else {
                // Outside passport mode the result always uses the GetMrzScanner action.
                Intent oIntent = new Intent("IDW_ServiceR");
                oIntent.putExtra("action", "GetMrzScanner");
                oIntent.putExtra("MRZ", mrz_data.replaceAll("\r", ""));
                oIntent.putExtra("MRZText", lastMrzText);
                oIntent.putExtra("MRZCheckDigit", desMRZCheckDigit);
                oIntent.putExtra("seq", seqNumber);
                oIntent.putExtra("Status", scannerStatus);
                oIntent.setPackage(mainActivity.getPackageName());
                mainActivity.sendResultBroadcast(oIntent);
            }
        }

        Log.d("LOGTIME_POC", "End read MRZ");
    }

    // Checks the reader connection and refreshes the license if needed
    public static int checkReader(MainActivity mainActivity) {
        int status = 0;

        // Up to five connection attempts; status keeps the value of the last one, or 0 after the
        // first success.
        for (int i = 0; i < 5; i++) {
            status = mainActivity.scanner.checkConnection();
            if (status == 0)
                break;
        }

        // The reader status is queried even when all attempts failed. A nonzero status triggers
        // refreshLicenseInfo and a second query whose status replaces the connection result;
        // otherwise the connection result is returned.
        if ((mainActivity.pendingMrzInfo = mainActivity.scanner.getStatus()).status != 0) {
            mainActivity.refreshLicenseInfo();

            status = (mainActivity.pendingMrzInfo = mainActivity.scanner.getStatus()).status;
        }

        return status;
    }

    // Checks the reader connection and stores the reader state used for later reads
    public static int checkReaderResult(MainActivity mainActivity) {
        int status = 0;

        for (int i = 0; i < 5; i++) {
            status = mainActivity.scanner.checkConnection();
            if (status == 0)
                break;
        }

        // Unlike checkReader, the status is only queried after a successful connection.
        // lastMrzInfo keeps the reader that checkReaderStatus later requires, so a read without
        // this step returns -203.
        if (status == 0 && (mainActivity.lastMrzInfo = mainActivity.scanner.getStatus()).status != 0) {
            mainActivity.refreshLicenseInfo();

            status = (mainActivity.lastMrzInfo = mainActivity.scanner.getStatus()).status;
        }

        return status;
    }

    // Read chip
    public final void readEPassport(String mrz, String docNumber, String birthDate, String expiryDate, String pageW, String command, int seqNumber) throws IOException {
        Log.d("LOGTIME_POC", "Start read ePassport");

        // chipReader is set by checkReaderStatus in processMrz; a ReadChip may come before any.
        boolean scannerPresent = chipReader != null && chipReader.mrzScannerPresent;
        int accessControl = 0;

        // Passport reads without an MRZ scanner start progress variant 1 here; with a scanner,
        // processMrz has already started variant 0.
        if (!scannerPresent && passportMode) // Scanner
        {
            progressTimer = new Timer();
            progressValue = 0;
            progressTimer.schedule(new ProgressTask(this, seqNumber, 1), 0L, 200L);
        }

        // Refreshes chipReader and rejects an unknown or changed reader before any chip access.
        int status = checkReaderStatus();

        if (status != 0) {
            sendReadError(command, seqNumber, status);
            return;
        }

        // The document number and both dates must be present and both dates exactly six characters
        // long; otherwise the read fails with -256.
        if (docNumber == null || birthDate == null || expiryDate == null) {
            sendReadError(command, seqNumber, -256);
            return;
        }

        if (birthDate.length() != 6) {
            sendReadError(command, seqNumber, -256);
            return;
        }

        if (expiryDate.length() != 6) {
            sendReadError(command, seqNumber, -256);
            return;
        }

        // Every option starts off and only the configured flags turn them on; activeAuthEnabled
        // turns on DG11, DG12, DG13 and DG16.
        ReadOptions readOptions = new ReadOptions();

        readOptions.verifyCertificates = false;
        readOptions.chipAuth = false;
        readOptions.readDg11 = false;
        readOptions.readDg12 = false;
        readOptions.readDg13 = false;
        readOptions.readDg3 = false;
        readOptions.readDg4 = false;
        readOptions.readDg16 = false;
        readOptions.readDg14 = false;
        readOptions.eac = false;
        readOptions.ca = false;
        readOptions.readMode = "Short";

        readOptions.accessLevel = accessLevel;

        if (verifyCertificates == true)
            readOptions.verifyCertificates = true;

        if (chipAuthEnabled == true)
            readOptions.chipAuth = true;

        if (activeAuthEnabled == true) {
            readOptions.readDg11 = true;
            readOptions.readDg12 = true;
            readOptions.readDg13 = true;
            readOptions.readDg16 = true;
        }

        if (dg14Read == true)
            readOptions.readDg14 = true;

        if (eacEnabled == true)
            readOptions.eac = true;

        if (caEnabled == true)
            readOptions.ca = true;

        // The "Short" set earlier is always overwritten by the readLevel mapping.
        String readMode = "Short";

        switch (readLevel)
        {
            case 0: readMode = "Automatic";  break;
            case 1: readMode = "Short";      break;
            case 2: readMode = "Extended";   break;
            default: readMode = "Automatic"; break;
        }

        readOptions.readMode = readMode;

        // Camera-mode reads start progress variant 2.
        if (passportMode == false) // Camera
        {
            progressTimer = new Timer();
            progressValue = 0;
            progressTimer.schedule(new ProgressTask(this, seqNumber, 2), 0L, 200L);
        }

        int readStatus;
        String desMRZCheckDigit;
        // The data group results stay null when the chip is not read, which leaves all
        // chip-derived fields of the result empty.
        DataGroupResult dg1Result = null;
        DataGroupResult facePhotoResult = null;
        DataGroupResult dg11Result = null;
        DataGroupResult dg12Result = null;
        DataGroupResult dg13Result = null;
        DataGroupResult dg16Result = null;
        int passiveAuthResult = 0;
        int chipAuthResult = 0;
        int activeAuthResult = 0;

        // With all six flags off the chip is skipped: status 0, an empty check digit and no data
        // groups.
        if ((verifyCertificates == false) &&
                (chipAuthEnabled == false) &&
                (activeAuthEnabled == false) &&
                (dg14Read == false) &&
                (eacEnabled == false) &&
                (caEnabled == false)) {
            readStatus = 0;
            desMRZCheckDigit = "";
        } else {
            // Other commands compute the check digits from mrz, which must hold two lines
            // separated by "\r"; ReadChip has no printed MRZ and uses "TTTTT" so the gate below
            // passes.
            if (command.compareTo("ReadChip") != 0)
            {
                String lastMrz1_Temp = mrz.split("\r")[0];
                desMRZCheckDigit = MrzCheckDigits.checkDigits(mrz.split("\r")[1], lastMrz1_Temp.substring(0, 1));
            } else {
                desMRZCheckDigit = "TTTTT";
            }

            // The chip is only read when the MRZ check digits are valid
            if (desMRZCheckDigit.startsWith("TTT")) {
                // readChip takes the document number and both dates, the options and
                // timeoutSeconds.
                ReadResult lastReadResult = scanner.readChip(docNumber, birthDate, expiryDate, readOptions, timeoutSeconds);

                readStatus = lastReadResult.status;

                // For commands other than ReadPassport a failed read ends here with its status;
                // ReadPassport continues so its reply still carries the printed MRZ along with the
                // failing status.
                if (readStatus == 0) {
                    // Completion notification
                    new ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME).startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 125);
                } else if (command.compareTo("ReadPassport") != 0) {
                    // Failure notification
                    new ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME).startTone(ToneGenerator.TONE_SUP_CONFIRM);

                    sendReadError(command, seqNumber, lastReadResult.status);
                    return;
                }

                dg1Result = lastReadResult.dg1;
                facePhotoResult = lastReadResult.facePhoto;
                dg11Result = lastReadResult.dg11;
                dg12Result = lastReadResult.dg12;
                dg13Result = lastReadResult.dg13;
                dg16Result = lastReadResult.dg16;
                accessControl = lastReadResult.accessControl;
                passiveAuthResult = lastReadResult.passiveAuthResult;
                chipAuthResult = lastReadResult.chipAuthResult;
                activeAuthResult = lastReadResult.activeAuthResult;
            } else {
                // -1256 when the printed MRZ fails the check-digit test; no chip access happens.
                readStatus = -1256;
            }
        }

        // These eMRZ values stay empty unless DG1 decodes and parses.
        String believeCheckDigit = "";
        String believeMrzText = "";
        String lastEmrz = "";

        if (dg1Result != null && dg1Result.status == 0) {
            // MRZ stored in DG1 of the chip
            String lastEmrz1 = null;
            String lastEmrz2 = null;
            boolean dg1Decoded = false;
            try {
                byte[] dg1Data = (byte[]) dg1Result.data;
                // Byte 4 of DG1 holds the MRZ length and the text starts at byte 5. Java bytes are
                // signed, so a length above 127 becomes negative and throws, which the catch turns
                // into an empty eMRZ.
                byte[] mrzBytes = new byte[dg1Data[4]];
                System.arraycopy(dg1Data, 5, mrzBytes, 0, dg1Data[4]);
                String dg1Text = new String(mrzBytes, StandardCharsets.UTF_8);
                // The chip MRZ is split as two 44-character lines; shorter text throws and leaves
                // lastEmrz empty.
                lastEmrz1 = dg1Text.substring(0, 44);
                lastEmrz2 = dg1Text.substring(44, 88);
                lastEmrz = lastEmrz1 + "\r" + lastEmrz2;
                dg1Decoded = true;
            } catch (Exception e) {
                lastEmrz = "";
            }

            if (dg1Decoded) {
                boolean eMrzParsed = false;
                try {
                    String lastMrzTextCountryCode = "";
                    String lastMrzTextIssuingCountry;
                    String surname;
                    String sFirstname;
                    String lastMrzTextDocNumber;
                    String lastMrzTextNationality;
                    String lastMrzTextDoB;
                    String lastMrzTextSex;
                    String lastMrzTextDoE;
                    String lastMrzTextPersonalNumber;

                    // Same slicing as the camera result, applied to the chip's MRZ.
                    if (lastEmrz1.length() != 44 && lastEmrz1.length() != 36) {
                        lastMrzTextPersonalNumber = "";
                        lastMrzTextIssuingCountry = "";
                        surname = "";
                        lastMrzTextDocNumber = "";
                        lastMrzTextSex = "";
                        lastMrzTextDoE = "";
                        lastMrzTextNationality = "";
                        sFirstname = "";
                        lastMrzTextDoB = "";
                    } else {
                        lastMrzTextCountryCode = lastEmrz1.substring(0, 2).replace("<", "");
                        lastMrzTextIssuingCountry = lastEmrz1.substring(2, 5).replace("<", " ").trim().replace(" ", "<");

                        String namePart = lastEmrz1.substring(5);

                        if (namePart.contains("<<")) {
                            surname = namePart.substring(0, namePart.indexOf("<<")).replace("<", " ");
                            namePart = namePart.substring(namePart.indexOf("<<") + 2);
                        } else {
                            surname = "";
                        }
                        sFirstname = namePart.replaceAll("<", " ").trim();

                        // Middle names are collected but not used
                        if (namePart.contains("<")) {
                            String firstName = namePart.substring(0, namePart.indexOf("<"));
                            String[] parts = namePart.substring(namePart.indexOf("<") + 1).split("<");
                            String mn = "";
                            for (String p : parts) {
                                if (!p.isEmpty()) {
                                    mn = mn + p + " ";
                                }
                            }
                        }

                        if (lastEmrz2.length() == 44 || lastEmrz2.length() == 36) {
                            lastMrzTextDocNumber = lastEmrz2.substring(0, 9).replace("<", "");
                            lastMrzTextNationality = lastEmrz2.substring(10, 13).replace("<", " ").trim().replace(" ", "<");
                            lastMrzTextDoB = lastEmrz2.substring(13, 19);
                            lastMrzTextSex = lastEmrz2.substring(20, 21);
                            lastMrzTextDoE = lastEmrz2.substring(21, 27);

                            if (lastMrzTextCountryCode.startsWith("V"))
                                lastMrzTextPersonalNumber = lastEmrz2.substring(28).replace("<", " ");
                            else
                                lastMrzTextPersonalNumber = lastEmrz2.substring(28, 42).replace("<", " ");
                            lastMrzTextPersonalNumber = lastMrzTextPersonalNumber.trim();

                            // Country lookups, the results are not used
                            String lastMrzTextDocCategory = "";
                            for (int j = 0; j < 254; j++) {
                                if (CountryCodes.countries[j][0].equals(lastMrzTextNationality)) {
                                    lastMrzTextDocCategory = CountryCodes.countries[j][2];
                                    break;
                                }
                            }
                            String countryName = "";
                            for (int j = 0; j < 254; j++) {
                                if (CountryCodes.countries[j][0].equals(lastMrzTextNationality)) {
                                    countryName = CountryCodes.countries[j][1];
                                    break;
                                }
                            }
                        } else {
                            lastMrzTextPersonalNumber = "";
                            lastMrzTextDocNumber = "";
                            lastMrzTextSex = "";
                            lastMrzTextDoB = "";
                            lastMrzTextDoE = "";
                            lastMrzTextNationality = "";
                        }
                    }
                    // believeMrzText uses the same ten-field '#' layout, built from the chip's
                    // MRZ.
                    believeMrzText = lastMrzTextCountryCode + "#" + lastMrzTextIssuingCountry + "#" + surname + "#"
                            + sFirstname + "#" + lastMrzTextDocNumber + "#" + lastMrzTextNationality + "#"
                            + lastMrzTextDoB + "#" + lastMrzTextSex + "#" + lastMrzTextDoE + "#"
                            + lastMrzTextPersonalNumber;
                    eMrzParsed = true;
                } catch (Exception e) {
                    believeMrzText = "";
                }

                if (eMrzParsed) {
                    try {
                        // Check digits are computed for the chip MRZ and again for the printed
                        // mrz; if either throws, the values computed before it are kept.
                        believeCheckDigit = MrzCheckDigits.checkDigits(lastEmrz2, lastEmrz1.substring(0, 1));
                        String lastMrz1_Temp = mrz.split("\r")[0];
                        desMRZCheckDigit = MrzCheckDigits.checkDigits(mrz.split("\r")[1], lastMrz1_Temp.substring(0, 1));
                    } catch (Exception e) {
                        // Keep the values computed so far
                    }
                }
            }
        } else {
            // With certificate verification on, a DG1 that came back but failed makes the whole
            // read -255.
            if (verifyCertificates && dg1Result != null)
                readStatus = -255;

            // For ReadPassport the MRZ text and check digit fall back to the printed MRZ.
            if (command.compareTo("ReadPassport") == 0) {
                String lastMrz1_TempCommand = mrz.split("\r")[0];
                String lastMrz2_TempCommand = mrz.split("\r")[1];

                String lastMrzTextCountryCode;
                String lastMrzTextIssuingCountry;
                String surname;
                String sFirstname;
                String lastMrzTextDocNumber;
                String lastMrzTextNationality;
                String lastMrzTextDoB;
                String lastMrzTextSex;
                String lastMrzTextDoE;
                String lastMrzTextPersonalNumber;

                if ((lastMrz1_TempCommand.length() != 44) && (lastMrz1_TempCommand.length() != 36)) {
                    lastMrzTextIssuingCountry = "";
                    surname = "";
                    lastMrzTextCountryCode = "";
                    lastMrzTextDocNumber = "";
                    lastMrzTextSex = "";
                    lastMrzTextDoE = "";
                    lastMrzTextPersonalNumber = "";
                    sFirstname = "";
                    lastMrzTextDoB = "";
                    lastMrzTextNationality = "";
                } else {
                    lastMrzTextCountryCode = lastMrz1_TempCommand.substring(0, 2).replace("<", "");
                    lastMrzTextIssuingCountry = lastMrz1_TempCommand.substring(2, 5).replace("<", " ").trim().replace(" ", "<");

                    String namePart = lastMrz1_TempCommand.substring(5);

                    if (namePart.contains("<<")) {
                        surname = namePart.substring(0, namePart.indexOf("<<")).replace("<", " ");
                        namePart = namePart.substring(namePart.indexOf("<<") + 2);
                    } else {
                        surname = "";
                    }
                    sFirstname = namePart.replaceAll("<", " ").trim();

                    // Middle names are collected but not used
                    if (namePart.contains("<")) {
                        String firstName = namePart.substring(0, namePart.indexOf("<"));
                        String[] parts = namePart.substring(namePart.indexOf("<") + 1).split("<");
                        String mn = "";
                        for (String p : parts) {
                            if (!p.isEmpty())
                                mn = MessageFormat.concat(mn, p, " ");
                        }
                    }

                    if ((lastMrz2_TempCommand.length() == 44) || (lastMrz2_TempCommand.length() == 36)) {
                        lastMrzTextDocNumber = lastMrz2_TempCommand.substring(0, 9).replace("<", "");
                        lastMrzTextNationality = lastMrz2_TempCommand.substring(10, 13).replace("<", " ").trim().replace(" ", "<");
                        lastMrzTextDoB = lastMrz2_TempCommand.substring(13, 19);
                        lastMrzTextSex = lastMrz2_TempCommand.substring(20, 21);
                        lastMrzTextDoE = lastMrz2_TempCommand.substring(21, 27);

                        if (lastMrzTextCountryCode.startsWith("V"))
                            lastMrzTextPersonalNumber = lastMrz2_TempCommand.substring(28);
                        else
                            lastMrzTextPersonalNumber = lastMrz2_TempCommand.substring(28, Math.min(42, lastMrz2_TempCommand.length()));
                        lastMrzTextPersonalNumber = lastMrzTextPersonalNumber.replace("<", " ").trim();

                        // Country lookups, the results are not used
                        String lastMrzTextDocCategory = "";
                        for (int j = 0; j < 254; j++) {
                            if (CountryCodes.countries[j][0].equals(lastMrzTextNationality)) {
                                lastMrzTextDocCategory = CountryCodes.countries[j][2];
                                break;
                            }
                        }
                        String countryName = "";
                        for (int j = 0; j < 254; j++) {
                            if (CountryCodes.countries[j][0].equals(lastMrzTextNationality)) {
                                countryName = CountryCodes.countries[j][1];
                                break;
                            }
                        }
                    } else {
                        lastMrzTextDocNumber = "";
                        lastMrzTextSex = "";
                        lastMrzTextDoE = "";
                        lastMrzTextPersonalNumber = "";
                        lastMrzTextDoB = "";
                        lastMrzTextNationality = "";
                    }
                }
                believeMrzText = MessageFormat.appendAll(new StringBuilder().append(lastMrzTextCountryCode)
                        .append("#").append(lastMrzTextIssuingCountry).append("#").append(surname)
                        .append("#").append(sFirstname).append("#").append(lastMrzTextDocNumber)
                        .append("#").append(lastMrzTextNationality).append("#").append(lastMrzTextDoB)
                        .append("#").append(lastMrzTextSex).append("#").append(lastMrzTextDoE),
                        "#", lastMrzTextPersonalNumber);

                desMRZCheckDigit = MrzCheckDigits.checkDigits(lastMrz2_TempCommand, lastMrz1_TempCommand.substring(0, 1));
            }
        }

        String fileNameOfPhoto;

        if (facePhotoResult != null && facePhotoResult.status == 0) {
            try {
                // The face image is decoded to a Bitmap and re-encoded as PNG.
                Bitmap bitmap = FaceImageDecoder.decodeBitmap(this, (byte[]) facePhotoResult.data);

                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);

                fileNameOfPhoto = "FacePhoto.png";
                // Write the face photo to the app files
                try {
                    // MODE_PRIVATE overwrites FacePhoto.png on every read, so it always holds the
                    // latest face.
                    FileOutputStream fos = openFileOutput("FacePhoto.png", Context.MODE_PRIVATE);
                    fos.write(bos.toByteArray());
                    fos.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    // FacePhoto carries the file name on success, null when writing fails and an
                    // empty string when decoding fails or there is no photo.
                    fileNameOfPhoto = null;
                }
            } catch (Exception e) {
                fileNameOfPhoto = "";
            }
        } else if (chipAuthEnabled && facePhotoResult != null) {
            // With chip authentication on, a face photo that came back but failed makes the read
            // -255.
            fileNameOfPhoto = "";
            readStatus = -255;
        } else {
            fileNameOfPhoto = "";
        }

        ExtraData11 oExtraData11 = null;
        ExtraData12 oExtraData12 = null;
        ExtraData13 oExtraData13 = null;
        ExtraData16 oExtraData16 = null;

        // Each extra data group is parsed on its own; an exception drops only that group's object
        // to null.
        if (dg11Result != null) {
            DataGroup11 oDataGroup11;
            try {
                oExtraData11 = new ExtraData11();

                oDataGroup11 = new DataGroup11(107, new ByteArrayInputStream((byte[]) dg11Result.data));

                oExtraData11.setTitle(oDataGroup11.title);
                oExtraData11.setFullName(oDataGroup11.fullName);
                oExtraData11.setPersonalNumber(oDataGroup11.personalNumber);
                oExtraData11.setFullDateOfBirth(oDataGroup11.fullDateOfBirth);

                StringBuilder oStringBuilder = new StringBuilder();

                if (oDataGroup11.placeOfBirth != null) {
                    ArrayList oPlaceOfBirth = oDataGroup11.placeOfBirth;
                    for (Object o : oPlaceOfBirth) {
                        String s = (String) o;
                        // The separator is added only after the first element, so "A" and "B"
                        // become "A, B".
                        if (oStringBuilder.toString().compareTo("") != 0)
                            oStringBuilder.append(", ");
                        oStringBuilder.append(s);
                    }

                    oExtraData11.setPlaceOfBirth(oStringBuilder.toString());
                } else {
                    oExtraData11.setPlaceOfBirth(null);
                }

                oStringBuilder = new StringBuilder();
                if (oDataGroup11.address != null) {
                    ArrayList oAddress = oDataGroup11.address;
                    for (Object o : oAddress) {
                        String s = (String) o;
                        if (oStringBuilder.toString().compareTo("") != 0)
                            oStringBuilder.append(", ");
                        oStringBuilder.append(s);
                    }
                    oExtraData11.setAddress(oStringBuilder.toString());
                } else {
                    oExtraData11.setAddress(null);
                }

                oExtraData11.setPhoneNumber(oDataGroup11.phoneNumber);
                oExtraData11.setProfession(oDataGroup11.profession);
                oExtraData11.setPersonalSummary(oDataGroup11.personalSummary);

                oStringBuilder = new StringBuilder();

                if (oDataGroup11.otherValidTDNumbers != null) {
                    ArrayList oOtherValidNumbers = oDataGroup11.otherValidTDNumbers;
                    for (Object o : oOtherValidNumbers) {
                        String s = (String) o;
                        if (oStringBuilder.toString().compareTo("") != 0)
                            oStringBuilder.append(", ");
                        oStringBuilder.append(s);
                    }

                    oExtraData11.setOtherValidTDNumbers(oStringBuilder.toString());
                } else {
                    oExtraData11.setOtherValidTDNumbers(null);
                }

                oExtraData11.setCustodyInfo(oDataGroup11.custodyInfo);
            } catch (Exception e) {
                oExtraData11 = null;
            }
        }

        if (dg12Result != null) {
            DataGroup12 oDataGroup12;
            try {
                oExtraData12 = new ExtraData12();

                oDataGroup12 = new DataGroup12(108, new ByteArrayInputStream((byte[]) dg12Result.data));

                oExtraData12.setIssuingAuthority(oDataGroup12.issuingAuthority);
                oExtraData12.setDateOfIssue(oDataGroup12.dateOfIssue);
                oExtraData12.setDocPersoDateAndTime(oDataGroup12.docPersoDateAndTime);
                oExtraData12.setEndorsementsAndObservations(oDataGroup12.endorsementsAndObservations);
                oExtraData12.setTaxExitRequirements(oDataGroup12.taxExitRequirements);
                oExtraData12.setSerNumOfPersoSystem(oDataGroup12.serNumOfPersoSystem);
            } catch (Exception e) {
                oExtraData12 = null;
            }
        }

        if (dg13Result != null) {
            DataGroup13 oDataGroup13;
            try {
                oExtraData13 = new ExtraData13();

                oDataGroup13 = new DataGroup13(109, new ByteArrayInputStream((byte[]) dg13Result.data));

                oExtraData13.setHeight(oDataGroup13.height);
                oExtraData13.setFullNameThai(oDataGroup13.fullNameThai);

                // DG13 image bytes are written to <files dir>/Passport, replacing any earlier
                // content; a write failure is only logged and the other DG13 fields are still
                // returned.
                byte[] image = oDataGroup13.imageData;
                String fileName = "/Passport";
                File f = new File(this.getFilesDir() + fileName);

                try {
                    if (!f.exists())
                        f.createNewFile();

                    // Write the bytes to the file
                    FileOutputStream fo = new FileOutputStream(f);

                    fo.write(image);
                    fo.close();
                } catch (Exception e) {
                    Log.e(this.getPackageName(), e.getMessage());
                }
            } catch (Exception e) {
                oExtraData13 = null;
            }
        }

        // A parse failure here leaves oExtraData16 null without logging.
        if (dg16Result != null) {
            try {
                ExtraData16 extraData16 = new ExtraData16();

                DataGroup16 oDataGroup16 = new DataGroup16(112, new ByteArrayInputStream((byte[]) dg16Result.data));

                extraData16.setDateRecordPersonToNotify(oDataGroup16.dateRecordPersonToNotify);
                extraData16.setNamePersonToNotify(oDataGroup16.namePersonToNotify);
                extraData16.setTelephonePersonToNotify(oDataGroup16.telephonePersonToNotify);
                extraData16.setAddressPersonToNotify(oDataGroup16.addressPersonToNotify);
                oExtraData16 = extraData16;
            } catch (Exception e) {
            }
        }

        // Success reports 100 progress. Failure plays the failure tone, sends one more step with
        // status -1, and then sets progress to 100.
        if (readStatus == 0)
        {
            progressValue = 100;
            sendChipProgress(seqNumber);
        }
        else
        {
            // Failure notification
            new ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME).startTone(ToneGenerator.TONE_SUP_CONFIRM);

            progressValue++;
            Intent loIntent = new Intent("IDW_ServiceR");
            loIntent.putExtra("action", "PPReadingProgress");
            loIntent.putExtra("Progress", progressValue);
            loIntent.putExtra("seq", seqNumber);
            loIntent.putExtra("Status", -1);
            loIntent.setPackage(getPackageName());
            sendBroadcast(loIntent);

            progressValue = 100;
        }

        // Commands other than ReadPassport reply with the ReadChip action and only chip-derived
        // MRZ fields; ReadPassport also includes the printed MRZ and its check digit. The
        // ExtraData objects go through putExtra, so their classes must fit one of its typed
        // overloads, such as Serializable or Parcelable.
        if (command.compareTo("ReadPassport") != 0) {
            Intent oIntent = new Intent("IDW_ServiceR");
            oIntent.putExtra("action", "ReadChip");
            oIntent.putExtra("eMRZ", lastEmrz.replaceAll("\r", ""));
            oIntent.putExtra("eMRZText", believeMrzText);
            oIntent.putExtra("eMRZCheckDigit", believeCheckDigit);
            oIntent.putExtra("eMRZText", believeMrzText);
            oIntent.putExtra("FacePhoto", fileNameOfPhoto);
            oIntent.putExtra("PageW", pageW);
            oIntent.putExtra("AccessControl", accessControl);
            oIntent.putExtra("ExtraData11", oExtraData11);
            oIntent.putExtra("ExtraData12", oExtraData12);
            oIntent.putExtra("ExtraData13", oExtraData13);
            oIntent.putExtra("ExtraData16", oExtraData16);
            oIntent.putExtra("PassiveAuthResult", passiveAuthResult);
            oIntent.putExtra("ChipAuthResult", chipAuthResult);
            oIntent.putExtra("ActiveAuthResult", activeAuthResult);
            oIntent.putExtra("seq", seqNumber);
            oIntent.putExtra("Status", readStatus);
            oIntent.setPackage(getPackageName());
            sendResultBroadcast(oIntent);
        } else {
            Intent oIntent = new Intent("IDW_ServiceR");
            oIntent.putExtra("action", command);
            oIntent.putExtra("MRZ", mrz.replaceAll("\r", ""));
            oIntent.putExtra("eMRZ", lastEmrz.replaceAll("\r", ""));
            oIntent.putExtra("MRZText", believeMrzText);
            // desMRZCheckDigit comes from the printed MRZ, recomputed after a successful chip
            // read.
            oIntent.putExtra("MRZCheckDigit", desMRZCheckDigit);
            oIntent.putExtra("eMRZText", believeMrzText);
            oIntent.putExtra("FacePhoto", fileNameOfPhoto);
            oIntent.putExtra("PageW", pageW);
            oIntent.putExtra("AccessControl", accessControl);
            oIntent.putExtra("ExtraData11", oExtraData11);
            oIntent.putExtra("ExtraData12", oExtraData12);
            oIntent.putExtra("ExtraData13", oExtraData13);
            oIntent.putExtra("ExtraData16", oExtraData16);
            oIntent.putExtra("PassiveAuthResult", passiveAuthResult);
            oIntent.putExtra("ChipAuthResult", chipAuthResult);
            oIntent.putExtra("ActiveAuthResult", activeAuthResult);
            oIntent.putExtra("seq", seqNumber);
            oIntent.putExtra("Status", readStatus);
            oIntent.setPackage(getPackageName());
            sendResultBroadcast(oIntent);
        }
    }

    // Broadcast to send complete progress active
    public final void sendChipProgress(int seqNumber) {
        // Callers set progressValue first; the value is sent as it stands with Status 0.
        Intent loIntent = new Intent("IDW_ServiceR");
        loIntent.putExtra("action", "PPReadingProgress");
        loIntent.putExtra("Progress", progressValue);
        loIntent.putExtra("seq", seqNumber);
        loIntent.putExtra("Status", 0);
        loIntent.setPackage(getPackageName());
        sendBroadcast(loIntent);
    }

    // Send error result
    public final void sendReadError(String command, int seqNumber, int status) {
        // Only requests that started a progress timer get a final progress step.
        if (progressTimer != null) {
            progressTimer.cancel();

            // The increment comes first: a value of 42 sends 43, while 99 becomes 100 and sends
            // nothing. Chip commands use PPReadingProgress and card commands ReadingProgress;
            // other commands get no progress message.
            if (++progressValue <= 99) {
                Intent loIntent;

                if ((command.compareTo("ReadPassport") == 0) ||
                        (command.compareTo("ReadChip") == 0)) {
                    loIntent = new Intent("IDW_ServiceR");
                    loIntent.putExtra("action", "PPReadingProgress");
                    loIntent.putExtra("Progress", progressValue);
                    loIntent.putExtra("seq", seqNumber);
                    loIntent.putExtra("Status", -1);
                    loIntent.setPackage(getPackageName());
                    sendBroadcast(loIntent);
                } else if ((command.compareTo("ReadBankCard") == 0) ||
                        (command.compareTo("ReadIDCard") == 0)) {
                    loIntent = new Intent("IDW_ServiceR");
                    loIntent.putExtra("action", "ReadingProgress");
                    loIntent.putExtra("Progress", progressValue);
                    loIntent.putExtra("seq", seqNumber);
                    loIntent.putExtra("Status", -1);
                    loIntent.setPackage(getPackageName());
                    sendBroadcast(loIntent);
                }
            }
        }

        // The error result carries the command as its action plus status and seq, and passes
        // through sendResultBroadcast like every final result.
        Intent oIntent = new Intent("IDW_ServiceR");
        oIntent.putExtra("action", command);
        oIntent.putExtra("Status", status);
        oIntent.putExtra("seq", seqNumber);
        oIntent.setPackage(getPackageName());
        sendResultBroadcast(oIntent);
    }

    // Check status Reader
    public final int checkReaderStatus() {
        int status = 0;

        // Same five-attempt connection loop as checkReader.
        for (int i = 0; i < 5; i++) {
            status = scanner.checkConnection();
            if (status == 0)
                break;
        }

        if (status != 0)
            return status;

        // chipReader is refreshed on every call and is read by processMrz and readEPassport
        // afterwards.
        CardResult currentReader = this.chipReader = this.scanner.getStatus();

        // -203 when no earlier checkReaderResult stored a reader, or when the connected reader's
        // readerId differs from the stored one.
        if (this.lastMrzInfo == null)
            return -203;

        // The reader must be the same one that was used before
        if (currentReader.readerId.compareTo(this.lastMrzInfo.readerId) != 0)
            return -203;

        // A nonzero reader status leads to a license refresh, and the status from a fresh query is
        // returned.
        if (this.chipReader.status != 0) {
            this.refreshLicenseInfo();

            return (this.chipReader = this.scanner.getStatus()).status;
        }

        return status;
    }

    // Update license status
    public final int refreshLicenseInfo() {
        BroadcastSender broadcastSender = this.scanner;
        // -210 is kept when there is no sender or it is not connected.
        int s = -210;

        if (broadcastSender != null) {
            Context ctx = broadcastSender.context;
            try {
                if (broadcastSender.connected) {
                    File f = new File((String) broadcastSender.paths.baseName);

                    // -231 when the storage permission is not granted and the directory is not
                    // writable.
                    if (ctx.checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") != 0 && !f.canWrite()) {
                        s = -231;
                    } else {
                        // The cert library fetch returns its status as text, parsed as an int; a
                        // non-numeric reply throws and becomes -201 like any other exception.
                        s = Integer.parseInt(new ReaderController(13, ctx, broadcastSender.variant).fetchCertLibrary());
                    }
                }
            } catch (Exception e) {
                s = -201;
            }

            // The license label is refreshed on the main thread whenever getLicenseInfo returns
            // text, whatever the status.
            String[] readerLibInfo = new String[1];
            this.scanner.getLicenseInfo(readerLibInfo);

            if (readerLibInfo[0] != null) {
                this.runOnUiThread(new StatusUpdate(MainActivity.this, 3, readerLibInfo));
            }
        }

        return s;
    }

    // Result broadcast
    public final void sendResultBroadcast(Intent loIntent) {
        // getExtras must be non-null here: every caller sets "action" first.
        Log.i("Blink", "stopOnlineBlink : " + loIntent.getExtras().getString("action"));

        if (blinkAnimator == null) {
            blinkAnimator = (ObjectAnimator) AnimatorInflater.loadAnimator(this, R.animator.blink);
        }

        // onlineText may have changed since the animator was loaded, so it is retargeted each
        // time.
        blinkAnimator.setTarget(onlineText);

        // RevealTask 0, logged as stopping the online blink, is posted to the main thread before
        // the result broadcast goes out.
        runOnUiThread(new RevealTask(MainActivity.this, 0));

        sendBroadcast(loIntent);
    }

    // Start blink animation
    public final void startBlinkAnimation() {
        if (blinkAnimator == null) {
            blinkAnimator = (ObjectAnimator) AnimatorInflater.loadAnimator(this, R.animator.blink);
        }

        blinkAnimator.setTarget(onlineText);

        // RevealTask 1 starts the blink on the main thread; onNewIntent calls this when a
        // GetMrzCamera request arrives.
        runOnUiThread(new RevealTask(MainActivity.this, 1));
    }

}
