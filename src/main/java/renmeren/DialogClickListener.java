/*
 * Dialog button handler whose action is chosen by mode. Mode 0 asks for the overlay permission for
 * MainActivity. Mode 1 stops the server, stops IDWService and closes MainActivity. Any other mode
 * deletes the HTML log files for SettingActivity. The owner is cast to the activity type each mode
 * expects, so the mode must match the activity that created the listener.
 */
package renmeren;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import app.annotation.HtmlLogger;
import app.lookup.LogDirectory;

import java.io.File;
import java.util.ArrayList;

public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final Activity owner;

    public DialogClickListener(Activity owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void onClick(DialogInterface di, int i) {
        switch (this.mode) {
            case 0:
                MainActivity act = (MainActivity) this.owner;
                // The settings screen opens only while the permission is missing, and its result
                // returns to MainActivity with request code 501.
                if (!Settings.canDrawOverlays(act)) {
                    Intent intent =
                            new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + act.getPackageName()));
                    act.startActivityForResult(intent, 501);
                }
                break;
            case 1:
                MainActivity act2 = (MainActivity) this.owner;

                // The Stop_Server broadcast is sent before the service is stopped and the activity
                // finished.
                Intent intent = (new Intent("IDW_ServiceR")).putExtra("action", "Stop_Server");
                intent.setPackage(act2.getPackageName());
                act2.sendResultBroadcast(intent);

                Context appContext = act2.getApplicationContext();
                act2.stopService(new Intent(appContext, (IDWService.class)));
                act2.finish();
                break;

            default:
                // Delete the stored HTML log files.
                SettingActivity act3 = (SettingActivity) this.owner;
                ArrayList<String> htmlFiles = new ArrayList<>();

                // The directory is also written into the static HtmlLogger.logDirectory, so this
                // click changes the directory that the logger shares.
                HtmlLogger.logDirectory = LogDirectory.directory(act3);
                String directory = HtmlLogger.logDirectory;
                String logPath = directory + "";
                File[] listFile = (new File(logPath)).listFiles();

                ArrayList<String> mFileNames;
                // listFiles returns null for a missing or unreadable directory, which leaves
                // nothing to delete. The contains check also matches names such as a.html.bak.
                if (listFile != null && listFile.length > 0) {
                    int sizeOfFiles = listFile.length;

                    for (int index = sizeOfFiles - 1; index >= 0; --index) {
                        String path = listFile[index].getAbsolutePath();

                        if (path.contains(".html")) {
                            htmlFiles.add(listFile[index].getName());
                        }
                    }

                    mFileNames = htmlFiles;
                } else {
                    mFileNames = null;
                }

                if (mFileNames != null && mFileNames.size() > 0) {
                    for (String mFileName : mFileNames) {
                        (new File(LogDirectory.directory(act3), mFileName)).delete();
                    }
                }
                break;
        }
    }
}
