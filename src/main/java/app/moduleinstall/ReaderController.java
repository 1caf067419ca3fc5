/*
 * Bundles several unrelated jobs in one class, chosen by `kind` and by whatever the constructor
 * stores in the untyped `host` and `payload` fields, which each method casts to the type it needs.
 * One group keeps a native library file current: it copies the bundled asset, then downloads
 * candidates from up to four addresses and keeps the one whose parsed count is higher. A second
 * group copies certificate asset trees onto disk under a base path. A third drives the card reader
 * held by a `ReaderScanner` host, routing each call to one of four static reader sessions by
 * `readerType` and reporting through the scanner's `WrappedState` callback. The remaining members
 * answer a remote module-availability call and apply window insets to a bottom sheet, so each
 * instance serves only the methods that match its constructor.
 */
package app.moduleinstall;

import apdu.ApduResponse;

import app.bluetooth.scan.KeepAliveTask;
import app.bluetooth.scan.ReaderScanner;
import app.bluetooth.scan.ScanTask;

import app.card.ApduCommand;
import app.card.AcsConnection;
import app.card.AcsReaderSession;
import app.card.BluetoothLeCardReader;
import app.card.BluetoothReaderSession;
import app.card.CardSession;
import app.card.HexUtil;
import app.card.LicenseConfig;
import app.card.PermissionWaiter;
import app.card.ReaderInfo;
import app.card.ResponseParser;

import app.vision.WrappedState;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.res.AssetManager;
import android.hardware.usb.UsbDevice;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.StrictMode;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.drarivia.reader.devicecontrol.Card;
import com.ftsafe.readerScheme.FTException;
import com.ftsafe.readerScheme.FTReader;
import com.google.android.gms.common.internal.TelemetryLogging;
import com.google.android.gms.common.internal.TelemetryLoggingOptions;
import com.google.android.gms.common.api.internal.RemoteCall;
import com.google.android.gms.internal.base.zac;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.internal.ViewUtils;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import client.ServiceClient;

import reader.usb.CardReader;

import app.core.ReaderSession;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.security.Provider;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

import javax.smartcardio.CardException;

/**
 * Both interface methods cast `host` and `payload` to their own types, so `accept` works only on
 * an instance built with a module-availability request and `onApplyWindowInsets` only on one built
 * with an insets callback and a relative padding.
 */
public final class ReaderController implements RemoteCall, OnApplyWindowInsetsListener {

    /**
     * Selects behaviour for methods that branch on it; `downloadLibrary` routes kind 11 to
     * `updateLibrary`, and the two-argument context constructor chooses its setup on kind 13.
     */
    public int kind;
    /**
     * Holds a different type per constructor, such as a `LicenseConfig`, a base directory
     * `String`, a `RelativePadding`, a module request, an `AtomicLong` or an `Activity`; methods
     * cast it without checking.
     */
    public Object payload;
    /**
     * Holds the object a method works against: a `ReaderScanner` for reader calls, an `Activity`
     * or `Context` for assets and connectivity, or an insets callback; a wrong type fails with a
     * `ClassCastException` at the first cast.
     */
    public Object host;

    /**
     * Leaves `host` and `payload` null; since both are public, a caller must assign them before
     * calling any method that casts them.
     */
    public ReaderController(int kind) {
        this.kind = kind;
    }

    /**
     * Streams the named asset to `tofilePath`, creating or overwriting that file; any
     * `IOException` from opening, reading or writing propagates to the caller.
     */
    public static void copyAsset(Activity activity, String fileName, String tofilePath) throws IOException {
        AssetManager assetManager = activity.getAssets();
        InputStream in = assetManager.open(fileName);
        OutputStream out = new FileOutputStream(tofilePath);
        // A 5 KB chunk, so a 12 KB asset is copied in three reads of 5120, 5120 and 2048 bytes.
        byte[] buffer = new byte[5 * 1024];

        int read;
        // The loop ends when `read` returns -1 at end of stream; the buffer is never empty, so a
        // read of 0 does not occur here.
        while ((read = in.read(buffer)) > 0) {
            out.write(buffer, 0, read);
        }
        out.flush();
        out.close();
        in.close();
    }

    /**
     * Runs for kind 11 through `downloadLibrary`. Downloads the file at
     * `LicenseConfig.server(url)` to a temporary `rdnidlib.cdls` in the base directory, then
     * parses it and the installed library with `ResponseParser` and keeps the one with the higher
     * count. Returns "00" when the download was installed, "01" when the installed one was kept,
     * "-31" on a `SecurityException` during download, and "-18" for timeouts, any other download
     * error, an empty count or a failed comparison.
     */
    private String updateLibrary(String url) {
        ResponseParser downloadedParser;
        ResponseParser currentParser;
        try {
            // The directory is created first so that the `FileOutputStream` below can open the
            // temporary file; if creation fails, opening that stream throws and the generic
            // handler returns "-18".
            File baseDir = new File(((LicenseConfig) this.payload).baseName);
            if (!baseDir.exists()) {
                baseDir.mkdirs();
            }

            URL downloadUrl = new URL(LicenseConfig.server(url));
            URLConnection connection = downloadUrl.openConnection();
            // Ten seconds each for connecting and for every read; a timeout in either phase ends
            // the attempt with "-18", which the retry loops treat as worth another try.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);

            try {
                connection.connect();
            } catch (SocketTimeoutException timeoutEx) {
                Log.d("Download", "ConnectTimeOut : " + timeoutEx.getMessage());
                return "-18";
            }

            try {
                InputStream inputStream = new BufferedInputStream(connection.getInputStream());
                // The same temporary path is written by the default branch of `downloadLibrary`
                // and read back by the comparison below, so it must not be in use by another
                // download at the same time.
                OutputStream fileOutput = new FileOutputStream(((LicenseConfig) this.payload).baseName + "/" + "rdnidlib.cdls");
                byte[] data = new byte[1024];

                // Both streams are flushed and closed before the loop exits, so the whole file is
                // on disk before the parser loads it.
                while (true) {
                    int bytesRead;
                    if ((bytesRead = inputStream.read(data)) == -1) {
                        fileOutput.flush();
                        fileOutput.close();
                        inputStream.close();
                        break;
                    }

                    fileOutput.write(data, 0, bytesRead);
                }
            } catch (SocketTimeoutException readTimeoutEx) {
                Log.d("Download", "ReadTimeOut : " + readTimeoutEx.getMessage());
                return "-18";
            }
        } catch (SecurityException secEx) {
            Log.d("Download", "SecurityException : " + secEx.getMessage());
            return "-31";
        } catch (Exception genEx) {
            Log.d("Download", "Exception : " + genEx.getMessage());
            return "-18";
        }

        // One parser per file, both loaded with the same `deviceTag`, so the two counts are read
        // the same way.
        downloadedParser = new ResponseParser();
        currentParser = new ResponseParser();

        int currentCount;
        int downloadedCount;
        try {
            // A missing file, an encoding error or an `OutOfMemoryError` while parsing is printed
            // and falls through to the final "-18"; any other exception returns "-18" at once, so
            // every comparison failure maps to "-18".
            downloadedParser.load(((LicenseConfig) this.payload).baseName + "/" + "rdnidlib.cdls", ((LicenseConfig) this.payload).deviceTag);
            currentParser.load(((LicenseConfig) this.payload).getLibraryPath(), ((LicenseConfig) this.payload).deviceTag);
            currentCount = currentParser.count;
            downloadedCount = downloadedParser.count;
            File currentFile = new File(((LicenseConfig) this.payload).getLibraryPath());
            File downloadedFile = new File(((LicenseConfig) this.payload).baseName + "/" + "rdnidlib.cdls");
            // the download replaces the installed library only if it has a higher count
            if (downloadedCount == 0) {
                downloadedFile.delete();
                return "-18";
            } else if (downloadedCount > currentCount) {
                // The installed file is deleted before the rename so that the target name is free
                // when the temporary file is moved into place.
                currentFile.delete();
                downloadedFile.renameTo(new File(((LicenseConfig) this.payload).getLibraryPath()));
                return "00";
            } else {
                downloadedFile.delete();
                return "01";
            }
        } catch (FileNotFoundException notFoundEx) {
            notFoundEx.printStackTrace();
        } catch (UnsupportedEncodingException encodingEx) {
            encodingEx.printStackTrace();
        } catch (OutOfMemoryError memoryError) {
            memoryError.printStackTrace();
        } catch (Exception parseEx) {
            return "-18";
        }

        return "-18";
    }

    /**
     * Copies one of two asset trees, `EAC_Files` when `eac` is true or `PA_Files` otherwise, to
     * the same relative path under the directory string in `controller.payload`. It walks two
     * folder levels, creates each target directory, and hands each second-level folder to
     * `copyCertFiles`, so `controller.host` must be a `Context` and `controller.payload` a
     * `String`.
     */
    public static void copyEacFiles(ReaderController controller, boolean eac) {
        String folder;
        if (eac) {
            folder = "EAC_Files";
        } else {
            folder = "PA_Files";
        }

        AssetManager assetManager = ((Context) controller.host).getAssets();
        Log.d("cert", "copyEACToDisk()");

        try {
            // Lists the first level; each entry is then listed again as a folder, and only the
            // names found at that second level get a directory and a copy call.
            String[] assetFiles = assetManager.list(folder);
            Log.d("cert", "    strEacAssetFiles length: " + assetFiles.length);

            for (int i = 0; i < assetFiles.length; ++i) {
                Log.d("cert", "    strEacAssetFiles[" + i + "]: " + assetFiles[i]);
                String[] subFiles = assetManager.list(folder + File.separator + assetFiles[i].toString());
                Log.d("cert", "    strEacAssetSubDirFiles length: " + subFiles.length);

                for (int j = 0; j < subFiles.length; ++j) {
                    Log.d("cert", "    strEacAssetSubDirFiles[" + j + "]: " + subFiles[j]);
                    // The target directory mirrors the asset path, payload/folder/first/second;
                    // `copyCertFiles` writes its files into this directory, so it has to exist
                    // before that call.
                    File directory = new File((String) controller.payload + File.separator + folder + File.separator + assetFiles[i].toString() + File.separator + subFiles[j].toString());
                    if (!directory.exists()) {
                        directory.mkdirs();
                        Log.d("cert", "    File \"" + (String) controller.payload + File.separator + folder + File.separator + assetFiles[i].toString() + File.separator + subFiles[j].toString() + "\" is created");
                    }

                    Log.d("cert", "    Path with file name: " + folder + " " + assetFiles[i].toString() + " " + subFiles[j].toString());
                    controller.copyCertFiles(folder, assetFiles[i].toString(), subFiles[j].toString());
                }
            }
        } catch (IOException ex) {
            Log.e("cert", "copyEACToDisk(): Failed: ", ex);
        }

    }

    /**
     * Writes a fixed version string into slot 0, so the caller must pass an array with at least
     * one element.
     */
    public static void fillVersion(String[] versions) {
        versions[0] = "CALib 0.1.1506#Copyright";
    }

    /**
     * Tries the four addresses from the `LicenseConfig` payload in order, primary, mirror,
     * fallback and license, for up to two rounds, reading connectivity from a `Context` host.
     * Returns "0" to "3" when the address at that position installed a newer library, "100" to
     * "103" when it reported the installed one as current, "-215" without network, and "-218"
     * after two rounds that end only in "-218".
     */
    public final String fetchCertLibrary() {
        // Replaces the calling thread's policy with one that permits everything, so the blocking
        // downloads below can run even when this is called on the main thread; the policy stays in
        // force for that thread afterwards.
        StrictMode.setThreadPolicy((new StrictMode.ThreadPolicy.Builder()).permitAll().build());
        ConnectivityManager connectivityManager = (ConnectivityManager) ((Context) this.host).getSystemService("connectivity");
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // Without an active network that is connected or connecting, no download is attempted and
        // "-215" is returned.
        if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
            // Example trace: primary gives "-218", mirror gives "-218", fallback gives "01", so
            // "102" is returned; if all four give "-218" the round repeats once before "-218" is
            // returned.
            for (int attempt = 0; attempt < 2; ++attempt) {
                String result = downloadLibrary((String) ((LicenseConfig) this.payload).primaryUrl);
                if (result.compareTo("00") == 0) {
                    return "0";
                }

                if (result.compareTo("01") == 0) {
                    return "100";
                }

                // Reached only with a failure code, since both success codes have already
                // returned, so the mirror is tried whenever the primary fails.
                if (result.compareTo("00") != 0 && result.compareTo("01") != 0) {
                    result = downloadLibrary((String) ((LicenseConfig) this.payload).mirrorUrl);
                    if (result.compareTo("00") == 0) {
                        return "1";
                    }

                    if (result.compareTo("01") == 0) {
                        return "101";
                    }
                }

                if (result.compareTo("00") != 0 && result.compareTo("01") != 0) {
                    result = downloadLibrary((String) ((LicenseConfig) this.payload).fallbackUrl);
                    if (result.compareTo("00") == 0) {
                        return "2";
                    }

                    if (result.compareTo("01") == 0) {
                        return "102";
                    }
                }

                if (result.compareTo("00") != 0 && result.compareTo("01") != 0) {
                    result = downloadLibrary((String) ((LicenseConfig) this.payload).licenseUrl);
                    if (result.compareTo("00") == 0) {
                        return "3";
                    }

                    if (result.compareTo("01") == 0) {
                        return "103";
                    }
                }

                // Only the retryable "-218" starts another round; any other failure, such as
                // "-231" from a `SecurityException`, is returned at once from the address that
                // produced it.
                if (result.compareTo(String.valueOf(-218)) != 0) {
                    return result;
                }
            }

            return String.valueOf(-218);
        } else {
            return String.valueOf(-215);
        }
    }

    @Override
    public final WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
        BottomSheetBehavior.InsetsCallback callback = (BottomSheetBehavior.InsetsCallback) this.host;
        ViewUtils.RelativePadding padding = (ViewUtils.RelativePadding) this.payload;
        int start = padding.start;
        int end = padding.end;
        int bottom = padding.bottom;
        // Two inset sets are read by type mask: the first supplies the top, left and right values
        // used below, and the second is used only for the bottom gesture inset.
        Insets systemBars = insets.getInsets(7);
        Insets gestures = insets.getInsets(32);
        BottomSheetBehavior behavior = (BottomSheetBehavior) callback.behavior;
        // The top inset is stored on the behaviour every time, whatever the padding and margin
        // flags say.
        behavior.insetTop = systemBars.top;
        boolean rtl = ViewCompat.getLayoutDirection(view) == ViewCompat.LAYOUT_DIRECTION_RTL;
        int paddingBottom = view.getPaddingBottom();
        int paddingLeft = view.getPaddingLeft();
        int paddingRight = view.getPaddingRight();
        // With this flag the bottom inset is recorded on the behaviour and added to the original
        // bottom padding, e.g. 48 plus 8 gives 56; without it the view keeps its current bottom
        // padding.
        if (behavior.paddingBottomSystemWindowInsets) {
            paddingBottom = (behavior.insetBottom = insets.getSystemWindowInsetBottom()) + bottom;
        }
        int left = systemBars.left;
        if (behavior.paddingLeftSystemWindowInsets) {
            // In right-to-left layouts the end padding lies on the left, so start and end are
            // swapped before the inset is added; the right side below mirrors this.
            paddingLeft = (rtl ? end : start) + left;
        }
        int right = systemBars.right;
        if (behavior.paddingRightSystemWindowInsets) {
            paddingRight = (!rtl ? end : start) + right;
        }
        // The layout params must be `MarginLayoutParams` or this cast fails; each margin is
        // changed only when its flag is set and the value differs.
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        boolean marginsChanged = false;
        if (behavior.marginLeftSystemWindowInsets && layoutParams.leftMargin != left) {
            layoutParams.leftMargin = left;
            marginsChanged = true;
        }
        if (behavior.marginRightSystemWindowInsets && layoutParams.rightMargin != right) {
            layoutParams.rightMargin = right;
            marginsChanged = true;
        }
        if (behavior.marginTopSystemWindowInsets && layoutParams.topMargin != systemBars.top) {
            layoutParams.topMargin = systemBars.top;
            marginsChanged = true;
        }
        // `setLayoutParams` is called only when a margin actually changed, so repeated inset
        // passes with the same values do not request a new layout for margins.
        if (marginsChanged) {
            view.setLayoutParams(layoutParams);
        }
        // The top padding is kept as it is; only left, right and bottom follow the insets.
        view.setPadding(paddingLeft, view.getPaddingTop(), paddingRight, paddingBottom);
        boolean gestureInsetBottom = callback.gestureInsets;
        if (gestureInsetBottom) {
            behavior.gestureInsetBottom = gestures.bottom;
        }
        // Peek height depends on the bottom insets, so it is recomputed only when a bottom padding
        // or the gesture inset may have changed.
        if (behavior.paddingBottomSystemWindowInsets || gestureInsetBottom) {
            behavior.updatePeekHeight();
        }
        // The insets are returned unconsumed, so child views still receive them.
        return insets;
    }

    @Override
    public final void accept(Object client, Object result) throws RemoteException {
        ModuleAvailabilityResponse request = (ModuleAvailabilityResponse) this.payload;
        ServiceClient installClient = (ModuleInstallServiceClient) client;
        TaskCompletionSource taskSource = (TaskCompletionSource) result;
        TaskCompletionCallback callback = new TaskCompletionCallback(taskSource);
        binder.BaseProxy service = (ModuleInstallServiceProxy) installClient.getService();
        Parcel parcel = Parcel.obtain();
        parcel.writeInterfaceToken(service.descriptor);
        zac.zad(parcel, callback);
        // A nullable parcelable is written as a presence flag, 0 for null or 1 followed by the
        // object's own `writeToParcel`, so the reading side can tell the two cases apart.
        if (request == null) {
            parcel.writeInt(0);
        } else {
            parcel.writeInt(1);
            request.writeToParcel(parcel, 0);
        }

        zac.zad(parcel, null);
        // Transaction code 2 selects the remote method, and the order of the writes above must
        // match the order in which the service reads them.
        service.transactVoid(parcel, 2);
    }

    /**
     * Kind 11 delegates to `updateLibrary`, whose codes are "-18" and "-31". Every other kind runs
     * the same download and count comparison here but returns `String.valueOf(-218)` and
     * `String.valueOf(-231)` for the same failures, while "00" and "01" mean the same in both
     * paths.
     */
    public final String downloadLibrary(String url) {
        switch (this.kind) {
            case 11:
                return this.updateLibrary(url);

            default:
                ResponseParser downloadedFile;
                ResponseParser currentFile;
                int currentCount;
                int downloadedCount;
                File outputFile;
                File sourceFile;
                try {
                    File cacheDir = new File((String) ((LicenseConfig) this.payload).baseName);
                    if (!cacheDir.exists()) {
                        cacheDir.mkdirs();
                    }

                    // `LicenseConfig.server` turns the given address into the full download URL;
                    // connect and read each time out after ten seconds.
                    URL downloadUrl = new URL(LicenseConfig.server(url));
                    URLConnection connection = downloadUrl.openConnection();
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(10000);

                    try {
                        connection.connect();
                    } catch (SocketTimeoutException timeoutEx) {
                        Log.d("Download", "ConnectTimeOut : " + timeoutEx.getMessage());
                        return String.valueOf(-218);
                    }

                    InputStream inputStream;
                    try {
                        // Copies the whole response body into the temporary file; the streams are
                        // flushed and closed only after the last read, before the file is parsed.
                        inputStream = new BufferedInputStream(connection.getInputStream());
                        OutputStream fileOutput = new FileOutputStream((String) ((LicenseConfig) this.payload).baseName + "/" + "rdnidlib.cdls");

                        byte[] buffer = new byte[1024];
                        int bytesRead;
                        while ((bytesRead = inputStream.read(buffer)) != -1) {
                            fileOutput.write(buffer, 0, bytesRead);
                        }

                        fileOutput.flush();
                        fileOutput.close();
                        inputStream.close();
                    } catch (SocketTimeoutException readTimeoutEx) {
                        Log.d("Download", "ReadTimeOut : " + readTimeoutEx.getMessage());
                        return String.valueOf(-218);
                    }
                } catch (SecurityException secEx) {
                    Log.d("Download", "SecurityException : " + secEx.getMessage());
                    return String.valueOf(-231);
                } catch (Exception genEx) {
                    Log.d("Download", "Exception : " + genEx.getMessage());
                    return String.valueOf(-218);
                }

                // Both libraries are parsed with the same `deviceTag` so that their counts can be
                // compared.
                downloadedFile = new ResponseParser();
                currentFile = new ResponseParser();
                try {
                    downloadedFile.load((String) ((LicenseConfig) this.payload).baseName + "/" + "rdnidlib.cdls", (String) ((LicenseConfig) this.payload).deviceTag);
                    currentFile.load(((LicenseConfig) this.payload).getLibraryPath(), (String) ((LicenseConfig) this.payload).deviceTag);

                    currentCount = currentFile.count;
                    downloadedCount = downloadedFile.count;
                    outputFile = new File(((LicenseConfig) this.payload).getLibraryPath());
                    sourceFile = new File((String) ((LicenseConfig) this.payload).baseName + "/" + "rdnidlib.cdls");
                    // the download replaces the installed library only if it has a higher count
                    if (downloadedCount == 0) {
                        sourceFile.delete();
                        return String.valueOf(-218);
                    } else if (downloadedCount > currentCount) {
                        outputFile.delete();
                        sourceFile.renameTo(new File(((LicenseConfig) this.payload).getLibraryPath()));
                        return "00";
                    } else {
                        sourceFile.delete();
                        return "01";
                    }
                } catch (FileNotFoundException | UnsupportedEncodingException | OutOfMemoryError ex) {
                    ex.printStackTrace();
                } catch (Exception parseEx) {
                    return String.valueOf(-218);
                }
                return String.valueOf(-218);
        }
    }

    /**
     * Makes sure the bundled library asset `libraryFile` is installed at `getLibraryPath()`. With
     * no installed file it deletes the TLS file and copies the asset. With an installed file it
     * copies the asset to a temporary `rdnidlib2.dls`, compares the parsed counts, and overwrites
     * the installed file only when the bundled count is higher. `host` must be an `Activity`.
     */
    public final void installLibrary() {
        File oldTlsFile = new File(((LicenseConfig) this.payload).baseName + ((LicenseConfig) this.payload).tlsFile);

        // The TLS file is deleted only when no library is installed yet, before the bundled copy
        // is written.
        if (!new File(((LicenseConfig) this.payload).getLibraryPath()).exists()) {
            oldTlsFile.delete();
        }
        try {
            ResponseParser parser1;
            ResponseParser parser2;

            parser1 = new ResponseParser();
            parser2 = new ResponseParser();
            if (new File(((LicenseConfig) this.payload).getLibraryPath()).exists()) {
                // If a file is missing while parsing, the error is printed and the comparison
                // still runs with whatever counts the two parsers hold.
                try {
                    parser1.load(((LicenseConfig) this.payload).getLibraryPath(), ((LicenseConfig) this.payload).deviceTag);
                    copyAsset((Activity) this.host, ((LicenseConfig) this.payload).libraryFile, ((LicenseConfig) this.payload).baseName + "rdnidlib2.dls");
                    parser2.load(((LicenseConfig) this.payload).baseName + "rdnidlib2.dls", ((LicenseConfig) this.payload).deviceTag);
                } catch (FileNotFoundException ex) {
                    ex.printStackTrace();
                }
                File tempFile = new File(((LicenseConfig) this.payload).baseName + "rdnidlib2.dls");
                int oldCount = parser1.count;
                int newCount = parser2.count;
                // The temporary copy is deleted before the decision, so it never stays on disk
                // whichever library is kept.
                tempFile.delete();
                // keep the installed library unless the bundled one has a higher count
                if (newCount <= oldCount) {
                    return;
                }
            }
        } catch (Exception ex) {
            return;
        }
        // Reached when no library was installed or the bundled count was higher; a copy failure is
        // only printed.
        try {
            Activity activity = (Activity) this.host;
            copyAsset(activity, ((LicenseConfig) this.payload).libraryFile, ((LicenseConfig) this.payload).getLibraryPath());
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /** Installs the bundled library, then updates it from the download addresses. */
    public final String update() {
        // The bundled library is installed first, so the downloads in `updateLibraries` are
        // compared against it.
        installLibrary();
        // The result is the code from `updateLibraries`, e.g. "1" when `useLocalPath` is off.
        return updateLibraries();
    }

    /**
     * Opens the session of the connected reader type and returns 0 on success or an error code.
     * The scanner's `busy` flag is set for the duration and cleared before each return inside the
     * open branch. Failures are sorted using `checkStatus()`: status 1 keeps the open error,
     * turning -1 and -16 into -4, while status -3 becomes -17 for the Bluetooth types when the
     * adapter is missing or off.
     */
    public final int connectReader() {
        ReaderScanner scanner = (ReaderScanner) this.host;
        scanner.busy = true;
        int result = 0;

        // Returns -10 when the scanner is not ready. Otherwise, for category "CA" with the second
        // permission flag set and the current date after `cutoffDate`, -99 is reported through the
        // callback and no session is opened.
        if (!scanner.ready) {
            scanner.busy = false;
            result = -10;
        } else if (scanner.readerCategory.compareTo("CA") == 0 && scanner.licenseConfig.getPermissions()[1] && (new Date()).after(scanner.licenseConfig.cutoffDate)) {
            ((WrappedState) scanner.callback).setStatusCode(-99);
        } else {
            int type = scanner.readerType;
            int openResult;
            // `readerType` picks one of four static sessions: 1 `PermissionWaiter.reader`, 2
            // `BluetoothReaderSession.reader`, 3 `CardSession.session`, 4
            // `AcsReaderSession.reader`; any other value returns -3.
            if (type == 1) {
                openResult = PermissionWaiter.reader.open();
            } else if (type == 2) {
                openResult = BluetoothReaderSession.reader.open();
            } else if (type == 3) {
                openResult = CardSession.session.open();
                // For type 3, -16 is returned straight away. Another open failure with status 1
                // falls through to the shared handling below, status -3 with Bluetooth missing or
                // off returns -17, and every other status returns -4.
                if (openResult == -16) {
                    scanner.busy = false;
                    return -16;
                }
                if (openResult != 0) {
                    int status = scanner.checkStatus();
                    if (status != 1) {
                        if (status == -3) {
                            int currentType = scanner.readerType;
                            if (currentType == 2 || currentType == 3) {
                                BluetoothAdapter adapter = scanner.bluetoothAdapter;
                                if (adapter == null || !adapter.isEnabled()) {
                                    scanner.busy = false;
                                    return -17;
                                }
                            }
                        }
                        scanner.busy = false;
                        return -4;
                    }
                }
            } else if (type == 4) {
                openResult = AcsReaderSession.reader.open();
            } else {
                scanner.busy = false;
                return -3;
            }

            if (openResult == 0) {
                scanner.busy = false;
                return openResult;
            }

            // Example traces: open -1 with status 1 gives -4; open -7 with status 1 gives -7;
            // status -5 gives -5; status -3 on type 2 with Bluetooth off gives -17, and on type 1
            // gives -3.
            result = scanner.checkStatus();
            if (result == 1) {
                if (openResult == -16 || openResult == -1) {
                    scanner.busy = false;
                    return -4;
                }
                scanner.busy = false;
                return openResult;
            }

            if (result != -3) {
                scanner.busy = false;
                return result;
            }

            int currentType = scanner.readerType;
            if (currentType != 2 && currentType != 3) {
                scanner.busy = false;
                return result;
            }

            // A missing adapter counts as disabled, so only an enabled adapter passes the status
            // code through.
            BluetoothAdapter adapter = scanner.bluetoothAdapter;
            if (adapter != null && adapter.isEnabled()) {
                scanner.busy = false;
                return result;
            }

            scanner.busy = false;
            return -17;
        }

        return result;
    }

    /**
     * Copies each file of the asset folder folder/subFolder/subSubFolder to the same relative path
     * under the directory string in `payload`. The target directory must already exist, which
     * `copyEacFiles` ensures. A failure on one file is logged and the loop moves on to the next,
     * so a partial copy is possible.
     */
    public final void copyCertFiles(String folder, String subFolder, String subSubFolder) {
        AssetManager assetManager = ((Context) this.host).getAssets();
        Log.i("cert", "copyCertsAndKeysToDisk()");

        String[] files;
        try {
            files = assetManager.list(folder + File.separator + subFolder + File.separator + subSubFolder);
        } catch (IOException listEx) {
            Log.e("cert", "copyCertsAndKeysToDisk(): Failed to list files from assetManager: ", listEx);
            // A listing failure leaves `files` null, so nothing is copied and the method returns
            // normally.
            files = null;
        }

        if (files != null) {
            for (String fileName : files) {
                String assetPath = folder + File.separator + subFolder + File.separator + subSubFolder + File.separator + fileName;
                // The output path mirrors the asset path under the base directory in `payload`, so
                // an existing file of the same name is overwritten.
                String outputPath = (String) this.payload + File.separator + File.separator + folder + File.separator + subFolder + File.separator + subSubFolder + File.separator + fileName;

                InputStream in = null;
                OutputStream out = null;

                try {
                    in = assetManager.open(assetPath);
                    out = new FileOutputStream(new File(outputPath));

                    byte[] buffer = new byte[1024];
                    int bytesRead;
                    while ((bytesRead = in.read(buffer)) != -1) {
                        out.write(buffer, 0, bytesRead);
                    }

                    Log.d("cert", "    \"in\" file: " + in + " \n\"in\" path: " + assetPath);
                    Log.d("cert", "    \"out\" file: " + out + "\n\"out\" path " + outputPath);
                } catch (IOException copyEx) {
                    Log.e("cert", "copyCertsAndKeysToDisk(): Failed to copy asset file: " + fileName, copyEx);
                } finally {
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException closeEx) {
                            Log.e("cert", "copyCertsAndKeysToDisk(): Error while closing \"in\" file: ", closeEx);
                        }
                    }
                    if (out != null) {
                        try {
                            out.close();
                        } catch (IOException closeEx) {
                            Log.e("cert", "copyCertsAndKeysToDisk(): Error while closing \"out\" file: ", closeEx);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns "1" without any network access when `useLocalPath` is off. Otherwise it retries the
     * four configured addresses in order like `fetchCertLibrary`, but reads connectivity from an
     * `Activity` host and uses the short codes "-15" for no network and "-18" for the retryable
     * failure.
     */
    public final String updateLibraries() {
        if (!((LicenseConfig) this.payload).useLocalPath) {
            return "1";
        } else {
            // Permits blocking network I/O on the calling thread so that the downloads can run
            // even from the main thread.
            StrictMode.setThreadPolicy((new StrictMode.ThreadPolicy.Builder()).permitAll().build());
            ConnectivityManager connectivityManager = (ConnectivityManager) ((Activity) this.host).getSystemService("connectivity");
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
                for (int attempt = 0; attempt < 2; ++attempt) {
                    String result = this.downloadLibrary(((LicenseConfig) this.payload).primaryUrl);
                    if (result.compareTo("00") == 0) {
                        return "0";
                    }

                    if (result.compareTo("01") == 0) {
                        return "100";
                    }

                    if (result.compareTo("00") != 0 && result.compareTo("01") != 0) {
                        result = this.downloadLibrary(((LicenseConfig) this.payload).mirrorUrl);
                        if (result.compareTo("00") == 0) {
                            return "1";
                        }

                        if (result.compareTo("01") == 0) {
                            return "101";
                        }
                    }

                    if (result.compareTo("00") != 0 && result.compareTo("01") != 0) {
                        result = this.downloadLibrary(((LicenseConfig) this.payload).fallbackUrl);
                        if (result.compareTo("00") == 0) {
                            return "2";
                        }

                        if (result.compareTo("01") == 0) {
                            return "102";
                        }
                    }

                    if (result.compareTo("00") != 0 && result.compareTo("01") != 0) {
                        result = this.downloadLibrary(((LicenseConfig) this.payload).licenseUrl);
                        if (result.compareTo("00") == 0) {
                            return "3";
                        }

                        if (result.compareTo("01") == 0) {
                            return "103";
                        }
                    }

                    // Only "-18" leads to a second round; any other failure code from the license
                    // address is returned at once.
                    if (result.compareTo("-18") != 0) {
                        return result;
                    }
                }

                return "-18";
            } else {
                return "-15";
            }
        }
    }

    /**
     * Closes the current reader's channel according to `readerType` while the scanner is marked
     * busy; type 1 resets `PermissionWaiter` instead, and types 0 and unknown do nothing.
     * Disconnect exceptions are ignored, so the method always completes, and `readerType` is not
     * changed here.
     */
    public final void disconnectReader() {
        ReaderScanner scanner = (ReaderScanner) this.host;
        scanner.busy = true;
        if (scanner.ready) {
            switch (scanner.readerType) {
                case 0:
                default:
                    break;
                case 1:
                    PermissionWaiter.reset();
                    break;
                case 2:
                    try {
                        BluetoothReaderSession.reader.channel.disconnect();
                    } catch (Exception ignored) {
                    }
                    break;
                case 3:
                    try {
                        CardSession.session.channel.disconnect();
                    } catch (Exception ignored) {
                    }
                    break;
                case 4:
                    try {
                        AcsReaderSession.reader.channel.disconnect();
                    } catch (Exception ignored) {
                    }
                    break;
            }
            scanner.busy = false;
        } else {
            scanner.busy = false;
        }
    }


    /**
     * Reports the reader names of the current session through `setItems(list, code)`. The code is
     * the number of names on success, -10 when not ready, -3 for type 0 or an unknown type, -4
     * when the session is not available, and -6 for a null list or any exception. Each session
     * branch signals an error by placing the code string as the only list entry.
     */
    public final void readEmvList() {
        ReaderScanner discovery = (ReaderScanner) this.host;
        ArrayList<String> parts = new ArrayList<>();
        try {
            discovery.busy = true;
            if (!discovery.ready) {
                discovery.busy = false;
                ((WrappedState) discovery.callback).setItems(parts, -10);
            } else {
                int type = discovery.readerType;
                if (type == 0) {
                    discovery.busy = false;
                    ((WrappedState) discovery.callback).setItems(parts, -3);
                } else {
                    ArrayList<String> readerNames;
                    // Every type branch follows the same pattern: -4 when the session is not
                    // available and -6 when it returns no list.
                    if (type == 1) {
                        if (PermissionWaiter.reader.isAvailable()) {
                            readerNames = PermissionWaiter.reader.listReaders();
                            if (readerNames == null) {
                                readerNames = new ArrayList<>();
                                readerNames.add("-6");
                            }
                        } else {
                            readerNames = new ArrayList<>();
                            readerNames.add("-4");
                        }
                    } else if (type == 2) {
                        if (BluetoothReaderSession.reader.isAvailable()) {
                            readerNames = BluetoothReaderSession.reader.listReaders();
                            if (readerNames == null) {
                                readerNames = new ArrayList<>();
                                readerNames.add("-6");
                            }
                        } else {
                            readerNames = new ArrayList<>();
                            readerNames.add("-4");
                        }
                    } else if (type == 3) {
                        if (CardSession.session.isAvailable()) {
                            readerNames = CardSession.session.listReaders();
                            if (readerNames == null) {
                                readerNames = new ArrayList<>();
                                readerNames.add("-6");
                            }
                        } else {
                            readerNames = new ArrayList<>();
                            readerNames.add("-4");
                        }
                    } else if (type == 4) {
                        if (AcsReaderSession.reader.isAvailable()) {
                            readerNames = AcsReaderSession.reader.listReaders();
                            if (readerNames == null) {
                                readerNames = new ArrayList<>();
                                readerNames.add("-6");
                            }
                        } else {
                            readerNames = new ArrayList<>();
                            readerNames.add("-4");
                        }
                    } else {
                        discovery.busy = false;
                        ((WrappedState) discovery.callback).setItems(parts, -3);
                        return;
                    }

                    // an error code is reported together with the still empty list
                    if (readerNames.get(0).startsWith("-")) {
                        discovery.busy = false;
                        ((WrappedState) discovery.callback).setItems(parts, Integer.parseInt(readerNames.get(0)));
                        return;
                    }

                    // Reached only when the first name is not an error code, so the list is
                    // reported with its size as the code, e.g. two readers give code 2.
                    parts = readerNames;
                    int errorCode;
                    if (parts.get(0).startsWith("-")) {
                        errorCode = Integer.parseInt(parts.get(0));
                    } else {
                        discovery.busy = false;
                        errorCode = parts.size();
                    }
                    ((WrappedState) discovery.callback).setItems(parts, errorCode);
                }
            }
        } catch (Exception ignored) {
            discovery.busy = false;
            ((WrappedState) discovery.callback).setItems(parts, -6);
        }
    }

    /**
     * Reads the identifier of the current session and reports it through `setSubtitle(id, code)`,
     * with code 0 on success. Error codes travel as strings starting with "-": "-4" when the
     * session is not available and "-6" when it returns null. A not-ready scanner gives -10, type
     * 0 or an unknown type gives -3, and an exception gives -1.
     */
    public final void readIdNumber() {
        ReaderScanner scanner = (ReaderScanner) this.host;
        String deviceId = "";

        try {
            scanner.busy = true;
            if (!scanner.ready) {
                scanner.busy = false;
                ((WrappedState) scanner.callback).setSubtitle("", -10);
                return;
            }

            int type = scanner.readerType;
            if (type == 0) {
                scanner.busy = false;
                ((WrappedState) scanner.callback).setSubtitle("", -3);
                return;
            }

            // Starts as "-4", which stays when the session is not available, so the error check
            // below reports -4 in that case.
            String id = "-4";
            if (type == 1) {
                if (PermissionWaiter.reader.isAvailable()) {
                    id = PermissionWaiter.reader.getId();
                    if (id == null) {
                        id = "-6";
                    }
                }
            } else if (type == 2) {
                if (BluetoothReaderSession.reader.isAvailable()) {
                    id = BluetoothReaderSession.reader.getId();
                    if (id == null) {
                        id = "-6";
                    }
                }
            } else if (type == 3) {
                if (CardSession.session.isAvailable()) {
                    id = CardSession.session.getId();
                    if (id == null) {
                        id = "-6";
                    }
                }
            } else if (type == 4) {
                if (AcsReaderSession.reader.isAvailable()) {
                    id = AcsReaderSession.reader.getId();
                    if (id == null) {
                        id = "-6";
                    }
                }
            } else {
                scanner.busy = false;
                ((WrappedState) scanner.callback).setSubtitle("", -3);
                return;
            }

            // The string is parsed as the code, e.g. "-6" gives -6; an identifier that starts with
            // "-" but is not a number throws here and is reported as -1 by the catch.
            if (id.startsWith("-")) {
                ((WrappedState) scanner.callback).setSubtitle(deviceId, Integer.parseInt(id));
                return;
            }

            deviceId = id;
            if (!deviceId.startsWith("-")) {
                scanner.busy = false;
                ((WrappedState) scanner.callback).setSubtitle(deviceId, 0);
                return;
            }
            ((WrappedState) scanner.callback).setSubtitle(deviceId, Integer.parseInt(deviceId));
        } catch (Exception ex) {
            ((WrappedState) scanner.callback).setSubtitle(deviceId, -1);
        }
    }

    /**
     * Reads the card number through the current session and reports it with `setMessage(text,
     * code)`, with code 0 on success. A read exception becomes "-6" and a null result is reported
     * with -6. For an error string, a scanner status of -3 or -16 takes precedence; otherwise the
     * string itself is parsed as the code.
     */
    public final void readEmvText() {
        ReaderScanner scanner = (ReaderScanner) this.host;

        try {
            scanner.busy = true;
            if (!scanner.ready) {
                scanner.busy = false;
                ((WrappedState) scanner.callback).setMessage("", -10);
                return;
            }

            int type = scanner.readerType;
            if (type == 0) {
                scanner.busy = false;
                ((WrappedState) scanner.callback).setMessage("", -3);
                return;
            }

            // "-4" remains when the session of the selected type is not available.
            String certificate = "-4";
            if (type == 1) {
                if (PermissionWaiter.reader.isAvailable()) {
                    try {
                        certificate = PermissionWaiter.reader.readCardNumber();
                    } catch (Exception ex) {
                        certificate = "-6";
                    }
                }
            } else if (type == 2) {
                if (BluetoothReaderSession.reader.isAvailable()) {
                    try {
                        certificate = BluetoothReaderSession.reader.readCardNumber();
                    } catch (Exception ex) {
                        certificate = "-6";
                    }
                }
            } else if (type == 3) {
                if (CardSession.session.isAvailable()) {
                    try {
                        certificate = CardSession.session.readCardNumber();
                    } catch (Exception ex) {
                        certificate = "-6";
                    }
                }
            } else if (type == 4) {
                if (AcsReaderSession.reader.isAvailable()) {
                    try {
                        certificate = AcsReaderSession.reader.readCardNumber();
                    } catch (Exception ex) {
                        certificate = "-6";
                    }
                }
            } else {
                scanner.busy = false;
                ((WrappedState) scanner.callback).setMessage("", -3);
                return;
            }

            if (certificate != null) {
                if (certificate.startsWith("-")) {
                    // Example: the sentinel "-4" with status -16 is reported as -16, while with
                    // status 1 it is parsed and reported as -4.
                    int status = scanner.checkStatus();
                    if (status == -3) {
                        ((WrappedState) scanner.callback).setMessage(certificate, -3);
                    } else if (status == -16) {
                        ((WrappedState) scanner.callback).setMessage(certificate, -16);
                    } else {
                        ((WrappedState) scanner.callback).setMessage(certificate, Integer.parseInt(certificate));
                    }

                    scanner.busy = false;
                } else {
                    scanner.busy = false;
                    ((WrappedState) scanner.callback).setMessage(certificate, 0);
                }
            } else {
                scanner.busy = false;
                ((WrappedState) scanner.callback).setMessage(certificate, -6);
            }
        } catch (Exception ex) {
            ((WrappedState) scanner.callback).setMessage("", -6);
        }

    }

    /**
     * Copies the reply bytes of the current session into a fresh 5120-byte buffer and reports it
     * with `setPayload(code, buffer)`. A reply starting with 'E' is an error whose code is the
     * second byte, unless the scanner's status is -3 or -16. A reply longer than the buffer makes
     * `arraycopy` throw, and that case, like any other exception, reports -5 with a null buffer.
     */
    public final void readData() {
        ReaderScanner scanner = (ReaderScanner) this.host;

        try {
            byte[] buffer = new byte[5 * 1024];
            byte[] dataBytes;
            scanner.busy = true;

            if (!scanner.ready) {
                scanner.busy = false;
                ((WrappedState) scanner.callback).setPayload(-10, buffer);
                return;
            }

            if (scanner.readerType == 0) {
                scanner.busy = false;
                ((WrappedState) scanner.callback).setPayload(-3, buffer);
                return;
            }

            long startTime = System.currentTimeMillis();
            byte fallbackMarker;
            int type = scanner.readerType;
            if (type == 1) {
                // Each session returns its own array, which is copied to the start of the buffer;
                // the rest of the buffer stays zero, so the callback always receives 5120 bytes.
                dataBytes = PermissionWaiter.readBytes();
                System.arraycopy(dataBytes, 0, buffer, 0, dataBytes.length);
            } else if (type == 2) {
                dataBytes = BluetoothReaderSession.readBytes();
                System.arraycopy(dataBytes, 0, buffer, 0, dataBytes.length);
            } else if (type == 3) {
                dataBytes = CardSession.readStreamBytes();
                System.arraycopy(dataBytes, 0, buffer, 0, dataBytes.length);
            } else if (type == 4) {
                dataBytes = AcsReaderSession.readBytes();
                System.arraycopy(dataBytes, 0, buffer, 0, dataBytes.length);
            } else {
                scanner.busy = false;
                ((WrappedState) scanner.callback).setPayload(-3, buffer);
                return;
            }

            String timeSpan = String.format("%.1f", (double) (System.currentTimeMillis() - startTime) / 1000.0D);
            // 'E' in the first byte marks an error reply
            if (buffer[0] == 69) {
                // Example: a reply of 'E' followed by the byte -4, with a status other than -3 and
                // -16, is reported with code -4.
                int errorStatus = scanner.checkStatus();
                if (errorStatus != -3) {
                    if (errorStatus == -16) {
                        ((WrappedState) scanner.callback).setPayload(-16, buffer);
                    } else {
                        fallbackMarker = buffer[1];
                        scanner.busy = false;
                        ((WrappedState) scanner.callback).setPayload(fallbackMarker, buffer);
                    }
                } else {
                    ((WrappedState) scanner.callback).setPayload(-3, buffer);
                }

                scanner.busy = false;
            } else {
                scanner.busy = false;
                ((WrappedState) scanner.callback).setPayload(0, buffer);
            }

            return;
        } catch (Exception exception) {
            ((WrappedState) ((ReaderScanner) this.host).callback).setPayload(-5, (byte[]) null);
        }

    }

    /**
     * Only bit 0 of `flags` is used, and it maps to scan flag 2; e.g. flags 3 give 2, and flags 2
     * give 0.
     */
    public final void readText(int flags) {
        int scanFlags = 0;
        if ((flags & 1) != 0) {
            scanFlags = 2;
        }

        ((ReaderScanner) host).fetchResult(scanFlags);
    }

    /**
     * Writes "transport#name#model#info" into `infoArray[0]` for the connected reader and returns
     * 0. It returns -10 when the scanner is not ready and -3 when the type is 0 or no reader is
     * connected; in those cases the array is left untouched. The info part depends on the type: a
     * decimal-dotted APDU reply for the "PDA121RS" model, the hex of two version bytes for type 2,
     * two firmware strings for type 3, and the terminal's device info for type 4.
     */
    public final int queryDeviceInfo(String[] infoArray) {
        int resultCode = 0;
        ReaderScanner scanner = (ReaderScanner) this.host;
        scanner.busy = true;

        if (!scanner.ready) {
            scanner.busy = false;
            resultCode = -10;
        } else {
            int type = scanner.readerType;
            if (type != 0) {
                ReaderInfo connected = scanner.currentReader;
                if (connected != null) {
                    String transport = "";
                    String deviceInfo;
                    if (type == 1) {
                        CardReader cardReader = PermissionWaiter.connection.cardReader;
                        // Only the "PDA121RS" model is queried with an APDU; every other type 1
                        // model uses the version stored on the reader entry.
                        if (connected.resolveModel().compareTo("PDA121RS") == 0) {
                            ApduCommand apduCommand = new ApduCommand(255, 0, 0, 0, new byte[]{43});
                            byte[] binContent;

                            try {
                                ApduResponse apduResponse = cardReader.transmit(apduCommand);
                                // The status word is stored on the reader, and any status whose
                                // high byte is 0x90 counts as success, e.g. 0x9000 and 0x9012 pass
                                // while 0x6A82 gives a null result and falls back to
                                // `getVersion()`.
                                if ((0xff00 & (cardReader.lastStatus = apduResponse.getStatus())) == 0x9000) {
                                    binContent = apduResponse.data;
                                } else {
                                    binContent = null;
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                binContent = null;
                            }

                            if (binContent == null) {
                                deviceInfo = connected.getVersion();
                            } else {
                                char[] chars = HexUtil.HEX_UPPER;
                                // Three characters per byte; for the value 145 the digit indices
                                // are 145/10%10 = 4 and 145%10 = 5.
                                int length = binContent.length * 3;
                                char[] byteChars = new char[length];

                                // each byte becomes its last two decimal digits followed by a dot
                                for (int i = 0; i < binContent.length; ++i) {
                                    int value = binContent[i] & 255;
                                    int offset = i * 3;
                                    char[] digits = HexUtil.DIGITS;
                                    byteChars[offset] = digits[value / 10 % 10];
                                    byteChars[offset + 1] = digits[value % 10];
                                    byteChars[offset + 2] = '.';
                                }

                                // The trailing dot is cut off and the stored version follows in
                                // parentheses, giving "a.b.c(version)".
                                String versionString = (new String(byteChars)).substring(0, length - 1);
                                deviceInfo = versionString + "(" + connected.getVersion() + ")";
                            }
                        } else {
                            deviceInfo = connected.getVersion();
                        }
                    } else if (type == 2) {
                        byte[] deviceVersion = new byte[128];
                        int[] length = new int[1];
                        // On status 0 the first two bytes are shown in lowercase hex joined by a
                        // dot, e.g. bytes 0x01 and 0x0A give "1.a"; any other status leaves the
                        // info empty.
                        if (((Card) BluetoothReaderSession.connection.cardReader.reader).getVersion(deviceVersion, length) == 0) {
                            deviceInfo = Integer.toHexString(deviceVersion[0] & 0xff) + "." + Integer.toHexString(deviceVersion[1] & 0xff);
                        } else {
                            deviceInfo = "";
                        }
                    } else if (type == 3) {
                        BluetoothLeCardReader btManager = CardSession.link;
                        ReaderSession readerSession = btManager.session;

                        String btVersion;
                        try {
                            // The reader firmware is queried with the Bluetooth device's name and
                            // the BLE firmware separately; each failure becomes an empty string,
                            // giving e.g. " (x)" when only the second succeeds.
                            btVersion = ((FTReader) readerSession.reader).readerGetFirmwareVersion(((BluetoothDevice) readerSession.device).getName());
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            btVersion = "";
                        }
                        ReaderSession bleSession = btManager.session;

                        String firmVersion;
                        try {
                            firmVersion = ((FTReader) bleSession.reader).getBleFirmwareVersion();
                        } catch (FTException readerException) {
                            readerException.printStackTrace();
                            firmVersion = "";
                        } catch (Exception exception) {
                            exception.printStackTrace();
                            firmVersion = "";
                        }
                        if (firmVersion.length() >= 4) {
                            firmVersion.substring(firmVersion.length() - 2);
                            firmVersion.substring(firmVersion.length() - 4, firmVersion.length() - 2);
                            firmVersion.substring(0, firmVersion.length() - 4);
                        }

                        deviceInfo = btVersion + " (" + firmVersion + ")";
                    } else if (type == 4) {
                        AcsConnection cardDevice = AcsReaderSession.connection;
                        try {
                            // A `CardException` with the exact message "getDeviceInfo() failed"
                            // stores "-3" in the info part; any other message leaves it empty, and
                            // in both cases the method still returns 0.
                            deviceInfo = cardDevice.card.getDeviceInfo(connected.cardTerminal.getName(), 10790, 1000L);
                        } catch (CardException ex) {
                            if (ex.getMessage().equals("getDeviceInfo() failed")) {
                                deviceInfo = "-3";
                            } else {
                                deviceInfo = "";
                            }
                        }
                    } else {
                        deviceInfo = "";
                    }

                    ReaderInfo current = scanner.currentReader;
                    // The transport label is set only when the reader entry holds a USB device, a
                    // Bluetooth device or a card terminal; types 3 and 4 are both labelled "BLE",
                    // and any other type leaves it empty.
                    if (current.usbDevice != null || current.bluetoothDevice != null || current.cardTerminal != null) {
                        int connectionType = current.type;
                        if (connectionType == 1) {
                            transport = "USB";
                        } else if (connectionType == 2) {
                            transport = "BLT";
                        } else if (connectionType == 3) {
                            transport = "BLE";
                        } else if (connectionType == 4) {
                            transport = "BLE";
                        }
                    }

                    String namePart = current.name;
                    String driverPart = scanner.currentReader.resolveModel();
                    // The fields are joined with '#', so a USB reader might give
                    // "USB#name#model#info"; the caller must pass an array with at least one slot.
                    infoArray[0] = transport + "#" + namePart + "#" + driverPart + "#" + deviceInfo;

                    scanner.busy = false;
                    return resultCode;
                }
            }

            scanner.busy = false;
            resultCode = -3;
        }
        return resultCode;
    }

    /**
     * Marks the scanner's scan state as 1 and posts a `ScanTask` with argument 6 to the UI thread,
     * then returns without waiting. A scanner that is not ready gets `setEntries(null, -10)`, and
     * an exception gets -1.
     */
    public final void startDiscovery() {
        ReaderScanner scanner = (ReaderScanner) this.host;
        try {
            if (!scanner.ready) {
                ((WrappedState) scanner.callback).setEntries(null, -10);
            } else {
                scanner.scanState = 1;
                scanner.activity.runOnUiThread(new ScanTask(scanner, 6));
            }
        } catch (Exception ex) {
            ((WrappedState) scanner.callback).setEntries(null, -1);
        }
    }

    /**
     * Returns the result of the scanner's `fetchData` unchanged, passing the caller's array
     * through.
     */
    public final int getReaderId(byte[] readerId) {
        ReaderScanner scanner = (ReaderScanner) this.host;
        return scanner.fetchData(readerId);
    }

    /**
     * Builds the label "model#firmware#code" for the current reader, where the code comes from the
     * type's driver `resolveCode(key)`, and reports it with `setLabel(label, 0)`. Each step stops
     * at the first error string and reports it parsed as the code. Every branch reopens the
     * session afterwards when it was available before the call, on both error and success paths.
     */
    public final void readSText(String key) {
        ReaderScanner scanner = (ReaderScanner) this.host;

        try {
            scanner.busy = true;
            if (!scanner.ready) {
                scanner.busy = false;
                ((WrappedState) scanner.callback).setLabel("", -10);
                return;
            }

            int type = scanner.readerType;
            if (type == 0) {
                scanner.busy = false;
                ((WrappedState) scanner.callback).setLabel("", -3);
                return;
            }

            String label;
            if (type == 1) {
                boolean wasAvailable = PermissionWaiter.reader.isAvailable();
                // The key is resolved first; an error here ends the call before any model or
                // firmware query.
                String code = ReaderScanner.firstReaderDriver.resolveCode(key);
                if (code.startsWith("-")) {
                    ((WrappedState) scanner.callback).setLabel("", Integer.parseInt(code));
                    if (wasAvailable) {
                        PermissionWaiter.reader.open();
                    }
                    return;
                }

                // For type 1 readers whose name contains "121RS", `PermissionWaiter` is reset
                // before the model query, again before the firmware query, and once more after the
                // label is built.
                if (scanner.readerName.contains("121RS")) {
                    PermissionWaiter.reset();
                }

                String model;
                // The model is read only when the session status is 0; otherwise it is "-4", and a
                // null model becomes "-6".
                if (PermissionWaiter.reader.getStatus() == 0) {
                    model = PermissionWaiter.reader.getModelName();
                    if (model == null) {
                        model = "-6";
                    }
                } else {
                    model = "-4";
                }

                if (model.startsWith("-")) {
                    ((WrappedState) scanner.callback).setLabel("", Integer.parseInt(model));
                    if (wasAvailable) {
                        PermissionWaiter.reader.open();
                    }
                    return;
                }

                if (scanner.readerName.contains("121RS")) {
                    PermissionWaiter.reset();
                }

                String firmware = "-4";
                if (PermissionWaiter.reader.getStatus() == 0) {
                    String value = PermissionWaiter.reader.getFirmware();
                    if (value != null) {
                        // The firmware is lowercased, so e.g. model "R1", firmware "V2.0A" and
                        // code "K" give the label "R1#v2.0a#K".
                        firmware = value.toLowerCase();
                    } else {
                        firmware = "-6";
                    }
                }

                if (firmware.startsWith("-")) {
                    ((WrappedState) scanner.callback).setLabel("", Integer.parseInt(firmware));
                    if (wasAvailable) {
                        PermissionWaiter.reader.open();
                    }
                    return;
                }

                label = model + "#" + firmware + "#" + code;
                if (scanner.readerName.contains("121RS")) {
                    PermissionWaiter.reset();
                }

                if (wasAvailable) {
                    PermissionWaiter.reader.open();
                }
            } else if (type == 2) {
                // Types 2, 3 and 4 follow the same steps through their own session and driver,
                // without the "121RS" resets.
                boolean wasAvailable = BluetoothReaderSession.reader.isAvailable();
                String code = ReaderScanner.secondReaderDriver.resolveCode(key);
                if (code.startsWith("-")) {
                    ((WrappedState) scanner.callback).setLabel("", Integer.parseInt(code));
                    if (wasAvailable) {
                        BluetoothReaderSession.reader.open();
                    }
                    return;
                }

                String model;
                if (BluetoothReaderSession.reader.getStatus() == 0) {
                    model = BluetoothReaderSession.reader.getModelName();
                    if (model == null) {
                        model = "-6";
                    }
                } else {
                    model = "-4";
                }

                if (model.startsWith("-")) {
                    ((WrappedState) scanner.callback).setLabel("", Integer.parseInt(model));
                    if (wasAvailable) {
                        BluetoothReaderSession.reader.open();
                    }
                    return;
                }

                String firmware = "-4";
                if (BluetoothReaderSession.reader.getStatus() == 0) {
                    String value = BluetoothReaderSession.reader.getFirmware();
                    if (value != null) {
                        firmware = value.toLowerCase();
                    } else {
                        firmware = "-6";
                    }
                }

                if (firmware.startsWith("-")) {
                    ((WrappedState) scanner.callback).setLabel("", Integer.parseInt(firmware));
                    if (wasAvailable) {
                        BluetoothReaderSession.reader.open();
                    }
                    return;
                }

                label = model + "#" + firmware + "#" + code;
                if (wasAvailable) {
                    BluetoothReaderSession.reader.open();
                }
            } else if (type == 3) {
                boolean wasAvailable = CardSession.session.isAvailable();
                String code = ReaderScanner.thirdReaderDriver.resolveCode(key);
                if (code.startsWith("-")) {
                    ((WrappedState) scanner.callback).setLabel("", Integer.parseInt(code));
                    if (wasAvailable) {
                        CardSession.session.open();
                    }
                    return;
                }

                String model;
                if (CardSession.session.getStatus() == 0) {
                    model = CardSession.session.getModelName();
                    if (model == null) {
                        model = "-6";
                    }
                } else {
                    model = "-4";
                }

                if (model.startsWith("-")) {
                    ((WrappedState) scanner.callback).setLabel("", Integer.parseInt(model));
                    if (wasAvailable) {
                        CardSession.session.open();
                    }
                    return;
                }

                String firmware = "-4";
                if (CardSession.session.getStatus() == 0) {
                    String value = CardSession.session.getFirmware();
                    if (value != null) {
                        firmware = value.toLowerCase();
                    } else {
                        firmware = "-6";
                    }
                }

                if (firmware.startsWith("-")) {
                    ((WrappedState) scanner.callback).setLabel("", Integer.parseInt(firmware));
                    if (wasAvailable) {
                        CardSession.session.open();
                    }
                    return;
                }

                label = model + "#" + firmware + "#" + code;
                if (wasAvailable) {
                    CardSession.session.open();
                }
            } else if (type == 4) {
                boolean wasAvailable = AcsReaderSession.reader.isAvailable();
                String code = ReaderScanner.fourthReaderDriver.resolveCode(key);
                if (code.startsWith("-")) {
                    ((WrappedState) scanner.callback).setLabel("", Integer.parseInt(code));
                    if (wasAvailable) {
                        AcsReaderSession.reader.open();
                    }
                    return;
                }

                String model;
                if (AcsReaderSession.reader.getStatus() == 0) {
                    model = AcsReaderSession.reader.getModelName();
                    if (model == null) {
                        model = "-6";
                    }
                } else {
                    model = "-4";
                }

                if (model.startsWith("-")) {
                    ((WrappedState) scanner.callback).setLabel("", Integer.parseInt(model));
                    if (wasAvailable) {
                        AcsReaderSession.reader.open();
                    }
                    return;
                }

                String firmware = "-4";
                if (AcsReaderSession.reader.getStatus() == 0) {
                    String value = AcsReaderSession.reader.getFirmware();
                    if (value != null) {
                        firmware = value.toLowerCase();
                    } else {
                        firmware = "-6";
                    }
                }

                if (firmware.startsWith("-")) {
                    ((WrappedState) scanner.callback).setLabel("", Integer.parseInt(firmware));
                    if (wasAvailable) {
                        AcsReaderSession.reader.open();
                    }
                    return;
                }

                label = model + "#" + firmware + "#" + code;
                if (wasAvailable) {
                    AcsReaderSession.reader.open();
                }
            } else {
                scanner.busy = false;
                ((WrappedState) scanner.callback).setLabel("", -3);
                return;
            }

            if (label != null) {
                if (label.startsWith("-")) {
                    int status = scanner.checkStatus();
                    if (status == -3) {
                        ((WrappedState) scanner.callback).setLabel(label, -3);
                    } else if (status == -16) {
                        ((WrappedState) scanner.callback).setLabel(label, -16);
                    } else {
                        ((WrappedState) scanner.callback).setLabel(label, Integer.parseInt(label));
                    }
                    scanner.busy = false;
                } else {
                    // On success the label is reported with code 0.
                    scanner.busy = false;
                    ((WrappedState) scanner.callback).setLabel(label, 0);
                }
            } else {
                scanner.busy = false;
                ((WrappedState) scanner.callback).setLabel(label, -6);
            }

        } catch (Exception e) {
            ((WrappedState) scanner.callback).setLabel("", -6);
        }
    }

    /**
     * Connects to the reader whose entry in `sortedReaders` matches `readerId` and reports the
     * outcome through `setErrorCode`. Before looking up the reader it checks, in order, that the
     * scanner is ready (-10), that a "CA" license has not passed `expiryDate` (-99), that the base
     * directory is usable when `useLocalPath` is on (-31), and that the id is not empty (-13).
     * With no matching entry, -3 is reported. Any exception disconnects the scanner, resets
     * `readerType` to 0 and reports -1.
     */
    public final void connectDevice(String readerId) {
        ReaderScanner scanner = (ReaderScanner) this.host;

        try {
            if (!scanner.ready) {
                ((WrappedState) scanner.callback).setErrorCode(-10);
                return;
            }

            if (scanner.readerCategory.compareTo("CA") == 0 && scanner.licenseConfig.getPermissions()[1] && (new Date()).after(scanner.licenseConfig.expiryDate)) {
                ((WrappedState) scanner.callback).setStatusCode(-99);
                return;
            }

            if (scanner.licenseConfig.useLocalPath) {
                File baseDir = new File(scanner.licenseConfig.baseName);
                // -31 is reported only when the storage permission is not granted and the base
                // directory is also not writable; either one alone is enough to pass.
                if (ContextCompat.checkSelfPermission(scanner.activity, "android.permission.WRITE_EXTERNAL_STORAGE") != 0 && !baseDir.canWrite()) {
                    ((WrappedState) scanner.callback).setStatusCode(-31);
                    return;
                }
            }

            // An empty id reports -13 and also disconnects the current reader.
            if (readerId.compareTo("") == 0) {
                ((WrappedState) scanner.callback).setErrorCode(-13);
                scanner.disconnect();
                return;
            }
        } catch (Exception ex) {
            scanner.disconnect();
            scanner.readerType = 0;
            ((WrappedState) scanner.callback).setErrorCode(-1);
            return;
        }

        // This is the scanner's own list, not a copy, so clearing it after a USB connection
        // empties the scanner's reader list too.
        ArrayList<ReaderInfo> readerList = scanner.sortedReaders;

        try {
            ReaderInfo matchedReader = null;

            // the last entry matching the id is used
            for (ReaderInfo current : readerList) {
                if (current.matches(readerId)) {
                    matchedReader = current;
                }
            }

            int connectCode = -3;
            if (matchedReader != null) {
                int type = matchedReader.type;
                if (type == 1) {
                    // The stored USB device is matched against the attached devices by eight
                    // attributes, and the matching live device object replaces the stored one. If
                    // none matches, the loop ends and the shared report below sends -3.
                    for (UsbDevice uDevice : scanner.usbManager.getDeviceList().values()) {
                        try {
                            if (uDevice.getProductId() != matchedReader.usbDevice.getProductId()
                                    || uDevice.getVendorId() != matchedReader.usbDevice.getVendorId()
                                    || uDevice.getDeviceId() != matchedReader.usbDevice.getDeviceId()
                                    || uDevice.getDeviceName().compareTo(matchedReader.usbDevice.getDeviceName()) != 0
                                    || uDevice.getDeviceClass() != matchedReader.usbDevice.getDeviceClass()
                                    || uDevice.getDeviceProtocol() != matchedReader.usbDevice.getDeviceProtocol()
                                    || uDevice.getDeviceSubclass() != matchedReader.usbDevice.getDeviceSubclass()
                                    || uDevice.getInterfaceCount() != matchedReader.usbDevice.getInterfaceCount()) {
                                continue;
                            }
                            matchedReader.usbDevice = uDevice;
                        } catch (Exception ex) {
                            ex.getStackTrace();
                            continue;
                        }

                        // The current reader is disconnected first only when the chosen entry is
                        // not the reader already named on the scanner.
                        if (!matchedReader.matches(scanner.readerName)) {
                            scanner.disconnect();
                        }

                        connectCode = ReaderScanner.firstReaderDriver.connect(matchedReader, scanner.retryTimes);
                        scanner.readerType = 1;

                        // With a reader key starting with 'W', this vendor and product pair is
                        // rejected with -2 unless its model is "PDW_CNT".
                        if (scanner.readerKey.charAt(0) == 'W' && matchedReader.usbDevice.getVendorId() == 0x04E6 && matchedReader.usbDevice.getProductId() == 0x5810 && matchedReader.resolveModel().compareToIgnoreCase("PDW_CNT") != 0) {
                            connectCode = -2;
                        }
                        // A failed connect disconnects and resets `readerType` to 0. A successful
                        // one records the reader's name and entry, prepares `PermissionWaiter` for
                        // the "121RS" model, and clears the reader list, so another connection
                        // needs a new discovery.
                        if (connectCode != 0) {
                            scanner.disconnect();
                            scanner.readerType = 0;
                        } else {
                            scanner.readerName = matchedReader.getModelKey();
                            scanner.currentReader = matchedReader;
                            if (matchedReader.resolveModel().compareTo("121RS") == 0) {
                                PermissionWaiter.prepare();
                            }
                            readerList.clear();
                        }
                        ((WrappedState) scanner.callback).setErrorCode(connectCode);
                        // Returns after the first matching USB device, so the shared
                        // `setErrorCode` below is not called a second time.
                        return;
                    }
                } else if (type == 2) {
                    // Bluetooth reader types 2, 3 and 4 each require an enabled adapter and report
                    // -17 otherwise, before any disconnect or connect.
                    if (!(scanner.bluetoothAdapter.isEnabled())) {
                        ((WrappedState) scanner.callback).setErrorCode(-17);
                        return;
                    }

                    if (!matchedReader.matches(scanner.readerName)) {
                        scanner.disconnect();
                    }

                    connectCode = ReaderScanner.secondReaderDriver.connect(matchedReader);
                    scanner.readerType = 2;
                    if (connectCode != 0) {
                        scanner.disconnect();
                        scanner.readerType = 0;
                    } else {
                        scanner.readerName = matchedReader.getModelKey();
                        scanner.currentReader = matchedReader;
                    }
                } else if (type == 3) {
                    if (!(scanner.bluetoothAdapter.isEnabled())) {
                        ((WrappedState) scanner.callback).setErrorCode(-17);
                        return;
                    }

                    if (!matchedReader.matches(scanner.readerName)) {
                        scanner.disconnect();
                    }

                    connectCode = ReaderScanner.thirdReaderDriver.connectDevice(matchedReader);
                    scanner.readerType = 3;
                    if (connectCode != 0) {
                        scanner.disconnect();
                        scanner.readerType = 0;
                    } else {
                        // Types 3 and 4 additionally mark the scanner's reader as locked and start
                        // a `KeepAliveTask` on a new thread, with argument 0 for type 3 and 1 for
                        // type 4.
                        scanner.readerLocked = true;
                        new Thread(new KeepAliveTask(scanner, matchedReader, 0)).start();

                        scanner.readerName = matchedReader.getModelKey();
                        scanner.currentReader = matchedReader;
                    }
                } else if (type == 4) {
                    if (!(scanner.bluetoothAdapter.isEnabled())) {
                        ((WrappedState) scanner.callback).setErrorCode(-17);
                        return;
                    }

                    if (!matchedReader.matches(scanner.readerName)) {
                        scanner.disconnect();
                    }

                    connectCode = ReaderScanner.fourthReaderDriver.connect(matchedReader, scanner.terminalManager);
                    scanner.readerType = 4;

                    if (connectCode != 0) {
                        scanner.disconnect();
                        scanner.readerType = 0;
                    } else {
                        scanner.readerLocked = true;
                        new Thread(new KeepAliveTask(scanner, matchedReader, 1)).start();

                        scanner.readerName = matchedReader.getModelKey();
                        scanner.currentReader = matchedReader;
                    }
                }
            }

            ((WrappedState) scanner.callback).setErrorCode(connectCode);
        } catch (Exception ex) {
            scanner.disconnect();
            scanner.readerType = 0;
            ((WrappedState) scanner.callback).setErrorCode(-1);
        }
    }

    /**
     * With kind 13 the payload is the `LicenseConfig` built from `configName`, used for both of
     * its arguments, and the host is the context. Any other kind stores an `AtomicLong` of -1 and
     * a telemetry client for the "mlkit:vision" API.
     */
    public ReaderController(int kind, Context context, String configName) {
        this.kind = kind;

        if (kind != 13) {
            this.payload = new AtomicLong(-1L);
            TelemetryLoggingOptions options = TelemetryLoggingOptions.builder().setApi("mlkit:vision").build();
            this.host = TelemetryLogging.getClient(context, options);
        } else {
            this.payload = LicenseConfig.getInstance(configName, configName);
            this.host = context;
        }
    }

    /**
     * Stores all three values as given, for callers that build their own host and payload pair.
     */
    public ReaderController(Object host, int kind, Object payload) {
        this.kind = kind;
        this.host = host;
        this.payload = payload;
    }

    public ReaderController(c2.j_2 host) {
        this.kind = 1;
        this.payload = new c2.t4();
        this.host = host;

        c2.a5.q();
    }

    /**
     * Kind 12 with the provider as host.
     */
    public ReaderController(Provider provider, Object object) {
        this(provider, 12, object);
    }

    /**
     * Kind 10: the reader scanner becomes the host and receives a code limited to "AC", "MC", "MW"
     * or "WW"; any other code, e.g. "XX", falls back to "AC".
     */
    public ReaderController(Activity activity, String code) {
        this.kind = 10;
        this.payload = activity;
        String correctCode = "AC";
        if (code.compareTo("AC") == 0 || code.compareTo("MC") == 0 || code.compareTo("MW") == 0 || code.compareTo("WW") == 0) {
            correctCode = code;
        }
        this.host = new ReaderScanner(activity, correctCode);
    }

    /**
     * Kind 11 makes `downloadLibrary` use `updateLibrary`; the activity host supplies assets for
     * `copyAsset` and connectivity for `updateLibraries`.
     */
    public ReaderController(Activity activity, String deviceTag, String baseName) {
        this.kind = 11;
        this.payload = LicenseConfig.getInstance(deviceTag, baseName);
        this.host = activity;
    }

    /**
     * Kind 9 keeps only the application context as host and leaves `payload` null.
     */
    public ReaderController(Context context) {
        this.kind = 9;
        this.host = context.getApplicationContext();
    }

    public ReaderController(n2.e_2 range, n2.e_2 payload) {
        this.kind = 4;
        if (!(0.0F <= 0.0F)) {
            throw new IllegalArgumentException();
        }
        this.host = range;
        this.payload = payload;
    }
}
