/*
 * Dispatches numeric commands posted to the service's Handler. Message 0 starts the socket server.
 * Every other code does one of three things: it copies its Bundle fields into an "IDW_Service"
 * broadcast under an action name, it opens MainActivity for the MRZ camera, or it answers the
 * client connection directly. A direct answer is built as a Map, encoded to text with ObjectMapper and
 * written through service.serverTask.onMessage. Codes are matched by three nested switches (0 and
 * 1xx, then 2xx, then 3xx and 4xx), and a code none of them lists does nothing.
 */
package renmeren;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.provider.Settings;
import android.util.Log;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.java_websocket.WebSocket;
import passport.TextBuilder;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Instances are built with the no-argument Handler constructor, so each one binds to the Looper of
 * the thread that creates it, and every case below runs on that thread one message at a time.
 */
public final class IdwMessageHandler extends Handler {
    /**
     * Shared with every case. It supplies the Context for broadcasts and preferences, the mode
     * field that case 101 overwrites, and the serverTask that all direct replies write through.
     */
    public final IDWService service;

    public IdwMessageHandler(IDWService service) {
        this.service = service;
    }

    /**
     * Cases that reply straight to a connection call service.serverTask.onMessage, which depends
     * on case 0 having already assigned serverTask. Message 0 therefore has to be handled before
     * any code that answers directly.
     */
    @Override
    public final void handleMessage(Message msg) {
        super.handleMessage(msg);
        Log.d("LOGTIME_POC", "Service Recieved: " + msg.what);
        switch (msg.what) {
            case 0:
                // Start the server on the stored port.
                try {
                    Log.d("NAServer", "Start_Server");
                    // permitAll lifts every StrictMode check on this thread, so the socket and
                    // key-store work started below is not stopped by the current thread policy.
                    StrictMode.ThreadPolicy policy =
                            (new android.os.StrictMode.ThreadPolicy.Builder()).permitAll().build();
                    android.os.StrictMode.setThreadPolicy(policy);
                    // The port is kept as a String under key "wsport" in the preferences file of
                    // the same name; when nothing was saved, "14820" is used.
                    SharedPreferences setting =
                            this.service.getSharedPreferences("wsport", Context.MODE_PRIVATE);
                    this.service.port = setting.getString("wsport", "14820");
                    // A new server counts seq from 1 again, so the old connections' requests go.
                    this.service.pendingRequests.clear();
                    (this.service.serverTask = new NaSocketServer(Integer.parseInt(
                            this.service.port),
                            this.service)).startServer();
                    NaSocketServer serverTask = this.service.serverTask;
                    // The port can be bound again at once after a stop (SetPort restarts on it).
                    serverTask.setReuseAddr(true);
                    IDWService.startServerTask(this.service, serverTask);
                } catch (IOException | KeyStoreException | CertificateException | NoSuchAlgorithmException
                        | UnrecoverableKeyException | KeyManagementException e) {
                    // Every listed setup failure is rethrown unchecked, so it leaves handleMessage
                    // instead of being swallowed here.
                    throw new RuntimeException(e);
                }
                break;
            case 101:
                // msg.obj carries the client connection, checked with isOpen(), and
                // when that is false nothing is broadcast and nothing is sent back.
                WebSocket conn1 = (WebSocket) msg.obj;
                int seq = msg.getData().getInt("seq");
                // The mode is stored on the service before the null check, so it changes even when
                // there is no connection to answer. An absent AgentMode key stores null.
                this.service.mode = msg.getData().getString("AgentMode");
                if (conn1 != null) {
                    if (!conn1.isOpen()) {
                        return;
                    }

                    String mode = this.service.mode;
                    // The broadcast tells this app's receivers about the new mode. setPackage
                    // limits delivery to the app's own package, as it does for every broadcast in
                    // this handler.
                    Intent intent1 = new Intent("IDW_Service");
                    intent1.putExtra("action", "SetAgentMode");
                    intent1.putExtra("AgentMode", mode);
                    intent1.setPackage(this.service.getPackageName());
                    this.service.sendBroadcast(intent1);

                    // LinkedHashMap keeps insertion order, so the encoder receives Message, then
                    // Status, then AgentMode. Status 0 here contrasts with the fixed negative
                    // status sent for unsupported commands below.
                    Map resp = new LinkedHashMap();
                    resp.put("Message", "SetAgentModeR");
                    resp.put("Status", 0);
                    resp.put("AgentMode", this.service.mode);
                    String json = null;
                    try {
                        json = new ObjectMapper().writeValueAsString(resp);
                        // The reply goes to the same connection that sent the request, not to one
                        // looked up by seq.
                        this.service.serverTask.onMessage(conn1, json);
                        Log.d("NAServer", "SetAgentModeR");
                    } catch (JsonProcessingException e) {
                        // An encoding failure raised by ObjectMapper is rethrown unchecked, the same way
                        // every other direct reply in this handler does it.
                        throw new RuntimeException(e);
                    }
                    // return and break both end the handling here; return also skips the empty
                    // remainder of the method.
                    return;
                }
                break;
            case 102:
                // Only seq is forwarded. seq travels with each broadcast so that the answer can be
                // tied back to the waiting client, the same key that case 202 passes to
                // service.getCallback.
                seq = msg.getData().getInt("seq");
                Intent intent2 = new Intent("IDW_Service");
                intent2.putExtra("action", "GetReaderList");
                intent2.putExtra("seq", seq);
                intent2.setPackage(this.service.getPackageName());
                this.service.sendBroadcast(intent2);
                break;
            case 103:
                Context serviceContext = this.service;
                // ReaderName is passed through unchanged. A missing key yields null from
                // getString.
                String readerName = msg.getData().getString("ReaderName");
                seq = msg.getData().getInt("seq");
                Intent intent3 = new Intent("IDW_Service");
                intent3.putExtra("action", "SelectReader");
                intent3.putExtra("ReaderName", readerName);
                intent3.putExtra("seq", seq);
                intent3.setPackage(serviceContext.getPackageName());
                serviceContext.sendBroadcast(intent3);
                break;
            case 104:
                // For absent keys, Bundle.getBoolean returns false and getInt returns 0. An
                // omitted read flag is therefore forwarded as false, and an omitted seq as 0.
                seq = msg.getData().getInt("seq");
                boolean idNumberRead = msg.getData().getBoolean("IDNumberRead");
                boolean idTextRead = msg.getData().getBoolean("IDTextRead");
                boolean idPhotoRead = msg.getData().getBoolean("IDPhotoRead");
                boolean idaTextRead = msg.getData().getBoolean("IDATextRead");
                String agentMode = msg.getData().getString("AgentMode");
                Context ctx = this.service;
                Intent intent4 = new Intent("IDW_Service");
                intent4.putExtra("action", "ReadIDCard");
                intent4.putExtra("IDNumberRead", idNumberRead);
                intent4.putExtra("IDTextRead", idTextRead);
                intent4.putExtra("IDPhotoRead", idPhotoRead);
                intent4.putExtra("IDATextRead", idaTextRead);
                intent4.putExtra("AgentMode", agentMode);
                intent4.putExtra("seq", seq);
                intent4.setPackage(ctx.getPackageName());
                ctx.sendBroadcast(intent4);
                break;
            case 105:
                // Sends the same ReadIDCard action as case 104 but adds one more flag,
                // IDSTextRead. Only this code ever puts that extra on the intent.
                seq = msg.getData().getInt("seq");
                idNumberRead = msg.getData().getBoolean("IDNumberRead");
                idTextRead = msg.getData().getBoolean("IDTextRead");
                idPhotoRead = msg.getData().getBoolean("IDPhotoRead");
                idaTextRead = msg.getData().getBoolean("IDATextRead");
                boolean idsTextRead = msg.getData().getBoolean("IDSTextRead");
                String readMode = msg.getData().getString("AgentMode");
                Intent intent5 = new Intent("IDW_Service");
                intent5.putExtra("action", "ReadIDCard");
                intent5.putExtra("IDNumberRead", idNumberRead);
                intent5.putExtra("IDTextRead", idTextRead);
                intent5.putExtra("IDPhotoRead", idPhotoRead);
                intent5.putExtra("IDATextRead", idaTextRead);
                intent5.putExtra("IDSTextRead", idsTextRead);
                intent5.putExtra("AgentMode", readMode);
                intent5.putExtra("seq", seq);
                intent5.setPackage(this.service.getPackageName());
                this.service.sendBroadcast(intent5);
                break;
            case 106:
                // GetReaderID and GetReaderInfo (cases 106 and 107) forward nothing but seq under
                // their action names.
                seq = msg.getData().getInt("seq");
                Intent intent6 = new Intent("IDW_Service");
                intent6.putExtra("action", "GetReaderID");
                intent6.putExtra("seq", seq);
                intent6.setPackage(this.service.getPackageName());
                this.service.sendBroadcast(intent6);
                break;
            case 107:
                seq = msg.getData().getInt("seq");
                Intent intent7 = new Intent("IDW_Service");
                intent7.putExtra("action", "GetReaderInfo");
                intent7.putExtra("seq", seq);
                intent7.setPackage(this.service.getPackageName());
                this.service.sendBroadcast(intent7);
                break;
            case 108:
                // Auto-read options are not forwarded anywhere. A connection that passes isOpen() gets
                // a reply with the fixed status -1020, and no broadcast is made. Cases 109, 209
                // and 210 follow the same pattern under their own message names.
                WebSocket conn2 = (WebSocket) msg.obj;
                seq = msg.getData().getInt("seq");
                if (conn2 != null && conn2.isOpen()) {
                    Map resp1 = TextBuilder.mapOf("Message", "SetAutoReadOptionsR");
                    resp1.put("Status", -1020);
                    String json = null;
                    try {
                        json = new ObjectMapper().writeValueAsString(resp1);
                        this.service.serverTask.onMessage(conn2, json);
                        Log.d("NAServer", "SetAutoReadOptionsR");
                    } catch (JsonProcessingException e) {
                        throw new RuntimeException(e);
                    }
                }
                break;
            case 109:
                WebSocket conn3 = (WebSocket) msg.obj;
                seq = msg.getData().getInt("seq");
                if (conn3 != null && conn3.isOpen()) {
                    Map resp2 = TextBuilder.mapOf("Message", "GetAutoReadOptionsR");
                    resp2.put("Status", -1020);
                    String json = null;
                    try {
                        json = new ObjectMapper().writeValueAsString(resp2);
                        this.service.serverTask.onMessage(conn3, json);
                        Log.d("NAServer", "GetAutoReadOptionsR");
                    } catch (JsonProcessingException e) {
                        throw new RuntimeException(e);
                    }
                }
                break;
            // Codes other than 0 and 101–109 reach this second switch for 2xx codes, whose default
            // opens a third switch for 3xx and 4xx codes. A code matched by none of them, such as
            // 110 or 404, is ignored. The locals declared here are reused across the nested cases.
            default:
                WebSocket conn;
                Intent intent;
                Context context;
                int intExtra;
                switch (msg.what) {
                    case 201:
                        seq = msg.getData().getInt("seq");
                        boolean emrzRead = msg.getData().getBoolean("eMRZRead");
                        boolean facePhotoRead = msg.getData().getBoolean("FacePhotoRead");
                        boolean extraDataRead = msg.getData().getBoolean("ExtraDataRead");
                        boolean pageWGet = msg.getData().getBoolean("PageWGet");
                        // AccessControl and ApduType are forwarded as raw ints. All the passport
                        // read flags are copied one-to-one into a ReadPassport broadcast, and
                        // PassiveAuthFolder may be null when absent.
                        intExtra = msg.getData().getInt("AccessControl");
                        boolean passiveAuth = msg.getData().getBoolean("PassiveAuth");
                        String passiveAuthFolder = msg.getData().getString("PassiveAuthFolder");
                        boolean chipAuth = msg.getData().getBoolean("ChipAuth");
                        boolean activeAuth = msg.getData().getBoolean("ActiveAuth");
                        int apduType = msg.getData().getInt("ApduType");
                        Intent intent8 = new Intent("IDW_Service");
                        intent8.putExtra("action", "ReadPassport");
                        intent8.putExtra("eMRZRead", emrzRead);
                        intent8.putExtra("FacePhotoRead", facePhotoRead);
                        intent8.putExtra("PageWGet", pageWGet);
                        intent8.putExtra("ExtraDataRead", extraDataRead);
                        intent8.putExtra("AccessControl", intExtra);
                        intent8.putExtra("PassiveAuth", passiveAuth);
                        intent8.putExtra("PassiveAuthFolder", passiveAuthFolder);
                        intent8.putExtra("ChipAuth", chipAuth);
                        intent8.putExtra("ActiveAuth", activeAuth);
                        intent8.putExtra("ApduType", apduType);
                        intent8.putExtra("seq", seq);
                        intent8.setPackage(this.service.getPackageName());
                        this.service.sendBroadcast(intent8);
                        break;
                    case 202:
                        seq = msg.getData().getInt("seq");
                        // These reads carry explicit defaults for absent keys: MRZ1Read false,
                        // Frame 0, Header and Footer null, Camera 2, PageWGet false and
                        // TimeoutCamera 30.
                        boolean mrz1Read = msg.getData().getBoolean("MRZ1Read", false);
                        int frame = msg.getData().getInt("Frame", 0);
                        String header = msg.getData().getString("Header");
                        String footer = msg.getData().getString("Footer");
                        int camera = msg.getData().getInt("Camera", 2);
                        boolean cameraPageWGet = msg.getData().getBoolean("PageWGet", false);
                        intExtra = msg.getData().getInt("TimeoutCamera", 30);
                        // The overlay permission is checked against the application context before
                        // anything is shown.
                        context = this.service.getApplicationContext();
                        if (!Settings.canDrawOverlays(context)) {
                            // Without the overlay permission the camera screen cannot be shown.
                            Map resp3 = TextBuilder.mapOf("Message", "GetMrzCameraR");
                            resp3.put("Status", -1236);
                            // Unlike the other direct replies, this one finds its connection from
                            // seq through getCallback rather than from msg.obj.
                            WebSocket callback = this.service.getCallback(seq);

                            try {
                                this.service.serverTask.onMessage(callback, new ObjectMapper().writeValueAsString(resp3));
                            } catch (JsonProcessingException e) {
                                throw new RuntimeException(e);
                            }
                        } else {
                            // When the permission is granted, MainActivity is started from the
                            // service with every camera option plus seq, instead of a broadcast
                            // being sent.
                            Intent cameraIntent = new Intent(this.service.getApplicationContext(), MainActivity.class);
                            cameraIntent.putExtra("action", "GetMrzCamera");
                            cameraIntent.putExtra("MRZ1Read", mrz1Read);
                            cameraIntent.putExtra("Frame", frame);
                            cameraIntent.putExtra("Header", header);
                            cameraIntent.putExtra("Footer", footer);
                            cameraIntent.putExtra("Camera", camera);
                            cameraIntent.putExtra("PageWGet", cameraPageWGet);
                            cameraIntent.putExtra("TimeoutCamera", intExtra);
                            cameraIntent.putExtra("seq", seq);
                            cameraIntent.setPackage(this.service.getPackageName());
                            cameraIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            this.service.startActivity(cameraIntent);
                        }
                        break;
                    case 203:
                        context = this.service;
                        // intExtra is reused here to hold seq, because the GetMrzScanner request
                        // carries nothing else.
                        intExtra = msg.getData().getInt("seq");
                        Intent intent9 = new Intent("IDW_Service");
                        intent9.putExtra("action", "GetMrzScanner");
                        intent9.putExtra("seq", intExtra);
                        intent9.setPackage(context.getPackageName());
                        context.sendBroadcast(intent9);
                        break;
                    case 204:
                        seq = msg.getData().getInt("seq");
                        // DocNumber, DateOfBirth and DateOfExpiry are forwarded as strings exactly
                        // as received. TimeoutRFID and ApduType become 0 when absent.
                        String docNumber = msg.getData().getString("DocNumber");
                        String dateOfBirth = msg.getData().getString("DateOfBirth");
                        String dateOfExpiry = msg.getData().getString("DateOfExpiry");
                        boolean readEMrz = msg.getData().getBoolean("eMRZRead");
                        boolean readFacePhoto = msg.getData().getBoolean("FacePhotoRead");
                        boolean readExtraData = msg.getData().getBoolean("ExtraDataRead");
                        intExtra = msg.getData().getInt("AccessControl");
                        boolean doPassiveAuth = msg.getData().getBoolean("PassiveAuth");
                        String authFolder = msg.getData().getString("PassiveAuthFolder");
                        boolean doChipAuth = msg.getData().getBoolean("ChipAuth");
                        boolean doActiveAuth = msg.getData().getBoolean("ActiveAuth");
                        int timeoutRFID = msg.getData().getInt("TimeoutRFID");
                        int chipApduType = msg.getData().getInt("ApduType");
                        context = this.service;
                        Intent intent10 = new Intent("IDW_Service");
                        intent10.putExtra("action", "ReadChip");
                        intent10.putExtra("DocNumber", docNumber);
                        intent10.putExtra("DateOfBirth", dateOfBirth);
                        intent10.putExtra("DateOfExpiry", dateOfExpiry);
                        intent10.putExtra("eMRZRead", readEMrz);
                        intent10.putExtra("FacePhotoRead", readFacePhoto);
                        intent10.putExtra("ExtraDataRead", readExtraData);
                        intent10.putExtra("AccessControl", intExtra);
                        intent10.putExtra("PassiveAuth", doPassiveAuth);
                        intent10.putExtra("PassiveAuthFolder", authFolder);
                        intent10.putExtra("ChipAuth", doChipAuth);
                        intent10.putExtra("ActiveAuth", doActiveAuth);
                        intent10.putExtra("TimeoutRFID", timeoutRFID);
                        intent10.putExtra("ApduType", chipApduType);
                        intent10.putExtra("seq", seq);
                        intent10.setPackage(context.getPackageName());
                        context.sendBroadcast(intent10);
                        break;
                    case 205:
                        // Cases 205–208 mirror 106, 107, 102 and 103 for the passport reader,
                        // differing only in their PP action names.
                        seq = msg.getData().getInt("seq");

                        Intent intent11 = new Intent("IDW_Service");
                        intent11.putExtra("action", "GetPPReaderID");
                        intent11.putExtra("seq", seq);
                        intent11.setPackage(this.service.getPackageName());
                        this.service.sendBroadcast(intent11);
                        break;
                    case 206:
                        seq = msg.getData().getInt("seq");

                        Intent intent12 = new Intent("IDW_Service");
                        intent12.putExtra("action", "GetPPReaderInfo");
                        intent12.putExtra("seq", seq);
                        intent12.setPackage(this.service.getPackageName());
                        this.service.sendBroadcast(intent12);
                        break;
                    case 207:
                        seq = msg.getData().getInt("seq");
                        Intent intent13 = new Intent("IDW_Service");
                        intent13.putExtra("action", "GetPPReaderList");
                        intent13.putExtra("seq", seq);
                        intent13.setPackage(this.service.getPackageName());
                        this.service.sendBroadcast(intent13);
                        break;
                    case 208:
                        intExtra = msg.getData().getInt("seq");
                        String ReaderName = msg.getData().getString("ReaderName");
                        Intent intent14 = new Intent("IDW_Service");
                        intent14.putExtra("action", "SelectPPReader");
                        intent14.putExtra("ReaderName", ReaderName);
                        intent14.putExtra("seq", intExtra);
                        intent14.setPackage(this.service.getPackageName());
                        this.service.sendBroadcast(intent14);
                        break;
                    case 209: {
                        // Works like cases 108 and 109: passport auto-read options are answered
                        // with the fixed status -1020 when the connection passes isOpen().
                        conn = (WebSocket) msg.obj;
                        seq = msg.getData().getInt("seq");
                        if (conn != null && conn.isOpen()) {
                            Map resp = TextBuilder.mapOf("Message", "SetAutoReadPPOptionsR");
                            resp.put("Status", -1020);
                            String json = null;
                            try {
                                json = new ObjectMapper().writeValueAsString(resp);
                                this.service.serverTask.onMessage(conn, json);
                                Log.d("NAServer", "SetAutoReadPPOptionsR");
                            } catch (JsonProcessingException e) {
                                throw new RuntimeException(e);
                            }
                        }
                        break;
                    }
                    case 210: {
                        conn = (WebSocket) msg.obj;
                        seq = msg.getData().getInt("seq");
                        if (conn != null && conn.isOpen()) {
                            Map resp = TextBuilder.mapOf("Message", "GetAutoReadPPOptionsR");
                            resp.put("Status", -1020);
                            String json = null;
                            try {
                                json = new ObjectMapper().writeValueAsString(resp);
                                this.service.serverTask.onMessage(conn, json);
                                Log.d("NAServer", "GetAutoReadPPOptionsR");
                            } catch (JsonProcessingException e) {
                                throw new RuntimeException(e);
                            }
                        }
                        break;
                    }
                    case 211:
                        seq = msg.getData().getInt("seq");
                        // The Log flag is forwarded as received; an absent key sends false.
                        boolean logEnabled = msg.getData().getBoolean("Log");

                        Intent intent15 = new Intent("IDW_Service");
                        intent15.putExtra("action", "SetLogging");
                        intent15.putExtra("Log", logEnabled);
                        intent15.putExtra("seq", seq);
                        intent15.setPackage(this.service.getPackageName());
                        this.service.sendBroadcast(intent15);
                        break;
                    default:
                        Intent intent16;
                        switch (msg.what) {
                            case 301:
                                // Whether the connection is null or fails isOpen(), it gets neither a
                                // broadcast nor a reply.
                                conn = (WebSocket) msg.obj;
                                seq = msg.getData().getInt("seq");
                                if (conn != null && conn.isOpen()) {
                                    // Bank card reading is only available in the IDMW edition.
                                    if (this.service.getResources().getString(R.string.app_name).startsWith("IDMW")) {
                                        context = this.service;
                                        intent16 = new Intent("IDW_Service");
                                        intent16.putExtra("action", "ReadBankCard");
                                        intent16.putExtra("seq", seq);
                                        intent16.setPackage(context.getPackageName());
                                        context.sendBroadcast(intent16);
                                    } else {
                                        Map resp = TextBuilder.mapOf("Message", "ReadBankCardR");
                                        // Outside the IDMW edition, the request is answered
                                        // directly with the fixed status -1020, and nothing is
                                        // broadcast.
                                        resp.put("Status", -1020);
                                        try {
                                            this.service.serverTask.onMessage(conn, new ObjectMapper().writeValueAsString(resp));
                                            Log.d("NAServer", "ReadBankCardR");
                                        } catch (JsonProcessingException e) {
                                            throw new RuntimeException(e);
                                        }
                                    }
                                }
                                break;
                            case 401:
                                // Codes 401–406 forward only seq under their action names. There
                                // is no case 404, so that code does nothing.
                                seq = msg.getData().getInt("seq");
                                intent16 = new Intent("IDW_Service");
                                intent16.putExtra("action", "GetSoftwareInfo");
                                intent16.putExtra("seq", seq);
                                intent16.setPackage(this.service.getPackageName());
                                this.service.sendBroadcast(intent16);
                                break;
                            case 402:
                                seq = msg.getData().getInt("seq");

                                intent = new Intent("IDW_Service");
                                intent.putExtra("action", "GetLicenseInfo");
                                intent.putExtra("seq", seq);
                                intent.setPackage(this.service.getPackageName());
                                this.service.sendBroadcast(intent);
                                break;
                            case 403:
                                seq = msg.getData().getInt("seq");
                                intent = new Intent("IDW_Service");
                                intent.putExtra("action", "UpdateLicenseFile");
                                intent.putExtra("seq", seq);
                                intent.setPackage(this.service.getPackageName());
                                this.service.sendBroadcast(intent);
                                break;
                            case 405:
                                seq = msg.getData().getInt("seq");
                                intent = new Intent("IDW_Service");
                                intent.putExtra("action", "Online");
                                intent.putExtra("seq", seq);
                                intent.setPackage(this.service.getPackageName());
                                this.service.sendBroadcast(intent);
                                break;
                            case 406:
                                seq = msg.getData().getInt("seq");

                                intent = new Intent("IDW_Service");
                                intent.putExtra("action", "Offline");
                                intent.putExtra("seq", seq);
                                intent.setPackage(this.service.getPackageName());
                                this.service.sendBroadcast(intent);
                                break;
                        }
                }
        }

    }
}
