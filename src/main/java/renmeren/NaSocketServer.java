/*
 * Runs a WebSocket server on the device's loopback address that turns JSON commands from a local
 * client into calls on IDWService, and keeps the service's status notification in step with
 * connections. Each text frame is parsed in onMessage, its "Command" picks a case, optional keys
 * are read with fallbacks, and the request goes to the service with a fresh number from seqCounter
 * and the sending socket, which the service can later answer through sendTo. onOpen and onClose
 * draw numbers from the same counter, post a Message to the service's handler and register the
 * socket with trackRequest. agentMode is held here across messages and passed into ID card reads.
 * startServer installs the plain socket factory and does not itself begin listening.
 */
package renmeren;

import android.app.ActivityManager;
import android.app.Notification;
import android.content.pm.PackageManager;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Iterator;

import org.json.JSONObject;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.DefaultWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;

import passport.TextBuilder;

public final class NaSocketServer extends WebSocketServer {
    /**
     * Shared by every callback: each accepted command, open and close takes the next value, so
     * numbers rise by one across all clients; a frame with no Command or an unknown one leaves it
     * unchanged.
     */
    public int seqCounter = 0;
    public static JSONObject lastJson;
    /**
     * Supplies the resources, notification manager, handler and reader operations each callback
     * uses.
     */
    public final IDWService idwService;
    /**
     * Only "N" or "Z" is ever stored here (see SetAgentMode); it lasts for the life of this
     * server, so one client's choice applies to later ID card reads from any client.
     */
    public String agentMode = "N";

    public NaSocketServer(int port, IDWService service) {
        // Loopback only: the web page's browser on the same device is the one client.
        super(new InetSocketAddress("127.0.0.1", port));
        idwService = service;
    }

    @Override
    public final void onClose(WebSocket clientRequest, int code, String reason, boolean remote) {
        Log.d("NAServer", "onClose_Socket");
        // Reverts the flag onOpen sets, before the offline notification is built.
        idwService.useAltIcon = false;
        Notification notification;
        // The title is the connection_status string plus the app's version name; if the package
        // lookup throws NameNotFoundException the title is the string alone.
        try {
            notification = idwService.buildNotification(idwService.getResources().getString(R.string.connection_status) + " " + idwService.getPackageManager().getPackageInfo(idwService.getPackageName(), 0).versionName, "The server is offline.");
        } catch (PackageManager.NameNotFoundException e) {
            notification = idwService.buildNotification(idwService.getResources().getString(R.string.connection_status), "The server is offline.");
        }
        // Scans every running service, with Integer.MAX_VALUE as the limit, and posts the offline
        // notification only when IDWService is among them; otherwise nothing is posted.
        ActivityManager manager = (ActivityManager) idwService.getSystemService("activity");
        Iterator<ActivityManager.RunningServiceInfo> it = manager.getRunningServices(Integer.MAX_VALUE).iterator();
        while (it.hasNext()) {
            if (IDWService.class.getName().equals(it.next().service.getClassName())) {
                // Id 501 is the one onOpen uses, so this replaces the online notification instead
                // of adding a second one.
                idwService.notificationManager.notify(501, notification);
                break;
            }
        }
        // Same as ++seqCounter: with the counter at 7 this close gets 8.
        int seq = this.seqCounter + 1;
        this.seqCounter = seq;
        // Code 406 goes to the handler for a close, as 405 does for an open in onOpen; the closing
        // socket travels in obj.
        Message msg = Message.obtain(null, 406);
        msg.obj = clientRequest;
        TextBuilder.putInt("seq", seq, msg);
        idwService.handler.sendMessage(msg);
        // The number handed to the handler and the one registered with trackRequest are the same,
        // so both refer to this close event.
        idwService.trackRequest(seq, clientRequest);
    }

    @Override
    public final void onError(WebSocket clientRequest, Exception exc) {
        Log.d("NAServer", "onError_Socket : " + exc.toString());
        // The library may report errors with no socket, such as ones raised by the server itself;
        // those are only logged.
        if (clientRequest != null) {
            String message = exc.toString();
            // The reply is the exception's toString text as a plain frame, not JSON.
            clientRequest.send(message);
        }
    }

    @Override
    public final void onMessage(WebSocket clientRequest, String message) {
        // Any exception thrown during parsing or dispatch, including malformed JSON or a
        // ClassCastException from a key holding the wrong JSON type, lands in the catch at the
        // bottom, where it is logged and nothing is sent back.
        try {
            JSONObject oObj = new JSONObject(message);
            // These locals are declared once and reused by several cases, so one name can carry
            // different keys in different commands.
            String command;
            boolean eMRZ;
            boolean facePhoto;
            boolean extraData;
            int accessControl;
            boolean passiveAuth;
            boolean activeAuth;
            boolean chipAuth;
            int apduType;
            int timeoutRFID;
            String passiveAuthFolder;
            String docNumber;
            String dateOfBirth;
            String dateOfExpiry;
            boolean mrz1;
            int frame;
            String header;
            String footer;
            int camera;
            boolean pageW;
            int timeoutCamera;
            boolean readEMrz;
            boolean documentPhotoRead;
            boolean documentTextRead;
            boolean address;
            boolean sign;
            boolean pageWGet;
            String readerName;
            // isNull is true both for a missing key and for JSON null. Without a command, a frame
            // carrying a non-null "Message" is echoed back verbatim to its sender and any other
            // frame is dropped; neither path touches seqCounter.
            if (oObj.isNull("Command")) {
                if (!oObj.isNull("Message")) {
                    clientRequest.send(message);
                    Log.d("NAServer", "onMessage_Socket : " + message);
                    Log.d("LOGTIME_POC", "Send data via WebSocket: ");
                }
                return;
            }
            // A non-string Command throws ClassCastException here.
            command =  (String) oObj.get("Command");
            Log.d("LOGTIME_POC", "onMessage: " + command);
            // Each case increments seqCounter before the service call, so the service receives a
            // number one above the last one issued.
            switch (command) {
                case "GetAutoReadOptions" -> this.idwService.getAutoReadOptions(++this.seqCounter, clientRequest);
                case "ReadIDCard" -> {
                    // Each optional flag falls back to false when absent or null; values are cast
                    // directly, so they must be JSON booleans, and a string such as "true" throws.
                    if (!oObj.isNull("IDNumberRead")) {
                        readEMrz = (Boolean) oObj.get("IDNumberRead");
                    } else {
                        readEMrz = false;
                    }
                    if (!oObj.isNull("IDTextRead")) {
                        documentPhotoRead = (Boolean) oObj.get("IDTextRead");
                    } else {
                        documentPhotoRead = false;
                    }
                    if (!oObj.isNull("IDPhotoRead")) {
                        documentTextRead = (Boolean) oObj.get("IDPhotoRead");
                    } else {
                        documentTextRead = false;
                    }
                    if (!oObj.isNull("IDATextRead")) {
                        address = (Boolean) oObj.get("IDATextRead");
                    } else {
                        address = false;
                    }
                    // The presence of IDSTextRead chooses the call: {"Command":"ReadIDCard"} goes
                    // to readIdCard with four false flags, while adding "IDSTextRead":true goes to
                    // readIdCardWithSignature with sign true.
                    int seq = ++this.seqCounter;
                    if (oObj.isNull("IDSTextRead")) {
                        this.idwService.readIdCard(seq, clientRequest, readEMrz, documentPhotoRead, documentTextRead, address, this.agentMode);
                    } else {
                        sign = (Boolean) oObj.get("IDSTextRead");
                        this.idwService.readIdCardWithSignature(seq, clientRequest, readEMrz, documentPhotoRead, documentTextRead, address, sign, this.agentMode);
                    }
                }
                case "SelectReader" -> {
                    // Incremented before ReaderName is read, so a frame whose ReaderName is not a
                    // string still uses up a number even though selectReader is never called.
                    this.seqCounter++;
                    if (!oObj.isNull("ReaderName"))
                        readerName = (String) oObj.get("ReaderName");
                    else
                        readerName = "";
                    this.idwService.selectReader(this.seqCounter, readerName, clientRequest);
                }
                case "SetAgentMode" -> {
                    // Anything other than exactly "Z" becomes "N": "z", "Y" and a missing
                    // AgentMode all give "N". A non-string value throws before the assignment,
                    // leaving the previous mode in place.
                    if (!oObj.isNull("AgentMode")) {
                        agentMode = (String) oObj.get("AgentMode");
                        if (agentMode.compareTo("Z") != 0) {
                            agentMode = "N";
                        }
                    } else {
                        agentMode = "N";
                    }
                    // The stored mode is the one later ReadIDCard calls pass on.
                    this.idwService.setAgentMode(++this.seqCounter, this.agentMode, clientRequest);
                }
                // Commands without options need only the number and the socket.
                case "GetReaderInfo" -> this.idwService.getReaderInfo(++this.seqCounter, clientRequest);
                case "GetLicenseInfo" -> this.idwService.getLicenseInfo(++this.seqCounter, clientRequest);
                case "UpdateLicenseFile" -> this.idwService.updateLicenseFile(++this.seqCounter, clientRequest);
                case "GetSoftwareInfo" -> this.idwService.getSoftwareInfo(++this.seqCounter, clientRequest);
                case "GetReaderList" -> this.idwService.getReaderList(++this.seqCounter, clientRequest);
                case "GetReaderID" -> this.idwService.getReaderId(++this.seqCounter, clientRequest);
                case "SetAutoReadOptions" -> this.idwService.setAutoReadOptions(++this.seqCounter, clientRequest);
                case "ReadPassport" -> {
                    if (!oObj.isNull("eMRZRead"))
                        eMRZ = (Boolean) oObj.get("eMRZRead");
                    else
                        eMRZ = false;
                    if (!oObj.isNull("FacePhotoRead"))
                        facePhoto = (Boolean) oObj.get("FacePhotoRead");
                    else
                        facePhoto = false;

                    if (!oObj.isNull("ExtraDataRead"))
                        extraData = (Boolean) oObj.get("ExtraDataRead");
                    else
                        extraData = false;

                    if (!oObj.isNull("PageWGet"))
                        pageWGet = (Boolean) oObj.get("PageWGet");
                    else
                        pageWGet = false;

                    // AccessControl and ApduType are cast to Integer, so whole JSON numbers within
                    // int range are accepted; 2.0 or a value beyond int range is parsed as another
                    // Number type and throws. When absent they default to 2 and 1.
                    if (!oObj.isNull("AccessControl"))
                        accessControl = (Integer) oObj.get("AccessControl");
                    else
                        accessControl = 2;

                    if (!oObj.isNull("PassiveAuth"))
                        passiveAuth = (Boolean) oObj.get("PassiveAuth");
                    else
                        passiveAuth = false;

                    if (!oObj.isNull("ChipAuth"))
                        chipAuth = (Boolean) oObj.get("ChipAuth");
                    else
                        chipAuth = false;

                    if (!oObj.isNull("ActiveAuth"))
                        activeAuth = (Boolean) oObj.get("ActiveAuth");
                    else
                        activeAuth = false;

                    if (!oObj.isNull("ApduType"))
                        apduType = (Integer) oObj.get("ApduType");
                    else
                        apduType = 1;

                    // The number is drawn only after every key has been read, so a bad value in
                    // this case leaves seqCounter unchanged.
                    int seq = ++this.seqCounter;
                    this.idwService.readPassport(seq, clientRequest, eMRZ, facePhoto, extraData,
                            pageWGet, accessControl, passiveAuth, chipAuth, activeAuth, apduType);
                }
                case "GetMrzCamera" -> {
                    // Unlike the other flags, MRZ1Read defaults to true; Frame defaults to 1,
                    // Camera to 3 and TimeoutCamera to 30, while Header and Footer default to
                    // empty strings.
                    if (!oObj.isNull("MRZ1Read"))
                        mrz1 = (Boolean) oObj.get("MRZ1Read");
                    else
                        mrz1 = true;

                    if (!oObj.isNull("Frame"))
                        frame = (Integer) oObj.get("Frame");
                    else
                        frame = 1;

                    if (!oObj.isNull("Header"))
                        header = (String) oObj.get("Header");
                    else
                        header = "";

                    if (!oObj.isNull("Footer"))
                        footer = (String) oObj.get("Footer");
                    else
                        footer = "";

                    if (!oObj.isNull("Camera"))
                        camera = (Integer) oObj.get("Camera");
                    else
                        camera = 3;

                    if (!oObj.isNull("PageWGet"))
                        pageW = (Boolean) oObj.get("PageWGet");
                    else
                        pageW = false;

                    if (!oObj.isNull("TimeoutCamera"))
                        timeoutCamera = (Integer) oObj.get("TimeoutCamera");
                    else
                        timeoutCamera = 30;

                    int seq = ++this.seqCounter;
                    this.idwService.startMrzRead(seq, clientRequest, mrz1, frame, header, footer, camera, pageW, timeoutCamera);
                }
                case "GetMrzScanner" -> this.idwService.getMrzScanner(++this.seqCounter, clientRequest);
                case "ReadChip" -> {
                    // DocNumber, DateOfBirth and DateOfExpiry are passed on as given, with an
                    // empty string for each one missing; no format check happens here.
                    if (!oObj.isNull("DocNumber"))
                        docNumber = (String) oObj.get("DocNumber");
                    else
                        docNumber = "";
                    if (!oObj.isNull("DateOfBirth"))
                        dateOfBirth = (String) oObj.get("DateOfBirth");
                    else
                        dateOfBirth = "";
                    if (!oObj.isNull("DateOfExpiry"))
                        dateOfExpiry = (String) oObj.get("DateOfExpiry");
                    else
                        dateOfExpiry = "";
                    // The eMRZRead, FacePhotoRead and ExtraDataRead keys are held in readEMrz,
                    // documentPhotoRead and documentTextRead before being passed to readDocument.
                    if (!oObj.isNull("eMRZRead"))
                        readEMrz = (Boolean) oObj.get("eMRZRead");
                    else
                        readEMrz = false;
                    if (!oObj.isNull("FacePhotoRead"))
                        documentPhotoRead = (Boolean) oObj.get("FacePhotoRead");
                    else
                        documentPhotoRead = false;
                    if (!oObj.isNull("ExtraDataRead"))
                        documentTextRead = (Boolean) oObj.get("ExtraDataRead");
                    else
                        documentTextRead = false;
                    if (!oObj.isNull("AccessControl"))
                        accessControl = (Integer) oObj.get("AccessControl");
                    else
                        accessControl = 2;
                    if (!oObj.isNull("PassiveAuth"))
                        passiveAuth = (Boolean) oObj.get("PassiveAuth");
                    else
                        passiveAuth = false;
                    if (!oObj.isNull("PassiveAuthFolder"))
                        passiveAuthFolder = (String) oObj.get("PassiveAuthFolder");
                    else
                        passiveAuthFolder = "";
                    if (!oObj.isNull("ChipAuth"))
                        chipAuth = (Boolean) oObj.get("ChipAuth");
                    else
                        chipAuth = false;
                    if (!oObj.isNull("ActiveAuth"))
                        activeAuth = (Boolean) oObj.get("ActiveAuth");
                    else
                        activeAuth = false;
                    // TimeoutRFID defaults to 30; the keys shared with ReadPassport follow the
                    // same fallbacks, and PassiveAuthFolder defaults to an empty string.
                    if (!oObj.isNull("TimeoutRFID"))
                        timeoutRFID = (Integer) oObj.get("TimeoutRFID");
                    else
                        timeoutRFID = 30;
                    if (!oObj.isNull("ApduType"))
                        apduType = (Integer) oObj.get("ApduType");
                    else
                        apduType = 1;
                    int seq = ++this.seqCounter;
                    this.idwService.readDocument(seq, clientRequest, docNumber, dateOfBirth, dateOfExpiry, readEMrz, documentPhotoRead, documentTextRead, accessControl, passiveAuth, passiveAuthFolder, chipAuth, activeAuth, timeoutRFID, apduType);
                }
                case "GetAutoReadPPOptions" -> this.idwService.getAutoReadPPOptions(++this.seqCounter, clientRequest);
                case "SetAutoReadPPOptions" -> this.idwService.setAutoReadPPOptions(++this.seqCounter, clientRequest);
                case "ReadBankCard" -> this.idwService.readBankCard(++this.seqCounter, clientRequest);
                case "SetLogging" -> {
                    // As in SelectReader, the number is taken before the Log flag is cast, so a
                    // bad Log value still uses one up; the flag reuses documentPhotoRead, and an
                    // absent Log passes false.
                    this.seqCounter++;
                    if (!oObj.isNull("Log"))
                        documentPhotoRead = (Boolean) oObj.get("Log");
                    else
                        documentPhotoRead = false;
                    this.idwService.setLogging(this.seqCounter, clientRequest, documentPhotoRead);
                }
                case "GetPPReaderID" -> this.idwService.getPPReaderId(++this.seqCounter, clientRequest);
                case "GetPPReaderInfo" -> this.idwService.getPPReaderInfo(++this.seqCounter, clientRequest);
                case "GetPPReaderList" -> this.idwService.getPPReaderList(++this.seqCounter, clientRequest);
                case "SelectPPReader" -> {
                    if (!oObj.isNull("ReaderName"))
                        readerName = (String) oObj.get("ReaderName");
                    else
                        readerName = "";
                    // Unlike SelectReader, the number is taken only after ReaderName has been
                    // read.
                    this.idwService.selectPPReader(++this.seqCounter, readerName, clientRequest);
                }
                // Unknown commands end here with no reply and no number used.
                default -> {
                }
            }
        } catch (Exception e) {
            // The client gets no error reply for a frame that fails here.
            Log.d("NAServer", "onMessage_Socket Exception : " + e);
        }
    }

    @Override
    public final void onStart() {
        Log.d("NAServer", "onStart_Socket");
        // Java-WebSocket then checks connections every 20 seconds and drops those that stop
        // answering pings.
        setConnectionLostTimeout(20);
        idwService.showStartedNotification();
    }

    @Override
    public final void onOpen(WebSocket clientRequest, ClientHandshake handshake) {
        Log.d("NAServer", "onOpen_Socket");
        // Set to true here and back to false in onClose, before each builds its notification.
        idwService.useAltIcon = true;
        Notification notification;
        // Same title rule as onClose.
        try {
            notification = idwService.buildNotification(idwService.getResources().getString(R.string.connection_status) + " " + idwService.getPackageManager().getPackageInfo(idwService.getPackageName(), 0).versionName, "The server is online.");
        } catch (PackageManager.NameNotFoundException e) {
            notification = idwService.buildNotification(idwService.getResources().getString(R.string.connection_status), "The server is online.");
        }
        // Posted without the running-service check onClose makes.
        idwService.notificationManager.notify(501, notification);
        // Same pattern as onClose but with code 405; the opening socket is tracked under the new
        // number.
        int seq = ++this.seqCounter;
        Message msg = Message.obtain(null, 405);
        msg.obj = clientRequest;
        TextBuilder.putInt("seq", seq, msg);
        idwService.handler.sendMessage(msg);
        idwService.trackRequest(seq, clientRequest);
    }

    // Writes a reply to the client that asked.
    public final void sendTo(WebSocket clientRequest, String json) {
        // Sends the string as one text frame; nothing here checks that the connection is still
        // open.
        clientRequest.send(json);
    }

    // Closes every connection and the listening socket, waiting until the server thread has ended.
    public final void stopServer(String reason) throws InterruptedException {
        stop(0, reason);
    }

    // The server speaks plain ws:// on the device; no keystore ships for a TLS factory.
    public final void startServer() throws IOException, KeyStoreException, CertificateException,
            NoSuchAlgorithmException, UnrecoverableKeyException, KeyManagementException {
        // Only replaces the factory and does not start listening.
        setWebSocketFactory(new DefaultWebSocketServerFactory());
    }
}
