/*
 * Runs the agent as a sticky foreground service and turns each client call into an Android Message
 * for IdwMessageHandler. Every request method packs the sequence number and its options into the
 * message data, puts the WebSocket in msg.obj, and posts the message to handler. It then
 * records the sequence and callback pair in pendingRequests so that getCallback can later find who
 * asked. onStartCommand must run before any request: it creates the handler, sets up the
 * notification channel and foreground notification, registers serviceReceiver and posts the launch
 * message. Notification id 501 is shared, so showStartedNotification replaces the foreground
 * notification instead of adding a second one.
 */
package renmeren;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import app.reader.handler.MultiReceiver;
import org.java_websocket.WebSocket;
import passport.TextBuilder;
import usb.NotificationUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class IDWService extends Service {

   /**
    * Converts JSON array text into a list of its elements as strings, in order. For example,
    * ["a","b"] gives [a, b] and "[]" gives an empty list. Text that is not a JSON array makes the
    * JSONArray constructor throw JSONException, which is passed to the caller.
    */
   public static ArrayList<String> parseStringArray(String jsonString) throws JSONException {
      ArrayList<String> array = new ArrayList<>();
      JSONArray jarr = new JSONArray(jsonString);

      for (int i = 0; i < jarr.length(); ++i) {
         array.add(jarr.getString(i));
      }

      return array;
   }

   // The task itself records its running thread, so a second start is rejected.
   public static void startServerTask(IDWService service, NaSocketServer task) {
      task.start();
   }

   /**
    * Scans pendingRequests in order, so if a sequence number was tracked twice the earliest entry
    * wins. An unknown code yields null, so callers must check for null before using the callback.
    */
   public final WebSocket getCallback(int code) {
      for (PendingRequest r : this.pendingRequests) {
         if (r.sequence == code) {
            return r.callback;
         }
      }

      return null;
   }

   /**
    * Appends without checking for an existing entry with the same code, so duplicates stay in the
    * list side by side.
    */
   public final void trackRequest(int code, WebSocket cb) {
      PendingRequest r = new PendingRequest();
      r.sequence = code;
      r.callback = cb;
      this.pendingRequests.add(r);
   }

   /**
    * This is the pattern shared by every request method below. The what code selects the operation
    * in the handler, msg.obj carries the callback, and "seq" travels in the data bundle. The pair
    * is tracked right after posting.
    */
   public final void cancelOperation(int seq, WebSocket cb) {
      Message msg = Message.obtain(null, 404);
      msg.obj = cb;
      TextBuilder.putIntData("seq", seq, msg);
      this.handler.sendMessage(msg);
      this.trackRequest(seq, cb);
   }

   public final void setAutoReadOptions(int seq, WebSocket cb) {
      Message msg = Message.obtain(null, 108);
      msg.obj = cb;
      TextBuilder.putIntData("seq", seq, msg);
      this.handler.sendMessage(msg);
      this.trackRequest(seq, cb);
   }

   public final void getAutoReadOptions(int seq, WebSocket cb) {
      Message msg = Message.obtain(null, 109);
      msg.obj = cb;
      TextBuilder.putIntData("seq", seq, msg);
      this.handler.sendMessage(msg);
      this.trackRequest(seq, cb);
   }

   public final void getAutoReadPPOptions(int seq, WebSocket cb) {
      Message msg = Message.obtain(null, 210);
      msg.obj = cb;
      TextBuilder.putIntData("seq", seq, msg);
      this.handler.sendMessage(msg);
      this.trackRequest(seq, cb);
   }

   /**
    * The "Log" flag travels beside "seq", so this method builds its own Bundle instead of using
    * TextBuilder.putIntData.
    */
   public final void setLogging(int seq, WebSocket cb, boolean log) {
      Message msg = Message.obtain(null, 211);
      msg.obj = cb;
      Bundle bundle = new Bundle();
      bundle.putInt("seq", seq);
      bundle.putBoolean("Log", log);
      msg.setData(bundle);
      this.handler.sendMessage(msg);
      this.trackRequest(seq, cb);
   }

   public final void setAutoReadPPOptions(int seq, WebSocket cb) {
      Message msg = Message.obtain(null, 209);
      msg.obj = cb;
      TextBuilder.putIntData("seq", seq, msg);
      this.handler.sendMessage(msg);
      this.trackRequest(seq, cb);
   }

   /**
    * The reader name goes under "ReaderName". selectReader below uses the same keys with a
    * different what code, so the handler tells the two apart only by msg.what.
    */
   public final void selectPPReader(int seq, String name, WebSocket cb) {
      Message msg = Message.obtain(null, 208);
      msg.obj = cb;
      Bundle bundle = new Bundle();
      bundle.putString("ReaderName", name);
      bundle.putInt("seq", seq);
      msg.setData(bundle);
      this.handler.sendMessage(msg);
      this.trackRequest(seq, cb);
   }

   public final void selectReader(int seq, String name, WebSocket cb) {
      Message msg = Message.obtain(null, 103);
      msg.obj = cb;
      Bundle bundle = new Bundle();
      bundle.putString("ReaderName", name);
      bundle.putInt("seq", seq);
      msg.setData(bundle);
      this.handler.sendMessage(msg);
      this.trackRequest(seq, cb);
   }

   /**
    * The four booleans choose which ID card parts to read. agentMode is forwarded unchanged as
    * "AgentMode".
    */
   public final void readIdCard(int seq, WebSocket cb, boolean

      idNumberRead, boolean idTextRead, boolean idPhotoRead, boolean idaTextRead, String agentMode) {
      Message msg = Message.obtain(null, 104);
      msg.obj = cb;
      Bundle bundle = new Bundle();
      bundle.putBoolean("IDNumberRead", idNumberRead);
      bundle.putBoolean("IDTextRead", idTextRead);
      bundle.putBoolean("IDPhotoRead", idPhotoRead);
      bundle.putBoolean("IDATextRead", idaTextRead);
      bundle.putString("AgentMode", agentMode);
      bundle.putInt("seq", seq);
      msg.setData(bundle);
      this.handler.sendMessage(msg);
      this.trackRequest(seq, cb);
   }

   /**
    * Carries the same keys as readIdCard plus "IDSTextRead", under its own what code.
    */
   public final void readIdCardWithSignature(int seq, WebSocket cb, boolean

      idNumberRead, boolean idTextRead, boolean idPhotoRead, boolean idaTextRead, boolean idsTextRead,
										   String agentMode) {
      Message msg = Message.obtain(null, 105);
      msg.obj = cb;
      Bundle bundle = new Bundle();
      bundle.putBoolean("IDNumberRead", idNumberRead);
      bundle.putBoolean("IDTextRead", idTextRead);
      bundle.putBoolean("IDPhotoRead", idPhotoRead);
      bundle.putBoolean("IDATextRead", idaTextRead);
      bundle.putBoolean("IDSTextRead", idsTextRead);
      bundle.putString("AgentMode", agentMode);
      bundle.putInt("seq", seq);
      msg.setData(bundle);
      handler.sendMessage(msg);
      this.trackRequest(seq, cb);
   }

   /**
    * accessContol is stored under the key "AccessControl". "PassiveAuthFolder" is fixed here
    * rather than passed in, while readDocument takes that folder from its caller.
    */
   public final void readPassport(int seq, WebSocket cb, boolean

      eMrzRead, boolean facePhotoRead, boolean extraDataRead, boolean pageWGet, int accessContol,
							  boolean passiveAuth, boolean chipAuth, boolean activeAuth, int apduType) {

      Message msg = Message.obtain(null, 201);
      msg.obj = cb;
      Bundle bundle = new Bundle();
      bundle.putBoolean("eMRZRead", eMrzRead);
      bundle.putBoolean("FacePhotoRead", facePhotoRead);
      bundle.putBoolean("ExtraDataRead", extraDataRead);
      bundle.putBoolean("PageWGet", pageWGet);
      bundle.putInt("AccessControl", accessContol);
      bundle.putBoolean("PassiveAuth", passiveAuth);
      bundle.putString("PassiveAuthFolder", "");
      bundle.putBoolean("ChipAuth", chipAuth);
      bundle.putBoolean("ActiveAuth", activeAuth);
      bundle.putInt("ApduType", apduType);
      bundle.putInt("seq", seq);
      msg.setData(bundle);
      this.handler.sendMessage(msg);
      this.trackRequest(seq, cb);
   }

   /**
    * The document number and date strings are forwarded as given, with no format checks here. The
    * RFID timeout and APDU type go in as plain ints.
    */
   public final void readDocument(int seq, WebSocket cb, String docNumber, String dateOfBirth, String

      dateOfExpiry, boolean eMRZRead, boolean facePhotoRead, boolean extraDataRead, int accessContol, boolean passiveAuth, String passiveAuthFolder, boolean chipAuth, boolean activeAuth,
							 int timeoutRFID, int apduType) {
      Message msg = Message.obtain(null, 204);
      msg.obj = cb;
      Bundle bundle = new Bundle();
      bundle.putString("DocNumber", docNumber);
      bundle.putString("DateOfBirth", dateOfBirth);
      bundle.putString("DateOfExpiry", dateOfExpiry);
      bundle.putBoolean("eMRZRead", eMRZRead);
      bundle.putBoolean("FacePhotoRead", facePhotoRead);
      bundle.putBoolean("ExtraDataRead", extraDataRead);
      bundle.putInt("AccessControl", accessContol);
      bundle.putBoolean("PassiveAuth", passiveAuth);
      bundle.putString("PassiveAuthFolder", passiveAuthFolder);
      bundle.putBoolean("ChipAuth", chipAuth);
      bundle.putBoolean("ActiveAuth", activeAuth);
      bundle.putInt("TimeoutRFID", timeoutRFID);
      bundle.putInt("ApduType", apduType);
      bundle.putInt("seq", seq);
      msg.setData(bundle);
      this.handler.sendMessage(msg);
      this.trackRequest(seq, cb);
   }

   /**
    * Frame, header, footer and camera index are forwarded untouched for the handler to interpret.
    */
   public final void startMrzRead(int seq, WebSocket cb, boolean

      MRZ1Read, int frame, String header, String footer, int camera, boolean pageWGet, int timeoutCamera) {
      Message msg = Message.obtain(null, 202);
      msg.obj = cb;
      Bundle bundle = new Bundle();
      bundle.putBoolean("MRZ1Read", MRZ1Read);
      bundle.putInt("Frame", frame);
      bundle.putString("Header", header);
      bundle.putString("Footer", footer);
      bundle.putInt("Camera", camera);
      bundle.putBoolean("PageWGet", pageWGet);
      bundle.putInt("TimeoutCamera", timeoutCamera);
      bundle.putInt("seq", seq);
      msg.setData(bundle);
      this.handler.sendMessage(msg);
      this.trackRequest(seq, cb);
   }

   public final void getMrzScanner(int seq, WebSocket cb) {
      Message msg = Message.obtain(null, 203);
      msg.obj = cb;
      TextBuilder.putIntData("seq", seq, msg);
      this.handler.sendMessage(msg);
      this.trackRequest(seq, cb);
   }

   public final void getPPReaderId(int seq, WebSocket cb) {
      Message msg = Message.obtain(null, 205);
      msg.obj = cb;
      TextBuilder.putIntData("seq", seq, msg);
      this.handler.sendMessage(msg);
      this.trackRequest(seq, cb);
   }

   public final void getPPReaderInfo(int seq, WebSocket cb) {
      Message msg = Message.obtain(null, 206);
      msg.obj = cb;
      TextBuilder.putIntData("seq", seq, msg);
      this.handler.sendMessage(msg);
      this.trackRequest(seq, cb);
   }

   public final void getPPReaderList(int seq, WebSocket cb) {
      Message msg = Message.obtain(null, 207);
      msg.obj = cb;
      TextBuilder.putIntData("seq", seq, msg);
      this.handler.sendMessage(msg);
      this.trackRequest(seq, cb);
   }

   public final void updateLicenseFile(int seq, WebSocket cb) {
      Message msg = Message.obtain(null, 403);
      msg.obj = cb;
      TextBuilder.putIntData("seq", seq, msg);
      this.handler.sendMessage(msg);
      this.trackRequest(seq, cb);
   }

   /**
    * The same Bundle object is attached both before and after "seq" is added. Because setData
    * keeps the reference, the message carries "seq" either way.
    */
   public final void getReaderId(int seq, WebSocket cb) {
      Message msg = Message.obtain(null, 106);
      msg.obj = cb;
      Bundle bundle = new Bundle();
      msg.setData(bundle);
      bundle.putInt("seq", seq);
      msg.setData(bundle);
      this.handler.sendMessage(msg);
      this.trackRequest(seq, cb);
   }

   public final void getReaderInfo(int seq, WebSocket cb) {
      Message msg = Message.obtain(null, 107);
      msg.obj = cb;
      TextBuilder.putIntData("seq", seq, msg);
      this.handler.sendMessage(msg);
      this.trackRequest(seq, cb);
   }

   public final void getReaderList(int seq, WebSocket cb) {
      Message msg = Message.obtain(null, 102);
      msg.obj = cb;
      TextBuilder.putIntData("seq", seq, msg);
      this.handler.sendMessage(msg);
      this.trackRequest(seq, cb);
   }

   public final void readBankCard(int seq, WebSocket cb) {
      Message msg = Message.obtain(null, 301);
      msg.obj = cb;
      TextBuilder.putIntData("seq", seq, msg);
      this.handler.sendMessage(msg);
      this.trackRequest(seq, cb);
   }

   public final void getSoftwareInfo(int seq, WebSocket cb) {
      Message msg = Message.obtain(null, 401);
      msg.obj = cb;
      TextBuilder.putIntData("seq", seq, msg);
      this.handler.sendMessage(msg);
      this.trackRequest(seq, cb);
   }

   public final void getLicenseInfo(int seq, WebSocket cb) {
      Message msg = Message.obtain(null, 402);
      msg.obj = cb;
      TextBuilder.putIntData("seq", seq, msg);
      this.handler.sendMessage(msg);
      this.trackRequest(seq, cb);
   }

   public final void setAgentMode(int seq, String agentMode, WebSocket cb) {
      Message msg = Message.obtain(null, 101);
      msg.obj = cb;
      Bundle bundle = new Bundle();
      bundle.putString("AgentMode", agentMode);
      bundle.putInt("seq", seq);
      msg.setData(bundle);
      this.handler.sendMessage(msg);
      this.trackRequest(seq, cb);
   }


   /**
    * Builds the ongoing service notification; tapping it opens MainActivity through an activity
    * PendingIntent with request code 0. Title, text and ticker all pass through
    * limitCharSequenceLength before use.
    */
   public final Notification buildNotification(String title, String text) {
      Intent notificationIntent = new Intent(this, MainActivity.class);
      notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
      // useAltIcon is read at build time, so changing it affects only notifications built
      // afterwards.
      int ico = this.useAltIcon ? R.drawable.ic_ag_alt : R.drawable.ic_ag;
      NotificationCompat.Builder b = new NotificationCompat.Builder(this, "IDWWebsocket");
      b.setContentTitle(title);
      b.setContentText(text);
      b.setSmallIcon(ico);
      b.setTicker(text);
      // only alert once
      b.setOnlyAlertOnce(true);
      b.setDefaults(NotificationCompat.DEFAULT_ALL);
      b.setPriority(NotificationCompat.PRIORITY_HIGH);
      // ongoing
      b.setOngoing(true);
      b.setContentIntent(pendingIntent);
      return b.build();
   }

   public final MultiReceiver serviceReceiver = new MultiReceiver(3, this);
   /**
    * Null until onStartCommand creates it. Every request method dereferences it, so none may be
    * called before the service has started.
    */
   public IdwMessageHandler handler;
   public NaSocketServer serverTask;
   public String mode = "N";
   public NotificationManager notificationManager;
   public int status = 0;
   public int lastProgress = 0;
   public String port = "14820";
   public boolean useAltIcon = false;

   /**
    * Filled by trackRequest on every request and searched by getCallback by sequence number.
    */
   public final ArrayList<PendingRequest> pendingRequests = new ArrayList<>();

   @Override
   public final IBinder onBind(Intent intent) {
      return null;
   }

   @Override
   public final void onCreate() {
      super.onCreate();
   }

   @Override
   public final int onStartCommand(Intent intent, int flags, int startId) {
      Log.d("NAServer", "onBind_Service");

      stopSelfResult(startId - 1);
      // A new handler is created on each start command, before anything in this method posts to
      // it.
      handler = new IdwMessageHandler(this);

      // On API 26 and above, the channel is created and registered before the notification is
      // shown through it.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
         NotificationChannel serviceChannel = NotificationUtils.createServiceChannel();
         NotificationUtils.hideBadge(serviceChannel);
         NotificationUtils.enableChannelVibration(serviceChannel);
         NotificationUtils.enableChannelLights(serviceChannel);
         notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
         notificationManager.createNotificationChannel(serviceChannel);
      } else {
         notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
      }

      // The title is the app name plus versionName. If the package lookup fails, the title falls
      // back to the app name alone with the same body text.
      Notification ntf = null;
      try {
         String msg = getResources().getString(R.string.app_name) + " "
                 + getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
         ntf = buildNotification(msg, "The server is started");
      } catch (PackageManager.NameNotFoundException e) {
         String msg = getResources().getString(R.string.app_name);
         ntf = buildNotification(msg, "The server is started");
      }

      // From API 33 the service goes to the foreground through ForegroundCompat; older versions
      // call startForeground directly with id 501.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
         startForeground(501, ntf, ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
      } else {
         startForeground(501, ntf);
      }

      // Both branches listen for the "IDW_ServiceR" action; on API 26 and above registration goes
      // through NotificationUtils.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
         NotificationUtils.registerServiceReceiver(this, serviceReceiver, new IntentFilter("IDW_ServiceR"));
      } else {
         registerReceiver(serviceReceiver, new IntentFilter("IDW_ServiceR"));
      }

      // Message code 0 is posted last, after the foreground notification and receiver exist, so
      // the handler sees a fully set-up service.
      Message msgLaunch = Message.obtain(null, 0);
      handler.sendMessage(msgLaunch);
      // START_STICKY asks the system to recreate the service after it is killed, which calls
      // onStartCommand again.
      return Service.START_STICKY;
   }

   @Override
   public final void onDestroy() {
      // The receiver is unregistered before the server task is stopped. An interruption while
      // stopping is rethrown as a RuntimeException, so super.onDestroy is then skipped.
      unregisterReceiver(serviceReceiver);
      try {
         serverTask.stopServer("");
      } catch (InterruptedException e) {
         throw new RuntimeException(e);
      }

      super.onDestroy();
   }

   /**
    * Needs notificationManager, which onStartCommand sets. The title follows the same rules as at
    * start-up.
    */
   public final void showStartedNotification() {
      Notification ntf = null;
      try {
         String msg = getResources().getString(R.string.app_name) + " "
                 + getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
         ntf = buildNotification(msg, "The server is started");
      } catch (PackageManager.NameNotFoundException e) {
         String msg = getResources().getString(R.string.app_name);
         ntf = buildNotification(msg, "The server is started");
      }
      notificationManager.notify(501, ntf);
   }
}
