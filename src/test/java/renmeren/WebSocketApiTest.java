/*
 * Runs the app through AndroidHost with a StandInLicenceServer on a free port, connects an
 * AgentClient to the service's port, and sends commands as the web page does. Each reply is picked
 * out by its Message name. Readers, the MRZ scanner and the camera are plugged per test. With no
 * licence file, reader selections are refused, so startCardLibrary starts the card library by hand
 * where a test needs it. Teardown closes the client before the host and stops the licence server
 * last.
 */
package renmeren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.view.View;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.bluetooth.scan.ReaderScanner;
import app.bluetooth.scan.ScanTask;
import app.card.PermissionWaiter;

import usb.scanner.MrzScanner;

import stubs.camera.ShadowStandInCamera;
import stubs.card.StandInThaiIdCard;
import stubs.chip.StandInPassportChip;
import stubs.host.AndroidHost;
import stubs.licence.StandInLicenceServer;
import stubs.usb.StandInCcidReader;
import stubs.usb.StandInMrzScanner;
import stubs.usb.StandInUsbDevice;

// Each command as the web page sends it, through the running app and its WebSocket server.
@RunWith(RobolectricTestRunner.class)
public class WebSocketApiTest {
    AndroidHost host = new AndroidHost();
    MainActivity app;
    AgentClient client;
    StandInLicenceServer licence;
    /**
     * Kept as a field so tests can insert and remove cards after plugging. JUnit builds a new
     * instance per test, so each test gets a fresh reader.
     */
    StandInCcidReader idCardReader = new StandInCcidReader(0x04E6, 0x5116, "Maker", "ID Card Reader", "IDR0012345678");

    @Before
    public void start() throws Exception {
        // Port 0 lets the licence server bind any free port.
        licence = StandInLicenceServer.start(0);
        app = host.start();
        client = new AgentClient(host, host.service.get().port);
    }

    @After
    public void stop() {
        client.close();
        host.close();
        licence.stop();
    }

    /**
     * Sends a command with no other fields and waits for the reply named command plus R, as the
     * commands in these tests answer.
     */
    JSONObject ask(String command) throws Exception {
        return client.ask("{\"Command\":\"" + command + "\"}", command + "R");
    }

    @Test
    public void optionCommandsAreAnsweredByTheService() throws Exception {
        JSONObject reply = client.ask("{\"Command\":\"SetAgentMode\",\"AgentMode\":\"Z\"}", "SetAgentModeR");
        assertEquals(0, reply.getInt("Status"));
        assertEquals("Z", reply.getString("AgentMode"));
        // The mode reaches the activity apart from the reply, so the looper is turned until
        // agentMode reads Z.
        host.turnUntil(() -> "Z".equals(app.agentMode));
        // This build is not the IDMW edition, so bank cards are refused with the options.
        for (String command : new String[] {"GetAutoReadOptions", "SetAutoReadOptions", "GetAutoReadPPOptions", "SetAutoReadPPOptions", "ReadBankCard"}) {
            assertEquals(command, -1020, ask(command).getInt("Status"));
        }
    }

    @Test
    public void aConnectionShowsOnlineAndItsCloseOffline() throws Exception {
        // The server listens on this device's loopback only.
        assertTrue(host.service.get().serverTask.getAddress().getAddress().isLoopbackAddress());
        // The Online label becomes visible once the server takes the connection, and invisible
        // after closeBlocking.
        host.turnUntil(() -> app.onlineText.getVisibility() == View.VISIBLE);
        client.closeBlocking();
        host.turnUntil(() -> app.onlineText.getVisibility() == View.INVISIBLE);
    }

    // The passport reader (vendor 0x1FFA) holding the sample chip.
    void plugPassportReader() throws Exception {
        // The expected ReaderInfo, Passport Reader#12345678, matches this product name and the
        // last eight characters of this serial.
        StandInCcidReader reader = new StandInCcidReader(0x1FFA, 0x0050, "Maker", "Passport Reader", "PPR0012345678");
        reader.insert(new StandInPassportChip(new File("stubs/devices/stubs/chip/passport.properties")));
        StandInUsbDevice.plug(app, reader);
    }

    JSONObject select(String command, String name) throws Exception {
        return client.ask("{\"Command\":\"" + command + "\",\"ReaderName\":\"" + name + "\"}", command + "R");
    }

    @Test
    public void passportReaderCommandsAnswerFromThePluggedReader() throws Exception {
        plugPassportReader();
        JSONObject id = ask("GetPPReaderID");
        assertEquals(16, id.getInt("Status"));
        assertEquals("3132333435363738", id.getString("ReaderID"));
        assertEquals("Passport Reader#12345678", ask("GetPPReaderInfo").getString("ReaderInfo"));
        // Without a licence the reader's status refuses, and so does the selection behind it.
        assertEquals(idbox.BroadcastSender.NO_LICENCE, ask("GetPPReaderList").getInt("Status"));
        JSONObject select = select("SelectPPReader", "Passport Reader");
        // A -203 status with an empty ReaderName means the licence refused the selection, so no
        // reader is selected.
        assertEquals(-203, select.getInt("Status"));
        assertEquals("", select.getString("ReaderName"));
    }

    @Test
    public void mrzAndChipReadsEndAtTheRefusedReaderSelection() throws Exception {
        plugPassportReader();
        StandInUsbDevice.plug(app, new StandInMrzScanner(new String(Files.readAllBytes(new File("stubs/devices/stubs/usb/mrz-sample.txt").toPath()))));
        ShadowStandInCamera.plug(0, new File("stubs/devices/stubs/camera/passport.png"));
        // The licence refuses the reader's selection, so each read finds no selected reader.
        select("SelectPPReader", "Passport Reader");
        // Even with the MRZ scanner and camera plugged, each of the three reads stops at -203.
        for (String command : new String[] {"ReadPassport", "GetMrzScanner", "GetMrzCamera"}) {
            assertEquals(command, -203, ask(command).getInt("Status"));
        }
        // The document number and the birth and expiry dates are those of the camera frame's MRZ,
        // yet ReadChip also stops at -203.
        JSONObject chip = client.ask("{\"Command\":\"ReadChip\",\"DocNumber\":\"L898902C3\",\"DateOfBirth\":\"740812\","
                + "\"DateOfExpiry\":\"120415\",\"eMRZRead\":true}", "ReadChipR");
        assertEquals(-203, chip.getInt("Status"));
        // closeScanner is static, so the scanner the plugged device opened is closed here.
        MrzScanner.closeScanner();
    }

    // Behind the licence check: the card library started as initialize starts it once the file is found.
    ReaderScanner startCardLibrary() {
        ReaderScanner library = (ReaderScanner) app.libraryLoader.host;
        // The static firstReaderDriver gets a PermissionWaiter for the library's category and key,
        // and readerItems starts empty for the scan to fill.
        ReaderScanner.firstReaderDriver = new PermissionWaiter(app, library.readerCategory, library.readerKey);
        library.readerItems = new ArrayList<>();
        // run() executes the task on the test thread, so the reader list is filled by the time
        // startCardLibrary returns.
        new ScanTask(library, 7).run();
        return library;
    }

    @Test
    public void idCardReaderIsListedAndItsSelectionRefusedByTheLicence() throws Exception {
        idCardReader.insert(new StandInThaiIdCard(new File("stubs/devices/stubs/card/thai-id.properties")));
        StandInUsbDevice.plug(app, idCardReader);
        // No licence file is shipped, so start-up left the card library unstarted.
        assertEquals(-10, ask("GetReaderList").getInt("Status"));
        // Before the library starts the status is -10; afterwards the reader commands give -3
        // while no reader is selected.
        ReaderScanner library = startCardLibrary();
        for (String command : new String[] {"GetReaderID", "GetReaderInfo", "ReadIDCard"}) {
            assertEquals(command + " without a selected reader", -3, ask(command).getInt("Status"));
        }
        // The first GetReaderList fills the list; the second supplies the name to select. Status 1
        // holds both times with one reader plugged.
        assertEquals(1, ask("GetReaderList").getInt("Status"));
        JSONObject list = ask("GetReaderList");
        assertEquals(1, list.getInt("Status"));
        // The selection looks the name up among the last list's readers only.
        assertEquals(1, library.sortedReaders.size());
        // The card library's licence check refuses the reader: it finds no licence file.
        assertEquals(-1, select("SelectReader", list.getJSONArray("ReaderList").getString(0)).getInt("Status"));
        // A listed name reaches the licence check and gets -1, while an unknown name fails the
        // lookup with -3.
        assertEquals(-3, select("SelectReader", "No Such Reader").getInt("Status"));
    }

    JSONObject readIdCard() throws Exception {
        return client.ask("{\"Command\":\"ReadIDCard\",\"IDNumberRead\":true}", "ReadIDCardR");
    }

    @Test
    public void aCardPutIntoTheSelectedReaderIsReadOnTheNextReadOrTheOneAfter() throws Exception {
        StandInThaiIdCard card = new StandInThaiIdCard(new File("stubs/devices/stubs/card/thai-id.properties"));
        UsbManager usbManager = (UsbManager) app.getSystemService(Context.USB_SERVICE);
        UsbDevice device = StandInUsbDevice.plug(app, idCardReader);
        ReaderScanner library = startCardLibrary();
        // Behind the licence check: the empty reader selected as SelectReader selects it once the check passes.
        assertEquals(-16, PermissionWaiter.connection.open(usbManager, device));
        PermissionWaiter.reader.channel = PermissionWaiter.connection;
        library.readerType = 1;
        for (int round = 0; round < 2; round++) {
            assertEquals(-16, readIdCard().getInt("Status"));
            idCardReader.insert(card);
            JSONObject read = readIdCard();
            // The inserted card may only be seen on the read after this one, so a single retry is
            // allowed.
            if (read.getInt("Status") != 0) {
                read = readIdCard();
            }
            assertEquals(0, read.getInt("Status"));
            assertEquals("1100700123457", read.getString("IDNumber"));
            idCardReader.remove();
        }
        // A card whose number field is blank: its text is read all the same.
        Arrays.fill(card.data, 4, 17, (byte) ' ');
        idCardReader.insert(card);
        JSONObject text = client.ask("{\"Command\":\"ReadIDCard\",\"IDTextRead\":true}", "ReadIDCardR");
        if (text.getInt("Status") != 0) {
            text = client.ask("{\"Command\":\"ReadIDCard\",\"IDTextRead\":true}", "ReadIDCardR");
        }
        // Status 0 shows that a blank number does not stop an IDTextRead.
        assertEquals(0, text.getInt("Status"));
        assertTrue(text.getString("IDText").startsWith("#"));
    }

    @Test
    public void softwareLicenceAndLoggingCommands() throws Exception {
        assertEquals("IDW Agent 1.0#CALib 0.1.1506#PALib 0.27", ask("GetSoftwareInfo").getString("SoftwareInfo"));
        host.turn();
        assertFalse("the result ends the Online blink", app.blinkAnimator.isRunning());
        JSONObject info = ask("GetLicenseInfo");
        // -12 comes with the same text ScreensTest finds in the full licence info.
        assertEquals(-12, info.getInt("Status"));
        assertEquals("License file not found", info.getString("LicenseInfo"));
        // The licence server refuses the cert library (-218), sent shifted by 200.
        assertEquals(-18, ask("UpdateLicenseFile").getInt("Status"));
        JSONObject logging = client.ask("{\"Command\":\"SetLogging\",\"Log\":true}", "SetLoggingR");
        assertEquals(0, logging.getInt("Status"));
        assertTrue(logging.getBoolean("Log"));
        // The SetLogging reply echoes Log, and the scanner's flag is set by the same command.
        assertTrue(app.scanner.logging);
    }

    @Test
    public void requestsThatReachTheActivityAreAnswered() throws Exception {
        // Waits until the server holds this client as connection 1, so broadcasts with seq 1 have
        // a connection to reach.
        host.turnUntil(() -> host.service.get().getCallback(1) != null);
        // A ReadIDCard request without an agent mode.
        app.sendBroadcast(new Intent("IDW_Service").putExtra("action", "ReadIDCard").putExtra("seq", 1).setPackage(app.getPackageName()));
        assertEquals(-10, client.reply("ReadIDCardR").getInt("Status"));
        // The camera captures a visa for a ReadPassport: its MRZ is the answer.
        app.passportMode = true;
        app.seqNumber = 1;
        String mrz2 = "L8988901C4XXX4009078F96121096ZE184226B<<<<<<";
        // 150 is the request code that startCameraScan uses, as CaptureActivityTest asserts.
        app.onActivityResult(150, Activity.RESULT_OK, new Intent()
                .putExtra("mrz1", "V<UTODOE<<JANE<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<").putExtra("mrz2", mrz2));
        JSONObject visa = client.reply("ReadPassportR");
        assertEquals(0, visa.getInt("Status"));
        // The answer's MRZ ends with the second line; the first line here starts with V<, a visa.
        assertTrue(visa.getString("MRZ").endsWith(mrz2));
    }

    @Test
    public void progressIsForwardedOnlyWhenItMovesOnOrRestarts() throws Exception {
        // seq 1 is this client's connection, once the server has taken it.
        host.turnUntil(() -> host.service.get().getCallback(1) != null);
        for (int progress : new int[] {5, 3, 1}) {
            app.sendBroadcast(new Intent("IDW_ServiceR").putExtra("action", "ReadingProgress").putExtra("seq", 1)
                    .putExtra("Progress", progress).setPackage(app.getPackageName()));
        }
        // reply removes the first ReadingProgressE in arrival order. Getting 5 and then 1 means
        // the 3 was never forwarded, while the 1 passed as what the test name calls a restart.
        assertEquals(5, client.reply("ReadingProgressE").getInt("Progress"));
        assertEquals(1, client.reply("ReadingProgressE").getInt("Progress"));
    }
}
