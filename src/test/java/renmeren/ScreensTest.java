/*
 * Starts MainActivity through AndroidHost before each test and closes it afterwards, then works
 * the info dialog and settings screen with clicks. The host's looper is turned until each effect
 * shows: a port change restarts the WebSocket server, Exit stops it, and each dialog control
 * changes the state its label names.
 */
package renmeren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;

import stubs.host.AndroidHost;

// The info dialog's controls and the settings screen, as the user works them.
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    AndroidHost host = new AndroidHost();
    MainActivity app;

    @Before
    public void start() {
        app = host.start();
    }

    @After
    public void stop() {
        host.close();
    }

    @Test
    public void settingsChangeThePortAndTheServerRestartsOnIt() throws Exception {
        AgentClient before = new AgentClient(host, "14820");
        // Android 13 delivers the notification permission once setup has run.
        app.onRequestPermissionsResult(4820, new String[] {Manifest.permission.POST_NOTIFICATIONS}, new int[] {PackageManager.PERMISSION_GRANTED});
        // The long click launches SettingActivity; host.startedActivity returns that intent so the
        // screen can be built from it.
        app.wsPortText.performLongClick();
        Intent settingsIntent = host.startedActivity(SettingActivity.class);
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, settingsIntent).setup().get();
        ((EditText) settings.dialog.findViewById(R.id.port_text)).setText("14821");
        settings.dialog.findViewById(R.id.btn_ok).performClick();
        // Passing the settings result to MainActivity by hand makes it relabel the port and move
        // the server to 14821.
        shadowOf(app).receiveResult(settingsIntent, shadowOf(settings).getResultCode(), null);

        assertEquals("WS Port: 14821", app.wsPortText.getText().toString());
        // The old client must close first, showing the server on 14820 went down before the new
        // port is tried.
        host.turnUntil(before::isClosed);
        AgentClient after = new AgentClient(host, "14821");
        // Status 0 from SetAgentMode proves the server on the new port answers commands.
        assertEquals(0, after.ask("{\"Command\":\"SetAgentMode\"}", "SetAgentModeR").getInt("Status"));
        after.close();
    }

    @Test
    public void anIntentWithoutAnActionIsIgnored() {
        // An intent with only a seq extra and no action leaves the info dialog showing.
        host.main.newIntent(new Intent(app, MainActivity.class).putExtra("seq", 1));
        assertTrue(app.infoDialog.isShowing());
    }

    @Test
    public void exitStopsTheServer() throws Exception {
        AgentClient client = new AgentClient(host, "14820");
        app.infoDialog.findViewById(R.id.btn_exit).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // Exit asks for confirmation; the positive button stops the service, after which
        // host.service becomes null.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.turnUntil(() -> host.service == null);

        assertTrue(client.isClosed());
        assertTrue(app.isFinishing());
    }

    @Test
    public void infoDialogControlsDoWhatTheyName() {
        TextView log = app.infoDialog.findViewById(R.id.txtLog);
        // A long click toggles the scanner's logging, and the label follows it.
        log.performLongClick();
        assertTrue(app.scanner.logging);
        assertEquals("Log: On", log.getText().toString());

        app.infoDialog.findViewById(R.id.txtLicenseInfoFull).performClick();
        TextView full = app.infoDialog.findViewById(R.id.txt_full_license_info);
        assertEquals(View.VISIBLE, full.getVisibility());
        assertEquals("License file not found", full.getText().toString());

        ShadowSettings.setCanDrawOverlays(false);
        app.infoDialog.findViewById(R.id.txt_appear_on_top).performClick();
        // With overlays not allowed, the control opens the system overlay permission screen for a
        // result.
        assertEquals(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(app).getNextStartedActivityForResult().intent.getAction());

        app.infoDialog.findViewById(R.id.txt_update_license).performClick();
        // The licence update finishes after the click returns, so the looper is turned until the
        // label shows the result.
        host.turnUntil(() -> app.licenseText.getText().toString().equals("License Info: License file not found"));

        app.infoDialog.findViewById(R.id.btn_dismiss).performClick();
        assertFalse(app.infoDialog.isShowing());
    }
}
