/*
 * Routes Android broadcasts to one owner picked by an integer kind fixed at construction: a
 * connection watcher, an intent handler, the WebSocket service, the main activity, the Bluetooth
 * and USB reader scanner, a USB broadcast sender, or a USB permission waiter. For the service, the
 * broadcast's "action" extra names a finished command. Its result extras become a JSON reply sent
 * to the WebSocket that the "seq" extra looks up. For the activity, the same action names become
 * Messages posted to its worker handler, often after request options are copied onto activity
 * fields. Scanner broadcasts read and write shared scan flags, and the discovery-started,
 * device-found and discovery-finished cases depend on each other's updates.
 */
package app.reader.handler;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.usb.UsbDevice;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.json.JsonMapper;
import receiver.IntentHandler;
import org.java_websocket.WebSocket;
import idbox.BroadcastSender;
import passport.TextBuilder;
import app.bluetooth.scan.NotifyAdapterTask;
import app.bluetooth.scan.ReaderScanner;
import app.card.PermissionWaiter;
import app.card.ReaderInfo;
import app.card.ReaderItem;

import renmeren.ExtraData11;
import renmeren.ExtraData12;
import renmeren.ExtraData13;
import renmeren.ExtraData16;
import renmeren.IDWService;
import renmeren.MainActivity;
import renmeren.R;

/**
 * Broadcast receiver shared by several components; {@code kind} selects which
 * component {@code target} is and how the broadcast is handled.
 */
public final class MultiReceiver extends BroadcastReceiver {
    /**
     * Picks the branch of onReceive and so the type target is cast to. Kinds 0, 1, 3, 4, 5 and 6
     * each have their own branch. Every other value, 2 included, falls to the default branch,
     * which treats target as a PermissionWaiter.
     */
    public final int kind;
    /**
     * The owner that the chosen branch casts and updates. If kind and target do not match, the
     * first broadcast throws ClassCastException at the cast.
     */
    public final Object target;

    /**
     * Both fields are final, so one instance serves one owner, with one behaviour, for as long as
     * it stays registered.
     */
    public MultiReceiver(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    /**
     * Turns a result broadcast into a JSON reply for a WebSocket client. Most cases follow one
     * pattern: find the socket with service.getCallback(seq), return silently if it is null or
     * closed, replace missing string extras with empty strings, build a map whose Message is the
     * action name plus R (or E for progress events), and send it with serverTask.sendTo. A Jackson
     * serialisation failure is rethrown unchecked.
     */
    private void handleServiceIntent(Intent intent) {
        Log.d("LOGTIME_POC", "Service broadcast recieved: " + intent.getAction());
        Bundle extras = intent.getExtras();
        // A broadcast without extras stops here with NullPointerException and never reaches the
        // switch.
        Objects.requireNonNull(extras);
        Object owner = this.target;
        // A String switch throws NullPointerException when the action extra is missing. Unknown
        // action names reach the default case and are ignored.
        switch (extras.getString("action")) {
            case "GetReaderInfo": {
                IDWService service = (IDWService) owner;
                // The seq extra identifies the client request this result answers; 0 is used when
                // it is absent.
                WebSocket callback = service.getCallback(intent.getIntExtra("seq", 0));
                // If the client disconnected before the result arrived, the result is dropped and
                // nothing is sent.
                if (callback != null && callback.isOpen()) {
                    String readerInfo = intent.getStringExtra("ReaderInfo");
                    int status = intent.getIntExtra("Status", 0);
                    if (readerInfo == null) {
                        readerInfo = "";
                    }
                    // TextBuilder.newMap seeds the reply with its Message name, and the result
                    // fields are put after it.
                    Map<String, Object> map = TextBuilder.newMap("Message", "GetReaderInfoR");
                    map.put("Status", status);
                    map.put("ReaderInfo", readerInfo);
                    try {
                        // A new ObjectMapper is built for each reply. Status goes out as a JSON
                        // number and ReaderInfo as a string, empty when the extra was missing.
                        String json = new ObjectMapper().writeValueAsString(map);
                        service.serverTask.sendTo(callback, json);
                    } catch (JsonProcessingException e) {
                        throw new RuntimeException(e);
                    }
                }
                return;
            }
            // This is the largest reply. It carries the MRZ texts, three authentication results,
            // four ExtraData parcelables and two images. The images arrive as file names in the
            // service's private storage and are sent inline as Base64 text.
            case "ReadPassport": {
                IDWService service = (IDWService) owner;
                WebSocket callback = service.getCallback(intent.getIntExtra("seq", 0));
                if (callback != null && callback.isOpen()) {
                    String mrz = intent.getStringExtra("MRZ");
                    String eMrz = intent.getStringExtra("eMRZ");
                    String mrzText = intent.getStringExtra("MRZText");
                    String mrzCheckDigit = intent.getStringExtra("MRZCheckDigit");
                    String facePhotoFile = intent.getStringExtra("FacePhoto");
                    String pageWFile = intent.getStringExtra("PageW");
                    // The AccessControl extra is sent under the key AccessControlResult; a missing
                    // extra gives 0.
                    int accessControl = intent.getIntExtra("AccessControl", 0);
                    // Each parcelable extra is cast to its ExtraData type. An absent one is
                    // replaced by a default-constructed instance below, so the JSON holds an
                    // object under each of the four ExtraData keys.
                    ExtraData11 extra11 = (ExtraData11) intent.getParcelableExtra("ExtraData11");
                    ExtraData12 extra12 = (ExtraData12) intent.getParcelableExtra("ExtraData12");
                    ExtraData13 extra13 = (ExtraData13) intent.getParcelableExtra("ExtraData13");
                    ExtraData16 extra16 = (ExtraData16) intent.getParcelableExtra("ExtraData16");
                    // All three authentication results and Status default to 0 when the extra is
                    // absent.
                    int passiveAuthResult = intent.getIntExtra("PassiveAuthResult", 0);
                    int chipAuthResult = intent.getIntExtra("ChipAuthResult", 0);
                    int activeAuthResult = intent.getIntExtra("ActiveAuthResult", 0);
                    int status = intent.getIntExtra("Status", 0);
                    String pageW;
                    // compareTo("") != 0 tests for a non-empty name, so a null or empty PageW name
                    // both give an empty PageW string.
                    if (pageWFile != null && pageWFile.compareTo("") != 0) {
                        byte[] bytes;
                        // openFileInput opens the name inside the service's private files
                        // directory. The try-with-resources closes the stream on success and on
                        // failure.
                        try (InputStream stream = service.openFileInput(pageWFile)) {
                            // The buffer is sized from available() and filled by a single read
                            // call.
                            bytes = new byte[stream.available()];
                            stream.read(bytes);
                        } catch (IOException e) {
                            // A PageW file that cannot be read does not abort the reply. bytes
                            // stays null, PageW is sent as an empty string, and the rest of the
                            // passport data still goes out.
                            bytes = null;
                        }
                        if (bytes != null) {
                            // java.util.Base64 is available from API 26 (O). Older devices use
                            // android.util.Base64 with DEFAULT flags, which breaks lines every 76
                            // characters, while the java.util encoder adds no line breaks. Clients
                            // can therefore receive differently wrapped text from different
                            // devices.
                            pageW = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? Base64.getEncoder().encodeToString(bytes) : android.util.Base64.encodeToString(bytes, android.util.Base64.DEFAULT);
                        } else {
                            pageW = "";
                        }
                    } else {
                        pageW = "";
                    }
                    if (mrz == null) {
                        mrz = "";
                    }
                    if (eMrz == null) {
                        eMrz = "";
                    }
                    if (mrzText == null) {
                        mrzText = "";
                    }
                    if (mrzCheckDigit == null) {
                        mrzCheckDigit = "";
                    }
                    // Defaults for missing parcelables keep the ExtraData keys as objects rather
                    // than JSON null.
                    ExtraData11 extraData11 = extra11 == null ? new ExtraData11() : extra11;
                    ExtraData12 extraData12 = extra12 == null ? new ExtraData12() : extra12;
                    ExtraData13 extraData13 = extra13 == null ? new ExtraData13() : extra13;
                    ExtraData16 extraData16 = extra16 == null ? new ExtraData16() : extra16;
                    String facePhoto;
                    // Unlike PageW, an IOException on the face photo is rethrown unchecked. The
                    // receive call ends and the client gets no ReadPassportR at all.
                    if (facePhotoFile != null && facePhotoFile.compareTo("") != 0) {
                        byte[] bytes;
                        try (InputStream stream = service.openFileInput(facePhotoFile)) {
                            bytes = new byte[stream.available()];
                            stream.read(bytes);
                        } catch (IOException e) {
                            throw new RuntimeException(e);
                        }
                        facePhoto = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? Base64.getEncoder().encodeToString(bytes) : android.util.Base64.encodeToString(bytes, android.util.Base64.DEFAULT);
                    } else {
                        facePhoto = "";
                    }
                    // Keys match the request's result fields. The AccessControl extra is sent as
                    // AccessControlResult, and both images are Base64 strings or empty.
                    Map<String, Object> map = TextBuilder.newMap("Message", "ReadPassportR");
                    map.put("Status", status);
                    map.put("MRZ", mrz);
                    map.put("eMRZ", eMrz);
                    map.put("MRZText", mrzText);
                    map.put("MRZCheckDigit", mrzCheckDigit);
                    map.put("AccessControlResult", accessControl);
                    map.put("ExtraData11", extraData11);
                    map.put("ExtraData12", extraData12);
                    map.put("ExtraData13", extraData13);
                    map.put("ExtraData16", extraData16);
                    map.put("PassiveAuthResult", passiveAuthResult);
                    map.put("ChipAuthResult", chipAuthResult);
                    map.put("ActiveAuthResult", activeAuthResult);
                    map.put("FacePhoto", facePhoto);
                    map.put("PageW", pageW);
                    try {
                        // Only this reply uses a builder with SORT_PROPERTIES_ALPHABETICALLY. That
                        // feature orders the bean properties inside the ExtraData objects by name.
                        // The order of the map's own keys is governed by a separate serialization
                        // feature and is not changed here.
                        JsonMapper.Builder builder = JsonMapper.builder();
                        builder.enable(MapperFeature.SORT_PROPERTIES_ALPHABETICALLY);
                        String json = builder.build().writeValueAsString(map);
                        service.serverTask.sendTo(callback, json);
                    } catch (JsonProcessingException e) {
                        throw new RuntimeException(e);
                    }
                }
                return;
            }
            // Forwards the license text and Status. A missing LicenseInfo becomes an empty string.
            case "GetLicenseInfo": {
                IDWService service = (IDWService) owner;
                WebSocket callback = service.getCallback(intent.getIntExtra("seq", 0));
                if (callback != null && callback.isOpen()) {
                    String licenseInfo = intent.getStringExtra("LicenseInfo");
                    int status = intent.getIntExtra("Status", 0);
                    if (licenseInfo == null) {
                        licenseInfo = "";
                    }
                    Map<String, Object> map = TextBuilder.newMap("Message", "GetLicenseInfoR");
                    map.put("Status", status);
                    map.put("LicenseInfo", licenseInfo);
                    try {
                        String json = new ObjectMapper().writeValueAsString(map);
                        service.serverTask.sendTo(callback, json);
                    } catch (JsonProcessingException e) {
                        throw new RuntimeException(e);
                    }
                }
                return;
            }
            // Needs no client socket or seq. It only asks the service to show its started
            // notification.
            case "CheckNoti":
                ((IDWService) owner).showStartedNotification();
                return;
            // Same shape as GetLicenseInfo, with the SoftwareInfo text in place of LicenseInfo.
            case "GetSoftwareInfo": {
                IDWService service = (IDWService) owner;
                WebSocket callback = service.getCallback(intent.getIntExtra("seq", 0));
                if (callback != null && callback.isOpen()) {
                    String softwareInfo = intent.getStringExtra("SoftwareInfo");
                    int status = intent.getIntExtra("Status", 0);
                    if (softwareInfo == null) {
                        softwareInfo = "";
                    }
                    Map<String, Object> map = TextBuilder.newMap("Message", "GetSoftwareInfoR");
                    map.put("Status", status);
                    map.put("SoftwareInfo", softwareInfo);
                    try {
                        String json = new ObjectMapper().writeValueAsString(map);
                        service.serverTask.sendTo(callback, json);
                    } catch (JsonProcessingException e) {
                        throw new RuntimeException(e);
                    }
                }
                return;
            }
            // ReaderList arrives as a JSON array in string form. IDWService.parseStringArray turns
            // it into a list. A missing or unparsable string gives an empty list, so ReaderList is
            // serialised as an array in either case.
            case "GetPPReaderList": {
                IDWService service = (IDWService) owner;
                WebSocket callback = service.getCallback(intent.getIntExtra("seq", 0));
                if (callback != null && callback.isOpen()) {
                    String readerList = intent.getStringExtra("ReaderList");
                    ArrayList list;
                    if (readerList != null) {
                        try {
                            list = IDWService.parseStringArray(readerList);
                        } catch (JSONException e) {
                            list = new ArrayList<>();
                        }
                    } else {
                        list = new ArrayList<>();
                    }
                    // Status in this reply comes from the length extra, not from a Status extra. A
                    // missing length gives 0.
                    int length = intent.getIntExtra("length", 0);
                    Map<String, Object> map = TextBuilder.newMap("Message", "GetPPReaderListR");
                    map.put("Status", length);
                    map.put("ReaderList", list);
                    try {
                        String json = new ObjectMapper().writeValueAsString(map);
                        service.serverTask.sendTo(callback, json);
                    } catch (JsonProcessingException e) {
                        throw new RuntimeException(e);
                    }
                }
                return;
            }
            // Echoes the selected reader name with Status. A missing name is sent as an empty
            // string.
            case "SelectPPReader": {
                IDWService service = (IDWService) owner;
                WebSocket callback = service.getCallback(intent.getIntExtra("seq", 0));
                if (callback != null && callback.isOpen()) {
                    String readerName = intent.getStringExtra("ReaderName");
                    int status = intent.getIntExtra("Status", 0);
                    if (readerName == null) {
                        readerName = "";
                    }
                    Map<String, Object> map = TextBuilder.newMap("Message", "SelectPPReaderR");
                    map.put("Status", status);
                    map.put("ReaderName", readerName);
                    try {
                        String json = new ObjectMapper().writeValueAsString(map);
                        service.serverTask.sendTo(callback, json);
                    } catch (JsonProcessingException e) {
                        throw new RuntimeException(e);
                    }
                }
                return;
            }
            // Status has two sources. A negative Status extra is passed through unchanged;
            // otherwise Status is replaced by the length extra. For example, Status -3 is sent as
            // -3, while Status 0 with length 8 is sent as Status 8.
            case "GetPPReaderID": {
                IDWService service = (IDWService) owner;
                WebSocket callback = service.getCallback(intent.getIntExtra("seq", 0));
                if (callback != null && callback.isOpen()) {
                    String readerId = intent.getStringExtra("ReaderID");
                    int status = intent.getIntExtra("Status", 0);
                    if (readerId == null) {
                        readerId = "";
                    }
                    // A plain LinkedHashMap is used instead of TextBuilder.newMap. Its insertion
                    // order, and so the JSON key order, is Message, Status, ReaderID in both
                    // branches.
                    Map<String, Object> map = new LinkedHashMap<>();
                    if (status < 0) {
                        map.put("Message", "GetPPReaderIDR");
                        map.put("Status", status);
                    } else {
                        status = intent.getIntExtra("length", 0);
                        map.put("Message", "GetPPReaderIDR");
                        map.put("Status", status);
                    }
                    map.put("ReaderID", readerId);
                    try {
                        String json = new ObjectMapper().writeValueAsString(map);
                        service.serverTask.sendTo(callback, json);
                    } catch (JsonProcessingException e) {
                        throw new RuntimeException(e);
                    }
                }
                return;
            }
            // Forwards the MRZ read by a scanner: the MRZ, its text form and its check digit, each
            // empty when missing.
            case "GetMrzScanner": {
                IDWService service = (IDWService) owner;
                WebSocket callback = service.getCallback(intent.getIntExtra("seq", 0));
                if (callback != null && callback.isOpen()) {
                    String mrz = intent.getStringExtra("MRZ");
                    String mrzText = intent.getStringExtra("MRZText");
                    String mrzCheckDigit = intent.getStringExtra("MRZCheckDigit");
                    int status = intent.getIntExtra("Status", 0);
                    if (mrz == null) {
                        mrz = "";
                    }
                    if (mrzText == null) {
                        mrzText = "";
                    }
                    if (mrzCheckDigit == null) {
                        mrzCheckDigit = "";
                    }
                    Map<String, Object> map = TextBuilder.newMap("Message", "GetMrzScannerR");
                    map.put("Status", status);
                    map.put("MRZ", mrz);
                    map.put("MRZText", mrzText);
                    map.put("MRZCheckDigit", mrzCheckDigit);
                    try {
                        String json = new ObjectMapper().writeValueAsString(map);
                        service.serverTask.sendTo(callback, json);
                    } catch (JsonProcessingException e) {
                        throw new RuntimeException(e);
                    }
                }
                return;
            }
            // Camera MRZ result plus an optional page image. Here a PageW file that cannot be read
            // throws unchecked and no reply is sent, unlike ReadPassport, which sends an empty
            // PageW.
            case "GetMrzCamera": {
                IDWService service = (IDWService) owner;
                WebSocket callback = service.getCallback(intent.getIntExtra("seq", 0));
                if (callback != null && callback.isOpen()) {
                    String mrz = intent.getStringExtra("MRZ");
                    String mrzText = intent.getStringExtra("MRZText");
                    String mrzCheckDigit = intent.getStringExtra("MRZCheckDigit");
                    String pageWFile = intent.getStringExtra("PageW");
                    int status = intent.getIntExtra("Status", 0);
                    if (mrz == null) {
                        mrz = "";
                    }
                    if (mrzText == null) {
                        mrzText = "";
                    }
                    if (mrzCheckDigit == null) {
                        mrzCheckDigit = "";
                    }
                    String pageW;
                    if (pageWFile != null && pageWFile.compareTo("") != 0) {
                        byte[] bytes;
                        try (InputStream stream = service.openFileInput(pageWFile)) {
                            bytes = new byte[stream.available()];
                            stream.read(bytes);
                        } catch (IOException e) {
                            throw new RuntimeException(e);
                        }
                        // The same API-level choice of Base64 encoder as the passport images, so
                        // line wrapping again depends on the device.
                        pageW = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? Base64.getEncoder().encodeToString(bytes) : android.util.Base64.encodeToString(bytes, android.util.Base64.DEFAULT);
                    } else {
                        pageW = "";
                    }
                    Map<String, Object> map = TextBuilder.newMap("Message", "GetMrzCameraR");
                    map.put("Status", status);
                    map.put("MRZ", mrz);
                    map.put("MRZText", mrzText);
                    map.put("MRZCheckDigit", mrzCheckDigit);
                    map.put("PageW", pageW);
                    try {
                        String json = new ObjectMapper().writeValueAsString(map);
                        service.serverTask.sendTo(callback, json);
                    } catch (JsonProcessingException e) {
                        throw new RuntimeException(e);
                    }
                }
                return;
            }
            // Bank card progress is forwarded as received. It is not filtered against
            // lastProgress, and the Message name ends in E for an event.
            case "BCReadingProgress": {
                IDWService service = (IDWService) owner;
                WebSocket callback = service.getCallback(intent.getIntExtra("seq", 0));
                if (callback != null && callback.isOpen()) {
                    int progress = intent.getIntExtra("Progress", 0);
                    int status = intent.getIntExtra("Status", 0);
                    Map<String, Object> map = TextBuilder.newMap("Message", "BCReadingProgressE");
                    map.put("Status", status);
                    map.put("Progress", progress);
                    try {
                        String json = new ObjectMapper().writeValueAsString(map);
                        service.serverTask.sendTo(callback, json);
                    } catch (JsonProcessingException e) {
                        throw new RuntimeException(e);
                    }
                }
                return;
            }
            case "ReadingProgress": {
                IDWService service = (IDWService) owner;
                WebSocket callback = service.getCallback(intent.getIntExtra("seq", 0));
                if (callback != null && callback.isOpen()) {
                    // Progress and Status both default to 0 when missing.
                    int progress = intent.getIntExtra("Progress", 0);
                    int status = intent.getIntExtra("Status", 0);
                    // Only forward progress that moves forward, or a restart at 1
                    if (progress == 1 || progress > service.lastProgress) {
                        // lastProgress is a field of the service shared with PPReadingProgress, so
                        // the two streams filter each other. For example, after ReadingProgress
                        // reaches 40, a PPReadingProgress of 20 is dropped, because 20 is neither
                        // 1 nor above 40.
                        service.lastProgress = progress;
                        Map<String, Object> map = TextBuilder.newMap("Message", "ReadingProgressE");
                        map.put("Status", status);
                        map.put("Progress", progress);
                        try {
                            String json = new ObjectMapper().writeValueAsString(map);
                            service.serverTask.sendTo(callback, json);
                        } catch (JsonProcessingException e) {
                            throw new RuntimeException(e);
                        }
                    }
                }
                return;
            }
            case "PPReadingProgress": {
                IDWService service = (IDWService) owner;
                WebSocket callback = service.getCallback(intent.getIntExtra("seq", 0));
                if (callback != null && callback.isOpen()) {
                    // Progress and Status both default to 0 when missing.
                    int progress = intent.getIntExtra("Progress", 0);
                    int status = intent.getIntExtra("Status", 0);
                    // Only forward progress that moves forward, or a restart at 1
                    if (progress == 1 || progress > service.lastProgress) {
                        // A progress equal to lastProgress counts as a repeat and is dropped. Two
                        // 50s in a row send one event; a later 1 resets lastProgress to 1.
                        service.lastProgress = progress;
                        Map<String, Object> map = TextBuilder.newMap("Message", "PPReadingProgressE");
                        map.put("Status", status);
                        map.put("Progress", progress);
                        try {
                            String json = new ObjectMapper().writeValueAsString(map);
                            service.serverTask.sendTo(callback, json);
                        } catch (JsonProcessingException e) {
                            throw new RuntimeException(e);
                        }
                    }
                }
                return;
            }
            // Checks the socket with an early return instead of an enclosing if. The reply carries
            // only Status.
            case "UpdateLicenseFile": {
                IDWService service = (IDWService) owner;
                WebSocket callback = service.getCallback(intent.getIntExtra("seq", 0));
                if (callback == null || !callback.isOpen()) {
                    return;
                }
                int status = intent.getIntExtra("Status", 0);
                Map<String, Object> map = TextBuilder.newMap("Message", "UpdateLicenseFileR");
                map.put("Status", status);
                try {
                    String json = new ObjectMapper().writeValueAsString(map);
                    service.serverTask.sendTo(callback, json);
                    return;
                } catch (JsonProcessingException e) {
                    throw new RuntimeException(e);
                }
            }
            // Same shape as GetReaderInfo but answers with the GetPPReaderInfoR message name.
            case "GetPPReaderInfo": {
                IDWService service = (IDWService) owner;
                WebSocket callback = service.getCallback(intent.getIntExtra("seq", 0));
                if (callback != null && callback.isOpen()) {
                    String readerInfo = intent.getStringExtra("ReaderInfo");
                    int status = intent.getIntExtra("Status", 0);
                    if (readerInfo == null) {
                        readerInfo = "";
                    }
                    Map<String, Object> map = TextBuilder.newMap("Message", "GetPPReaderInfoR");
                    map.put("Status", status);
                    map.put("ReaderInfo", readerInfo);
                    try {
                        String json = new ObjectMapper().writeValueAsString(map);
                        service.serverTask.sendTo(callback, json);
                    } catch (JsonProcessingException e) {
                        throw new RuntimeException(e);
                    }
                }
                return;
            }
            // stopServer runs before stopSelf. If stopServer is interrupted, the
            // InterruptedException is rethrown unchecked and stopSelf is never reached.
            case "Stop_Server":
                try {
                    ((IDWService) owner).serverTask.stopServer("");
                    ((IDWService) owner).stopSelf();
                    return;
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            // Stops the running server first, then stores the new port and posts message what 0 to
            // the service handler. Because the port is assigned before the post, the handler sees
            // the new value when it runs. No reply is sent and seq is not read.
            case "SetPort": {
                try {
                    ((IDWService) owner).serverTask.stopServer("");
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                IDWService service = (IDWService) owner;
                // A missing WSPort extra stores null in port.
                service.port = intent.getStringExtra("WSPort");
                Message message = Message.obtain(null, 0);
                service.handler.sendMessage(message);
                return;
            }
            // Parsed like GetPPReaderList, but Status here comes from the Status extra rather than
            // from length.
            case "GetReaderList": {
                IDWService service = (IDWService) owner;
                WebSocket callback = service.getCallback(intent.getIntExtra("seq", 0));
                if (callback != null && callback.isOpen()) {
                    String readerList = intent.getStringExtra("ReaderList");
                    ArrayList list;
                    if (readerList != null) {
                        try {
                            list = IDWService.parseStringArray(readerList);
                        } catch (JSONException e) {
                            list = new ArrayList<>();
                        }
                    } else {
                        list = new ArrayList<>();
                    }
                    int status = intent.getIntExtra("Status", 0);
                    Map<String, Object> map = TextBuilder.newMap("Message", "GetReaderListR");
                    map.put("Status", status);
                    map.put("ReaderList", list);
                    try {
                        String json = new ObjectMapper().writeValueAsString(map);
                        service.serverTask.sendTo(callback, json);
                    } catch (JsonProcessingException e) {
                        throw new RuntimeException(e);
                    }
                }
                return;
            }
            // Same shape as SelectPPReader, with the SelectReaderR message name.
            case "SelectReader": {
                IDWService service = (IDWService) owner;
                WebSocket callback = service.getCallback(intent.getIntExtra("seq", 0));
                if (callback != null && callback.isOpen()) {
                    String readerName = intent.getStringExtra("ReaderName");
                    int status = intent.getIntExtra("Status", 0);
                    if (readerName == null) {
                        readerName = "";
                    }
                    Map<String, Object> map = TextBuilder.newMap("Message", "SelectReaderR");
                    map.put("Status", status);
                    map.put("ReaderName", readerName);
                    try {
                        String json = new ObjectMapper().writeValueAsString(map);
                        service.serverTask.sendTo(callback, json);
                    } catch (JsonProcessingException e) {
                        throw new RuntimeException(e);
                    }
                }
                return;
            }
            // Same two-source Status rule as GetPPReaderID: a negative Status is kept, otherwise
            // the length extra is sent.
            case "GetReaderID": {
                IDWService service = (IDWService) owner;
                WebSocket callback = service.getCallback(intent.getIntExtra("seq", 0));
                if (callback != null && callback.isOpen()) {
                    String readerId = intent.getStringExtra("ReaderID");
                    int status = intent.getIntExtra("Status", 0);
                    if (readerId == null) {
                        readerId = "";
                    }
                    Map<String, Object> map = new LinkedHashMap<>();
                    if (status < 0) {
                        map.put("Message", "GetReaderIDR");
                        map.put("Status", status);
                    } else {
                        status = intent.getIntExtra("length", 0);
                        map.put("Message", "GetReaderIDR");
                        map.put("Status", status);
                    }
                    map.put("ReaderID", readerId);
                    try {
                        String json = new ObjectMapper().writeValueAsString(map);
                        service.serverTask.sendTo(callback, json);
                    } catch (JsonProcessingException e) {
                        throw new RuntimeException(e);
                    }
                }
                return;
            }
            // Echoes the Log flag from the result broadcast, false when absent, together with
            // Status.
            case "SetLogging": {
                IDWService service = (IDWService) owner;
                WebSocket callback = service.getCallback(intent.getIntExtra("seq", 0));
                if (callback != null && callback.isOpen()) {
                    boolean log = intent.getBooleanExtra("Log", false);
                    int status = intent.getIntExtra("Status", 0);
                    Map<String, Object> map = TextBuilder.newMap("Message", "SetLoggingR");
                    map.put("Status", status);
                    map.put("Log", log);
                    try {
                        String json = new ObjectMapper().writeValueAsString(map);
                        service.serverTask.sendTo(callback, json);
                    } catch (JsonProcessingException e) {
                        throw new RuntimeException(e);
                    }
                }
                return;
            }
            // EMVT2EquList is parsed like a reader list. A missing or unparsable value gives an
            // empty array, and a missing EMVText gives an empty string.
            case "ReadBankCard": {
                IDWService service = (IDWService) owner;
                WebSocket callback = service.getCallback(intent.getIntExtra("seq", 0));
                if (callback != null && callback.isOpen()) {
                    String emvText = intent.getStringExtra("EMVText");
                    int status = intent.getIntExtra("Status", 0);
                    if (emvText == null) {
                        emvText = "";
                    }
                    String equivalentList = intent.getStringExtra("EMVT2EquList");
                    ArrayList list;
                    if (equivalentList != null) {
                        try {
                            list = IDWService.parseStringArray(equivalentList);
                        } catch (JSONException e) {
                            list = new ArrayList<>();
                        }
                    } else {
                        list = new ArrayList<>();
                    }
                    Map<String, Object> map = TextBuilder.newMap("Message", "ReadBankCardR");
                    map.put("Status", status);
                    map.put("EMVT2EquList", list);
                    map.put("EMVText", emvText);
                    try {
                        String json = new ObjectMapper().writeValueAsString(map);
                        service.serverTask.sendTo(callback, json);
                    } catch (JsonProcessingException e) {
                        throw new RuntimeException(e);
                    }
                }
                return;
            }
            // IDPhoto arrives as raw bytes in the intent itself, not as a file name, so no file is
            // opened in this case.
            case "ReadIDCard": {
                IDWService service = (IDWService) owner;
                WebSocket callback = service.getCallback(intent.getIntExtra("seq", 0));
                if (callback != null && callback.isOpen()) {
                    String idNumber = intent.getStringExtra("IDNumber");
                    String idText = intent.getStringExtra("IDText");
                    String idAText = intent.getStringExtra("IDAText");
                    boolean idSTextRead = intent.getBooleanExtra("IDSTextRead", false);
                    String idSText = intent.getStringExtra("IDSText");
                    byte[] idPhoto = intent.getByteArrayExtra("IDPhoto");
                    int status = intent.getIntExtra("Status", 0);
                    if (idNumber == null) {
                        idNumber = "";
                    }
                    if (idText == null) {
                        idText = "";
                    }
                    if (idAText == null) {
                        idAText = "";
                    }
                    if (idSText == null) {
                        idSText = "";
                    }
                    // A missing photo gives an empty IDPhoto. Otherwise it uses the same API-level
                    // choice of Base64 encoder as the other images.
                    String encodeToString = idPhoto == null ? "" : Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? Base64.getEncoder().encodeToString(idPhoto) : android.util.Base64.encodeToString(idPhoto, android.util.Base64.DEFAULT);
                    Map<String, Object> map = TextBuilder.newMap("Message", "ReadIDCardR");
                    map.put("Status", status);
                    map.put("IDNumber", idNumber);
                    map.put("IDText", idText);
                    map.put("IDAText", idAText);
                    // IDSText is put only when IDSTextRead is true. Otherwise the key is absent
                    // from the JSON rather than empty.
                    if (idSTextRead) {
                        map.put("IDSText", idSText);
                    }
                    map.put("IDPhoto", encodeToString);
                    try {
                        String json = new ObjectMapper().writeValueAsString(map);
                        service.serverTask.sendTo(callback, json);
                    } catch (JsonProcessingException e) {
                        throw new RuntimeException(e);
                    }
                }
                return;
            }
            // Follows ReadPassport but carries only the chip data: the eMRZ fields, the
            // authentication results, the ExtraData objects and the face photo. There is no page
            // image or printed MRZ, and it is serialised with a plain ObjectMapper without
            // alphabetical property order.
            case "ReadChip": {
                IDWService service = (IDWService) owner;
                WebSocket callback = service.getCallback(intent.getIntExtra("seq", 0));
                if (callback != null && callback.isOpen()) {
                    String eMrz = intent.getStringExtra("eMRZ");
                    String eMrzText = intent.getStringExtra("eMRZText");
                    String eMrzCheckDigit = intent.getStringExtra("eMRZCheckDigit");
                    String facePhotoFile = intent.getStringExtra("FacePhoto");
                    int accessControl = intent.getIntExtra("AccessControl", 0);
                    ExtraData11 extra11 = (ExtraData11) intent.getParcelableExtra("ExtraData11");
                    ExtraData12 extra12 = (ExtraData12) intent.getParcelableExtra("ExtraData12");
                    ExtraData13 extra13 = (ExtraData13) intent.getParcelableExtra("ExtraData13");
                    ExtraData16 extra16 = (ExtraData16) intent.getParcelableExtra("ExtraData16");
                    int passiveAuthResult = intent.getIntExtra("PassiveAuthResult", 0);
                    int chipAuthResult = intent.getIntExtra("ChipAuthResult", 0);
                    int activeAuthResult = intent.getIntExtra("ActiveAuthResult", 0);
                    int status = intent.getIntExtra("Status", 0);
                    if (eMrz == null) {
                        eMrz = "";
                    }
                    if (eMrzText == null) {
                        eMrzText = "";
                    }
                    if (eMrzCheckDigit == null) {
                        eMrzCheckDigit = "";
                    }
                    ExtraData11 extraData11 = extra11 == null ? new ExtraData11() : extra11;
                    ExtraData12 extraData12 = extra12 == null ? new ExtraData12() : extra12;
                    ExtraData13 extraData13 = extra13 == null ? new ExtraData13() : extra13;
                    ExtraData16 extraData16 = extra16 == null ? new ExtraData16() : extra16;
                    String facePhoto;
                    // A face photo file that cannot be opened or read throws unchecked, so the
                    // whole ReadChipR reply is lost.
                    if (facePhotoFile != null && facePhotoFile.compareTo("") != 0) {
                        byte[] bytes;
                        try (InputStream stream = service.openFileInput(facePhotoFile)) {
                            bytes = new byte[stream.available()];
                            stream.read(bytes);
                        } catch (IOException e) {
                            throw new RuntimeException(e);
                        }
                        facePhoto = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? Base64.getEncoder().encodeToString(bytes) : android.util.Base64.encodeToString(bytes, android.util.Base64.DEFAULT);
                    } else {
                        facePhoto = "";
                    }
                    Map<String, Object> map = TextBuilder.newMap("Message", "ReadChipR");
                    map.put("Status", status);
                    map.put("eMRZ", eMrz);
                    map.put("eMRZText", eMrzText);
                    map.put("eMRZCheckDigit", eMrzCheckDigit);
                    map.put("AccessControlResult", accessControl);
                    map.put("ExtraData11", extraData11);
                    map.put("ExtraData12", extraData12);
                    map.put("ExtraData13", extraData13);
                    map.put("ExtraData16", extraData16);
                    map.put("PassiveAuthResult", passiveAuthResult);
                    map.put("ChipAuthResult", chipAuthResult);
                    map.put("ActiveAuthResult", activeAuthResult);
                    map.put("FacePhoto", facePhoto);
                    try {
                        String json = new ObjectMapper().writeValueAsString(map);
                        service.serverTask.sendTo(callback, json);
                    } catch (JsonProcessingException e) {
                        throw new RuntimeException(e);
                    }
                }
                return;
            }
            // Unrecognised actions are ignored and produce no reply.
            default:
                return;
        }
    }

    /**
     * Dispatches on kind. Kind 0 is tested before the switch but behaves as one more case, and
     * each case casts target to its expected owner type.
     */
    @Override
    public final void onReceive(Context context, Intent intent) {
        int kind = this.kind;
        Object target = this.target;
        // Kind 0 ignores the intent and refreshes the connection watcher on every broadcast the
        // receiver is registered for.
        if (kind == 0) {
            ((ConnectionWatcher) target).refresh();
        } else {
            switch (kind) {
                case 1:
                    // Only this branch guards against a null intent; the other branches read it
                    // directly.
                    if (intent != null) {
                        ((IntentHandler) target).handleIntent(intent);
                    }
                    break;
                case 3:
                    handleServiceIntent(intent);
                    break;
                // Client requests reach the activity here. Each action either changes activity
                // fields or UI directly, or becomes a Message for workerHandler. Cases that break
                // share the single send after the switch; cases that return have already sent
                // their own message or need none.
                case 4: {
                    Bundle extras = intent.getExtras();
                    // A broadcast without extras fails here with NullPointerException, and so does
                    // a missing action at the log and compareTo calls below.
                    Objects.requireNonNull(extras);
                    String action = extras.getString("action");
                    Log.d("NAService", action);
                    Log.d("LOGTIME_POC", "About broadcast recieved: " + action);
                    // Every action except Online, Offline, SetAgentMode and SetLogging starts the
                    // blink animation. This includes unknown actions that the default case then
                    // ignores.
                    if (action.compareTo("Online") != 0 && action.compareTo("Offline") != 0 && action.compareTo("SetAgentMode") != 0 && action.compareTo("SetLogging") != 0) {
                        Log.i("Blink", "OnlineBlink : " + action);
                        MainActivity mainActivity = (MainActivity) target;
                        mainActivity.startBlinkAnimation();
                    }
                    // Assigned only by cases that break. The shared send below is reached only
                    // through those breaks, so it always has a value.
                    Message message;
                    switch (action) {
                        case "UpdateLicenseFile": {
                            // seq defaults to 0 and is carried in the message data.
                            // handleServiceIntent uses the same extra key to pick the socket a
                            // reply goes to.
                            int seq = intent.getIntExtra("seq", 0);
                            // Each command has its own what value. Here only seq is attached to
                            // the message data, through TextBuilder.putIntData.
                            message = Message.obtain(null, 403);
                            TextBuilder.putIntData("seq", seq, message);
                            break;
                        }
                        // ReaderName must travel along with seq, so this case builds its own
                        // Bundle and sends immediately instead of using the shared send. A missing
                        // ReaderName is stored as null in the bundle.
                        case "SelectReader": {
                            int seq = intent.getIntExtra("seq", 0);
                            Message select = Message.obtain(null, 102);
                            Bundle bundle = new Bundle();
                            bundle.putString("ReaderName", intent.getStringExtra("ReaderName"));
                            bundle.putInt("seq", seq);
                            select.setData(bundle);
                            MainActivity mainActivity = (MainActivity) target;
                            mainActivity.workerHandler.sendMessage(select);
                            return;
                        }
                        // Like the other seq-only commands: a what value plus seq, sent through
                        // the shared send.
                        case "GetPPReaderInfo": {
                            int seq = intent.getIntExtra("seq", 0);
                            message = Message.obtain(null, 207);
                            TextBuilder.putIntData("seq", seq, message);
                            break;
                        }
                        case "GetPPReaderList": {
                            int seq = intent.getIntExtra("seq", 0);
                            message = Message.obtain(null, 208);
                            TextBuilder.putIntData("seq", seq, message);
                            break;
                        }
                        // Same bundle shape as SelectReader, ReaderName plus seq, under its own
                        // what value, sent directly.
                        case "SelectPPReader": {
                            int seq = intent.getIntExtra("seq", 0);
                            Message select = Message.obtain(null, 209);
                            Bundle bundle = new Bundle();
                            bundle.putString("ReaderName", intent.getStringExtra("ReaderName"));
                            bundle.putInt("seq", seq);
                            select.setData(bundle);
                            MainActivity mainActivity = (MainActivity) target;
                            mainActivity.workerHandler.sendMessage(select);
                            return;
                        }
                        // Shows the status text with a fixed green colour. Nothing is sent to the
                        // worker.
                        case "Online": {
                            MainActivity mainActivity = (MainActivity) target;
                            mainActivity.onlineText.setText("Online");
                            mainActivity.onlineText.setVisibility(View.VISIBLE);
                            mainActivity.onlineText.setTextColor(Color.parseColor("#19B637"));
                            return;
                        }
                        case "GetReaderID": {
                            int seq = intent.getIntExtra("seq", 0);
                            message = Message.obtain(null, 105);
                            TextBuilder.putIntData("seq", seq, message);
                            break;
                        }
                        case "GetSoftwareInfo": {
                            int seq = intent.getIntExtra("seq", 0);
                            message = Message.obtain(null, 401);
                            TextBuilder.putIntData("seq", seq, message);
                            break;
                        }
                        // Copies the chip-reading options from the request onto activity fields
                        // before the message is queued, so they are set by the time the worker
                        // handles it. Extra names and field names do not line up one to one:
                        // eMRZRead sets verifyCertificates, FacePhotoRead sets chipAuthEnabled,
                        // ExtraDataRead sets activeAuthEnabled, PassiveAuth sets eacEnabled,
                        // ChipAuth sets caEnabled and ActiveAuth sets dg14Read. Keep this mapping
                        // when adding options.
                        case "ReadChip": {
                            MainActivity mainActivity = (MainActivity) target;
                            mainActivity.documentNumber = intent.getStringExtra("DocNumber");
                            mainActivity.dateOfBirth = intent.getStringExtra("DateOfBirth");
                            mainActivity.dateOfExpiry = intent.getStringExtra("DateOfExpiry");
                            mainActivity.verifyCertificates = intent.getBooleanExtra("eMRZRead", false);
                            mainActivity.chipAuthEnabled = intent.getBooleanExtra("FacePhotoRead", false);
                            mainActivity.activeAuthEnabled = intent.getBooleanExtra("ExtraDataRead", false);
                            mainActivity.accessLevel = intent.getIntExtra("AccessControl", 0);
                            mainActivity.eacEnabled = intent.getBooleanExtra("PassiveAuth", false);
                            intent.getStringExtra("PassiveAuthFolder");
                            mainActivity.caEnabled = intent.getBooleanExtra("ChipAuth", false);
                            mainActivity.dg14Read = intent.getBooleanExtra("ActiveAuth", false);
                            // TimeoutRFID defaults to 0 and ApduType to 1 when the request omits
                            // them.
                            mainActivity.timeoutSeconds = intent.getIntExtra("TimeoutRFID", 0);
                            mainActivity.readLevel = intent.getIntExtra("ApduType", 1);
                            int seq = intent.getIntExtra("seq", 0);
                            message = Message.obtain(null, 203);
                            Bundle bundle = new Bundle();
                            // The bundle carries an empty lastMrz, the Command name ReadChip and
                            // seq.
                            bundle.putString("lastMrz", "");
                            bundle.putString("Command", "ReadChip");
                            bundle.putInt("seq", seq);
                            message.setData(bundle);
                            break;
                        }
                        // Sets up the camera screen and the chip options together, so one request
                        // covers both the page capture and the chip read. The chip flags use the
                        // same extra-to-field mapping as ReadChip.
                        case "ReadPassport": {
                            MainActivity mainActivity = (MainActivity) target;
                            mainActivity.mrz1Read = true;
                            String footer;
                            // When libName starts with IDMW, frame 2 and the escaped header and
                            // footer strings are used. Otherwise frame 1 is used with the plain
                            // texts below.
                            if (mainActivity.libName.startsWith("IDMW")) {
                                mainActivity.frameIndex = 2;
                                mainActivity.headerText = "\u0e16\u0e48\u0e32\u0e22\u0e23\u0e39\u0e1b\u0e40\u0e1e\u0e37\u0e48\u0e2d\u0e2d\u0e48\u0e32\u0e19\u0e02\u0e49\u0e2d\u0e21\u0e39\u0e25\u0e1a\u0e19\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e40\u0e14\u0e34\u0e19\u0e17\u0e32\u0e07\u0e02\u0e2d\u0e07\u0e25\u0e39\u0e01\u0e04\u0e49\u0e32";
                                footer = "\u0e27\u0e32\u0e07\u0e2b\u0e19\u0e49\u0e32\u0e41\u0e23\u0e01\u0e02\u0e2d\u0e07\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e40\u0e14\u0e34\u0e19\u0e17\u0e32\u0e07\u0e43\u0e2b\u0e49\u0e15\u0e23\u0e07\u0e15\u0e33\u0e41\u0e2b\u0e19\u0e48\u0e07\u0e17\u0e35\u0e48\u0e01\u0e33\u0e2b\u0e19\u0e14 \u0e43\u0e2b\u0e49\u0e40\u0e2b\u0e47\u0e19\u0e15\u0e31\u0e27\u0e2d\u0e31\u0e01\u0e29\u0e23 \u0e41\u0e25\u0e30\u0e02\u0e49\u0e2d\u0e21\u0e39\u0e25\u0e0a\u0e31\u0e14\u0e40\u0e08\u0e19 \u0e23\u0e30\u0e27\u0e31\u0e07\u0e41\u0e2a\u0e07\u0e2a\u0e30\u0e17\u0e49\u0e2d\u0e19\u0e1a\u0e19\u0e20\u0e32\u0e1e\u0e01\u0e48\u0e2d\u0e19\u0e16\u0e48\u0e32\u0e22\u0e23\u0e39\u0e1b";
                            } else {
                                mainActivity.frameIndex = 1;
                                mainActivity.headerText = "IDW Agent";
                                footer = "Please scan your passport";
                            }
                            mainActivity.footerText = footer;
                            // Camera 2 and 30-second camera and read timeouts are fixed values for
                            // this command and are not taken from the request.
                            mainActivity.cameraId = 2;
                            mainActivity.pageWGet = false;
                            mainActivity.cameraTimeout = 30;
                            mainActivity.timeoutSeconds = 30;
                            mainActivity.verifyCertificates = intent.getBooleanExtra("eMRZRead", false);
                            mainActivity.chipAuthEnabled = intent.getBooleanExtra("FacePhotoRead", false);
                            mainActivity.activeAuthEnabled = intent.getBooleanExtra("ExtraDataRead", false);
                            // This assignment decides the final pageWGet value; the request's
                            // PageWGet flag defaults to false.
                            mainActivity.pageWGet = intent.getBooleanExtra("PageWGet", false);
                            mainActivity.accessLevel = intent.getIntExtra("AccessControl", 0);
                            mainActivity.eacEnabled = intent.getBooleanExtra("PassiveAuth", false);
                            intent.getStringExtra("PassiveAuthFolder");
                            mainActivity.caEnabled = intent.getBooleanExtra("ChipAuth", false);
                            mainActivity.dg14Read = intent.getBooleanExtra("ActiveAuth", false);
                            // ApduType defaults to 1, as in ReadChip. The message carries only
                            // seq, so the worker reads the options from the fields set above.
                            mainActivity.readLevel = intent.getIntExtra("ApduType", 1);
                            int seq = intent.getIntExtra("seq", 0);
                            message = Message.obtain(null, 206);
                            TextBuilder.putIntData("seq", seq, message);
                            break;
                        }
                        // A missing AgentMode extra leaves the current mode unchanged. No message
                        // is sent to the worker.
                        case "SetAgentMode": {
                            String agentMode = intent.getStringExtra("AgentMode");
                            if (agentMode != null) {
                                ((MainActivity) target).agentMode = agentMode;
                            }
                            return;
                        }
                        // Hides the status text. Text and colour are rewritten with the same
                        // values Online uses, so only visibility differs between the two states.
                        case "Offline": {
                            MainActivity mainActivity = (MainActivity) target;
                            mainActivity.onlineText.setText("Online");
                            mainActivity.onlineText.setVisibility(View.INVISIBLE);
                            mainActivity.onlineText.setTextColor(Color.parseColor("#19B637"));
                            return;
                        }
                        // Camera settings come from the request with defaults: Frame 0, Camera 2,
                        // TimeoutCamera 30 and false for the flags. A missing Header or Footer
                        // stores null in the activity field.
                        case "GetMrzCamera": {
                            MainActivity mainActivity = (MainActivity) target;
                            mainActivity.mrz1Read = intent.getBooleanExtra("MRZ1Read", false);
                            mainActivity.frameIndex = intent.getIntExtra("Frame", 0);
                            mainActivity.headerText = intent.getStringExtra("Header");
                            mainActivity.footerText = intent.getStringExtra("Footer");
                            mainActivity.cameraId = intent.getIntExtra("Camera", 2);
                            mainActivity.pageWGet = intent.getBooleanExtra("PageWGet", false);
                            mainActivity.cameraTimeout = intent.getIntExtra("TimeoutCamera", 30);
                            int seq = intent.getIntExtra("seq", 0);
                            message = Message.obtain(null, 201);
                            TextBuilder.putIntData("seq", seq, message);
                            break;
                        }
                        // A seq-only command through the shared send.
                        case "GetReaderInfo": {
                            int seq = intent.getIntExtra("seq", 0);
                            message = Message.obtain(null, 106);
                            TextBuilder.putIntData("seq", seq, message);
                            break;
                        }
                        // A seq-only command through the shared send.
                        case "GetReaderList": {
                            int seq = intent.getIntExtra("seq", 0);
                            message = Message.obtain(null, 101);
                            TextBuilder.putIntData("seq", seq, message);
                            break;
                        }
                        // A seq-only command through the shared send.
                        case "GetPPReaderID": {
                            int seq = intent.getIntExtra("seq", 0);
                            message = Message.obtain(null, 205);
                            TextBuilder.putIntData("seq", seq, message);
                            break;
                        }
                        // The Log flag, false when absent, must travel with seq, so this case
                        // sends its own message instead of using the shared send.
                        case "SetLogging": {
                            int seq = intent.getIntExtra("seq", 0);
                            Message logging = Message.obtain(null, 210);
                            Bundle bundle = new Bundle();
                            bundle.putBoolean("Log", intent.getBooleanExtra("Log", false));
                            bundle.putInt("seq", seq);
                            logging.setData(bundle);
                            MainActivity mainActivity = (MainActivity) target;
                            mainActivity.workerHandler.sendMessage(logging);
                            return;
                        }
                        // A seq-only command through the shared send.
                        case "ReadBankCard": {
                            int seq = intent.getIntExtra("seq", 0);
                            message = Message.obtain(null, 104);
                            TextBuilder.putIntData("seq", seq, message);
                            break;
                        }
                        // Each requested part becomes a boolean in the bundle. A missing flag
                        // means that part is not requested.
                        case "ReadIDCard": {
                            boolean idNumberRead = intent.getBooleanExtra("IDNumberRead", false);
                            boolean idTextRead = intent.getBooleanExtra("IDTextRead", false);
                            boolean idPhotoRead = intent.getBooleanExtra("IDPhotoRead", false);
                            boolean idATextRead = intent.getBooleanExtra("IDATextRead", false);
                            boolean idSTextRead = intent.getBooleanExtra("IDSTextRead", false);
                            MainActivity mainActivity = (MainActivity) target;
                            // As SetAgentMode does, an absent AgentMode keeps the current mode.
                            String agentMode = intent.getStringExtra("AgentMode");
                            if (agentMode != null) {
                                mainActivity.agentMode = agentMode;
                            }
                            int seq = intent.getIntExtra("seq", 0);
                            // The IDSText part is only read in agent mode "Z"
                            boolean readIdSText = mainActivity.agentMode.compareTo("Z") != 0 ? false : idSTextRead;
                            // For example, IDSTextRead true with agentMode "A" sends false, while
                            // with agentMode "Z" it sends true. The other four flags are passed as
                            // received.
                            message = Message.obtain(null, 103);
                            Bundle bundle = new Bundle();
                            bundle.putBoolean("IDNumberRead", idNumberRead);
                            bundle.putBoolean("IDTextRead", idTextRead);
                            bundle.putBoolean("IDPhotoRead", idPhotoRead);
                            bundle.putBoolean("IDATextRead", idATextRead);
                            bundle.putBoolean("IDSTextRead", readIdSText);
                            bundle.putInt("seq", seq);
                            message.setData(bundle);
                            break;
                        }
                        // A seq-only command through the shared send.
                        case "GetLicenseInfo": {
                            int seq = intent.getIntExtra("seq", 0);
                            message = Message.obtain(null, 402);
                            TextBuilder.putIntData("seq", seq, message);
                            break;
                        }
                        // A seq-only command through the shared send.
                        case "GetMrzScanner": {
                            int seq = intent.getIntExtra("seq", 0);
                            message = Message.obtain(null, 202);
                            TextBuilder.putIntData("seq", seq, message);
                            break;
                        }
                        // Unknown actions send nothing, although the blink animation above has
                        // already started for them.
                        default:
                            return;
                    }
                    ((MainActivity) target).workerHandler.sendMessage(message);
                    return;
                }
                case 5: {
                    // Scanner events: discovery started and finished, device found, ACL connected
                    // and disconnected, and USB detach. A broadcast without an action is ignored.
                    String action = intent.getAction();
                    if (action == null) {
                        return;
                    }
                    switch (action) {
                        // pendingCancel makes each discovery finish count once. DISCOVERY_STARTED
                        // clears it and the first finish sets it, so a second DISCOVERY_FINISHED
                        // before a new start returns at once.
                        case "android.bluetooth.adapter.action.DISCOVERY_FINISHED": {
                            Log.d("Scan", "ACTION_DISCOVERY_FINISHED");
                            ReaderScanner readerScanner = (ReaderScanner) target;
                            if (readerScanner.pendingCancel) {
                                return;
                            }
                            readerScanner.pendingCancel = true;
                            // USB scanning resumes after every handled finish, whether or not a
                            // Bluetooth reader was found.
                            ReaderScanner.resumeUsbScan(readerScanner);
                            // With scanAcs off, results are reported. Without a dialog,
                            // notifyResults runs unless autoSelect already found a device, because
                            // the FOUND case then called notifyResults itself. With a dialog, the
                            // status text, progress bar and rescan control are updated instead.
                            if (!readerScanner.scanAcs) {
                                if (!readerScanner.showDialog && ((readerScanner.autoSelect && readerScanner.foundDevices.size() == 0) || !readerScanner.autoSelect)) {
                                    readerScanner.notifyResults();
                                }
                                if (readerScanner.showDialog) {
                                    ArrayList readers = readerScanner.readers;
                                    // Status text example: two readers listed gives "Please select
                                    // a reader.", an empty list gives "Reader not found.".
                                    readerScanner.statusText.setText(readers.size() > 0 ? "Please select a reader." : "Reader not found.");
                                    if (readerScanner.scanAcs && readers.size() == 0 && !readerScanner.isGpsEnabled()) {
                                        readerScanner.statusText.setText("Please turn Location (GPS) on.");
                                        readerScanner.statusText.setTextColor(Color.BLACK);
                                    }
                                    readerScanner.progressBar.setVisibility(View.INVISIBLE);
                                    // foundAny is set only by the FOUND case when autoSelect
                                    // accepts a device. While it is false, the rescan control
                                    // stays visible.
                                    if (!readerScanner.foundAny) {
                                        readerScanner.rescanView.setVisibility(View.VISIBLE);
                                    } else {
                                        readerScanner.rescanView.setVisibility(View.INVISIBLE);
                                    }
                                }
                            } else {
                                // With scanAcs on, a scan that found nothing switches scanTimeout
                                // to acsScanTimeout, and discovery still marked as running is
                                // stopped.
                                if (!readerScanner.foundAny) {
                                    readerScanner.scanTimeout = readerScanner.acsScanTimeout;
                                }
                                if (readerScanner.discovering) {
                                    ReaderScanner.stopDiscovery(readerScanner);
                                }
                            }
                            return;
                        }
                        // Disconnects only when the detached device's name equals that of the
                        // current reader's USB device. A missing extra, no current reader, or a
                        // reader without a USB device is ignored.
                        case "android.hardware.usb.action.USB_DEVICE_DETACHED": {
                            UsbDevice usbDevice = (UsbDevice) intent.getParcelableExtra("device");
                            if (usbDevice == null || usbDevice.getDeviceName() == null) {
                                return;
                            }
                            ReaderScanner readerScanner = (ReaderScanner) target;
                            ReaderInfo selectedReader = readerScanner.currentReader;
                            if (selectedReader == null || selectedReader.usbDevice == null || usbDevice.getDeviceName().compareTo(readerScanner.currentReader.usbDevice.getDeviceName()) != 0) {
                                return;
                            }
                            ((ReaderScanner) target).disconnect();
                            return;
                        }
                        // Only logged; a new ACL connection does not change scanner state.
                        case "android.bluetooth.device.action.ACL_CONNECTED":
                            Log.d("Scan", "ACTION_ACL_CONNECTED");
                            return;
                        // Clears pendingCancel so the next finish is handled, and marks discovery
                        // as running for the finish and found cases.
                        case "android.bluetooth.adapter.action.DISCOVERY_STARTED": {
                            Log.d("Scan", "ACTION_DISCOVERY_STARTED");
                            ReaderScanner readerScanner = (ReaderScanner) target;
                            readerScanner.pendingCancel = false;
                            readerScanner.discovering = true;
                            return;
                        }
                        // Adds a newly seen Bluetooth device to the reader list only when it
                        // passes every filter. Its name must contain FT, it must not be the
                        // current reader or already in foundDevices, and its device type must be
                        // enabled for scanning.
                        case "android.bluetooth.device.action.FOUND": {
                            Log.d("Scan", "ACTION_FOUND");
                            ReaderScanner readerScanner = (ReaderScanner) target;
                            readerScanner.discovering = true;
                            // The device extra is used without a null check, unlike the
                            // ACL_DISCONNECTED case.
                            BluetoothDevice bluetoothDevice = (BluetoothDevice) intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
                            // A device without a name is treated as UnknownDevice. That name has
                            // no FT, so the check below drops it.
                            String name = bluetoothDevice.getName();
                            if (name == null) {
                                name = "UnknownDevice";
                            }
                            ReaderInfo selectedReader = readerScanner.currentReader;
                            if ((selectedReader != null && selectedReader.readName().compareTo(name) == 0) || readerScanner.foundDevices.contains(bluetoothDevice) || !name.contains("FT")) {
                                return;
                            }
                            int type = bluetoothDevice.getType();
                            Activity activity = readerScanner.activity;
                            ArrayList readers = readerScanner.readers;
                            String countryCode = readerScanner.readerCategory;
                            ReaderInfo readerInfo = null;
                            NotifyAdapterTask task;
                            // Classic and dual-mode devices need scanBluetooth plus either a
                            // completed bond or a bond the scanner has saved under this name. LE
                            // devices need only scanBle. Any other device type is dropped.
                            if (type == BluetoothDevice.DEVICE_TYPE_CLASSIC) {
                                if (!readerScanner.scanBluetooth || (bluetoothDevice.getBondState() != BluetoothDevice.BOND_BONDED && !ReaderScanner.hasSavedBond(readerScanner, name))) {
                                    return;
                                }
                                if (name.contains("FT")) {
                                    // The second ReaderInfo argument is 2 for classic and
                                    // dual-mode readers and 3 for LE readers. The FT test repeats
                                    // the filter above, so it always holds here.
                                    readerInfo = new ReaderInfo(bluetoothDevice, 2, countryCode, readerScanner.readerKey);
                                }
                                readers.add(readerInfo);
                                ReaderItem status = new ReaderItem(readerInfo.getModelKey(), R.mipmap.ic_reader_bt);
                                // Change notification is switched off while the item is added and
                                // then restored. The NotifyAdapterTask built next is run on the UI
                                // thread afterwards.
                                readerScanner.readerAdapter.setNotifyOnChange(false);
                                readerScanner.readerItems.add(status);
                                readerScanner.readerAdapter.setNotifyOnChange(true);
                                task = new NotifyAdapterTask(this, 0);
                            } else if (type == BluetoothDevice.DEVICE_TYPE_LE) {
                                if (!readerScanner.scanBle) {
                                    return;
                                }
                                // LE readers skip the bond check and get the BLE icon instead of
                                // the Bluetooth one.
                                ReaderInfo hidReader = new ReaderInfo(bluetoothDevice, 3, countryCode, readerScanner.readerKey);
                                readers.add(hidReader);
                                ReaderItem status = new ReaderItem(hidReader.getModelKey(), R.mipmap.ic_reader_ble);
                                readerScanner.readerAdapter.setNotifyOnChange(false);
                                readerScanner.readerItems.add(status);
                                readerScanner.readerAdapter.setNotifyOnChange(true);
                                task = new NotifyAdapterTask(this, 1);
                            } else {
                                if (type != BluetoothDevice.DEVICE_TYPE_DUAL || !readerScanner.scanBluetooth || (bluetoothDevice.getBondState() != BluetoothDevice.BOND_BONDED && !ReaderScanner.hasSavedBond(readerScanner, name))) {
                                    return;
                                }
                                if (name.contains("FT")) {
                                    readerInfo = new ReaderInfo(bluetoothDevice, 2, countryCode, readerScanner.readerKey);
                                }
                                readers.add(readerInfo);
                                ReaderItem status = new ReaderItem(readerInfo.getModelKey(), R.mipmap.ic_reader_bt);
                                readerScanner.readerAdapter.setNotifyOnChange(false);
                                readerScanner.readerItems.add(status);
                                readerScanner.readerAdapter.setNotifyOnChange(true);
                                task = new NotifyAdapterTask(this, 2);
                            }
                            // The task is queued on the UI thread. The device is then recorded in
                            // foundDevices, which is what the duplicate check above tests on a
                            // later FOUND for the same device.
                            activity.runOnUiThread(task);
                            readerScanner.foundDevices.add(bluetoothDevice);
                            // With autoSelect, the first accepted device ends discovery and sets
                            // foundAny. With a dialog, a NotifyAdapterTask with code 3 is posted
                            // 500 ms later on a new Handler for the current thread. Without a
                            // dialog, notifyResults runs at once.
                            if (readerScanner.autoSelect) {
                                ReaderScanner.stopDiscovery(readerScanner);
                                readerScanner.foundAny = true;
                                if (readerScanner.showDialog) {
                                    new Handler().postDelayed(new NotifyAdapterTask(this, 3), 500L);
                                    return;
                                }
                                readerScanner.notifyResults();
                            }
                            return;
                        }
                        // Disconnects only when the device name equals the scanner's readerName. A
                        // null device or a null name is ignored.
                        case "android.bluetooth.device.action.ACL_DISCONNECTED": {
                            Log.d("Scan", "ACTION_ACL_DISCONNECTED");
                            BluetoothDevice bluetoothDevice = (BluetoothDevice) intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
                            if (bluetoothDevice == null || bluetoothDevice.getName() == null || bluetoothDevice.getName().compareTo(((ReaderScanner) target).readerName) != 0) {
                                return;
                            }
                            ((ReaderScanner) target).disconnect();
                            return;
                        }
                        default:
                            return;
                    }
                }
                // Marks the sender disconnected and drops its device when a USB device detaches
                // whose vendor and product IDs both match the stored ones. A stored ID of 0 turns
                // the match off, and nothing happens while usbConnection is null.
                case 6: {
                    BroadcastSender broadcastSender = (BroadcastSender) target;
                    if (broadcastSender.usbConnection != null && "android.hardware.usb.action.USB_DEVICE_DETACHED".equals(intent.getAction())) {
                        // The device extra is used without a null check once the action and
                        // connection tests pass.
                        UsbDevice usbDevice = (UsbDevice) intent.getParcelableExtra("device");
                        if (broadcastSender.vendorId != 0 && broadcastSender.productId != 0 && usbDevice.getVendorId() == broadcastSender.vendorId && usbDevice.getProductId() == broadcastSender.productId) {
                            broadcastSender.connected = false;
                            broadcastSender.device = null;
                        }
                    }
                    break;
                }
                // Any kind without its own case lands here. On the USB permission broadcast, one
                // count of the waiter's CountDownLatch is released, letting a thread blocked in
                // await continue. The count goes down on every such broadcast, granted or denied.
                default:
                    if ("com.android.example.USB_PERMISSION".equals(intent.getAction())) {
                        intent.getBooleanExtra("permission", false);
                        PermissionWaiter permissionWaiter = (PermissionWaiter) target;
                        permissionWaiter.latch.countDown();
                    }
                    break;
            }
        }
    }
}
