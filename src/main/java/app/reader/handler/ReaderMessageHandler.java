/*
 * Runs reader requests on an Android Handler and reports each result as an "IDW_ServiceR"
 * broadcast. The constructor sets `kind`, and that value picks what `handleMessage` does. Kind 0
 * forwards dialog button clicks. Kinds 1 and 3 mostly pass the message to the base class. Kind 2
 * reads the request code from `msg.what` and the caller's "seq" from the Bundle, drives
 * `MainActivity`'s `libraryLoader` or `scanner`, and replies with the action name, that seq and a
 * Status code. Each asynchronous library call clears `libReady`, makes the call, then calls
 * `MainActivity.waitForLibrary`; only after that does it read the shared fields `lastErrorCode`,
 * `lastMrzString`, `cachedBytes` and `pendingReads`.
 */
package app.reader.handler;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import renmeren.MainActivity;
import renmeren.ProgressTask;
import app.moduleinstall.ReaderController;
import app.core.ReaderSession;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Timer;

/**
 * One class serves four unrelated roles, so every branch of `handleMessage` must cast `target` to
 * the type its constructor stored; the casts fail if `kind` and `target` ever disagree.
 */
public final class ReaderMessageHandler extends Handler {

   // Chosen by the constructor: 0 dialog buttons, 1 plain looper, 2 MainActivity requests, 3 session.
   public final int kind;
   /**
    * Holds a `WeakReference` to the dialog for kind 0, the main Looper for kind 1 (whatever Looper
    * was passed to that constructor), the `MainActivity` for kind 2 and the `ReaderSession` for
    * kind 3.
    */
   public final Object target;

   /**
    * Uses the no-argument Handler constructor, so messages run on the Looper of the thread that
    * creates this handler. A weak reference keeps the handler from holding the dialog alive.
    */
   public ReaderMessageHandler(DialogInterface dialogInterface) {
      this.kind = 0;
      this.target = new WeakReference<>(dialogInterface);
   }

   /**
    * The given Looper only decides which thread runs the messages. The stored target is always the
    * main Looper.
    */
   public ReaderMessageHandler(Looper looper) {
      super(looper);
      this.kind = 1;
      this.target = Looper.getMainLooper();
   }

   /**
    * Request handler whose `target` is the activity that owns the reader libraries and the result
    * fields. Requests run on the given Looper, so the blocking `waitForLibrary` calls below occupy
    * that thread and not necessarily the UI thread.
    */
   public ReaderMessageHandler(MainActivity mainActivity, Looper looper) {
      super(looper);
      this.kind = 2;
      this.target = mainActivity;
   }

   /**
    * Messages for this kind reach the base handler. The session is stored but is not used by any
    * of the branches that follow.
    */
   public ReaderMessageHandler(ReaderSession readerSession) {
      this.kind = 3;
      this.target = readerSession;
   }

   /**
    * Branches on `kind` first and then, for kind 2, on `msg.what`. Kind 1 has no case of its own
    * and ends in the default branch.
    */
   @Override
   public final void handleMessage(Message msg) {
      switch (this.kind) {
         case 0:
            int dialogButton = msg.what;
            // The three Android button constants are negative (positive -1, negative -2, neutral
            // -3). For these, `msg.obj` must be the click listener. A `what` of 1 instead carries
            // the dialog itself, which is dismissed.
            if (dialogButton == DialogInterface.BUTTON_NEGATIVE || dialogButton == DialogInterface.BUTTON_NEUTRAL || dialogButton == DialogInterface.BUTTON_POSITIVE) {
               android.content.DialogInterface.OnClickListener onClickListener = (android.content.DialogInterface.OnClickListener) msg.obj;
               // If the dialog has been collected, `get()` returns null and the listener is called
               // with a null dialog.
               DialogInterface dialog = (DialogInterface) ((WeakReference) this.target).get();
               onClickListener.onClick(dialog, msg.what);
               return;
            } else if (dialogButton == 1) {
               ((DialogInterface) msg.obj).dismiss();
               return;
            } else return;
         case 2:
            int what = msg.what;
            MainActivity activity;
            String action;
            Intent intent7;
            Intent intent5;
            String emvText;
            // Codes 101 to 106 drive `libraryLoader`. Everything else reaches the nested switch in
            // the default branch, which covers 201 to 210 and 401 to 403. Unknown codes send
            // nothing.
            switch (what) {
               case 101: {
                  // GetReaderList starts discovery and then waits, so the reader list and error
                  // code are only read once the library reports ready.
                  int readerListSeq = msg.getData().getInt("seq");
                  int status;
                  {
                     ((MainActivity) this.target).libReady = false;
                     ((MainActivity) this.target).libraryLoader.startDiscovery();
                     MainActivity.waitForLibrary((MainActivity) this.target);

                     activity = (MainActivity) this.target;
                     // A positive code counts as success here. The positive value itself is sent
                     // as Status with the JSON of `pendingReads` as the list.
                     if (activity.lastErrorCode > 0) {
                        String json;
                        try {
                           // An encoding failure is rethrown unchecked and no reply is broadcast
                           // for this seq.
                           json = new ObjectMapper().writeValueAsString(((MainActivity) this.target).pendingReads);
                        } catch (JsonProcessingException e) {
                           throw new RuntimeException(e);
                        }
                        // Every reply uses the same action string and `setPackage` on the app's
                        // own package, so only this package can receive it.
                        intent5 = new Intent("IDW_ServiceR");
                        intent5.putExtra("action", "GetReaderList");
                        intent5.putExtra("ReaderList", json);
                        intent5.putExtra("seq", readerListSeq);
                        intent5.putExtra("Status", ((MainActivity) this.target).lastErrorCode);
                        intent5.setPackage(((MainActivity) this.target).getPackageName());

                        ((MainActivity) this.target).sendResultBroadcast(intent5);
                        return;
                     }

                     // A zero code with no list is turned into -3, so the error reply never
                     // carries a success status. Negative codes are reported as they are.
                     if (activity.lastErrorCode == 0) {
                        ((MainActivity) this.target).lastErrorCode = -3;
                     }

                     activity = (MainActivity) this.target;
                     status = activity.lastErrorCode;
                     action = "GetReaderList";
                  }

                  activity.sendReadError(action, readerListSeq, status);

                  return;
               }
               case 102: {
                  // SelectReader always sends exactly one reply, success or not, and never goes
                  // through `sendReadError`.
                  String name = msg.getData().getString("ReaderName");
                  int seq102 = msg.getData().getInt("seq");

                  ((MainActivity) this.target).libReady = false;
                  ((MainActivity) this.target).libraryLoader.connectDevice(name);
                  MainActivity.waitForLibrary((MainActivity) this.target);
                  intent7 = new Intent("IDW_ServiceR");
                  intent7.putExtra("action", "SelectReader");
                  intent7.putExtra("ReaderName", name);
                  intent7.putExtra("seq", seq102);

                  // A library result of 0 is reported as Status 1. Every other code is passed
                  // through unchanged, for example -5 stays -5.
                  if (((MainActivity) this.target).lastErrorCode == 0) {
                     ((MainActivity) this.target).lastErrorCode = 1;
                  }

                  intent7.putExtra("Status", ((MainActivity) this.target).lastErrorCode);
                  intent7.setPackage(((MainActivity) this.target).getPackageName());

                  ((MainActivity) this.target).sendResultBroadcast(intent7);
                  return;
               }
               case 103: {
                  // Before the card is opened, a fresh Timer runs a `ProgressTask` for this seq
                  // at once and then every 150 ms, starting from `progressValue` 0. Mode 0 here is
                  // for ID cards; the bank card request uses 1.
                  int seq103 = msg.getData().getInt("seq");

                  ((MainActivity) this.target).progressTimer = new Timer();
                  ((MainActivity) this.target).progressValue = 0;
                  ((MainActivity) this.target).progressTimer.schedule(new ProgressTask(this, seq103, 0), 0, 150);

                  boolean idNumRead = msg.getData().getBoolean("IDNumberRead");
                  boolean idTextRead = msg.getData().getBoolean("IDTextRead");
                  boolean idPhotoRead = msg.getData().getBoolean("IDPhotoRead");
                  // Kept as an int because it is passed straight to `readText`: 1 when the
                  // "IDATextRead" flag is set, 0 otherwise.
                  int idAText = msg.getData().getBoolean("IDATextRead") ? 1 : 0;
                  boolean idsTextRead = msg.getData().getBoolean("IDSTextRead");
                  // This holds the full `readText` string when IDAText was
                  // requested, and becomes the "IDAText" extra. Otherwise it stays empty.
                  String idATextResult = "";
                  String mrzData = "";
                  String mrzNum = "";
                  StringBuilder idTextRawBuilder = new StringBuilder();
                  // If the card will not open, the request fails at once with that status and no
                  // read step runs.
                  int status103 = ((MainActivity) this.target).libraryLoader.connectReader();

                  if (status103 != 0) {
                     ((MainActivity) this.target).sendReadError("ReadIDCard", seq103, status103);
                     return;
                  }

                  byte[] photoData;
                  // Two separate paths. When neither IDText nor IDAText is wanted, the number,
                  // photo and S-text are read one call at a time. Otherwise a single `readText`
                  // call supplies the ID number as the first '#' field.
                  if (!idTextRead && idAText == 0) {
                     photoData = null;
                     if (idNumRead) {
                        ((MainActivity) this.target).libReady = false;
                        ((MainActivity) this.target).libraryLoader.readIdNumber();
                        MainActivity.waitForLibrary((MainActivity) this.target);

                        status103 = ((MainActivity) this.target).lastErrorCode;
                        if (((MainActivity) this.target).lastErrorCode == 0) {
                           mrzNum = ((MainActivity) this.target).lastMrzString;
                           // The key for `readSText` joins characters 2 to 4 and 9 to 10 of the ID
                           // number, for 3 + 2 = 5 characters. For example "ABCDEFGHIJKL" gives
                           // "CDE" + "JK" = "CDEJK". A number shorter than 11 characters gives no
                           // key.
                           if (mrzNum.length() >= 11) {
                              mrzData = mrzNum.substring(2, 5) + mrzNum.substring(9, 11);
                           }
                        } else {
                           ((MainActivity) this.target).libraryLoader.disconnectReader();
                           ((MainActivity) this.target).sendReadError("ReadIDCard", seq103, status103);
                           return;
                        }
                     }

                     // The photo bytes come from `cachedBytes` only after the wait succeeds, so a
                     // failed read never returns stale bytes from an earlier request.
                     if (!idPhotoRead) {
                        photoData = null;
                     } else {
                        ((MainActivity) this.target).libReady = false;
                        ((MainActivity) this.target).libraryLoader.readData();
                        MainActivity.waitForLibrary((MainActivity) this.target);

                        // Every failed step closes the card before reporting, so a later open
                        // starts from a closed card.
                        status103 = ((MainActivity) this.target).lastErrorCode;

                        if (((MainActivity) this.target).lastErrorCode == 0) {
                           photoData = ((MainActivity) this.target).cachedBytes;
                        } else {
                           ((MainActivity) this.target).libraryLoader.disconnectReader();
                           ((MainActivity) this.target).sendReadError("ReadIDCard", seq103, status103);
                           return;
                        }
                     }

                     String idsText = "";
                     if (idsTextRead) {
                        // A length other than 5 means the key was not derived, because the ID
                        // number was not requested. The number is read here only to build the key.
                        if (mrzData.length() != 5) {
                           ((MainActivity) this.target).libReady = false;
                           ((MainActivity) this.target).libraryLoader.readIdNumber();
                           MainActivity.waitForLibrary((MainActivity) this.target);

                           status103 = ((MainActivity) this.target).lastErrorCode;

                           if (((MainActivity) this.target).lastErrorCode == 0) {
                              mrzData = ((MainActivity) this.target).lastMrzString.substring(2, 5)
                                      + ((MainActivity) this.target).lastMrzString.substring(9, 11);
                           } else {
                              ((MainActivity) this.target).libraryLoader.disconnectReader();
                              ((MainActivity) this.target).sendReadError("ReadIDCard", seq103, status103);
                              return;
                           }
                        }

                        ((MainActivity) this.target).libReady = false;
                        ((MainActivity) this.target).libraryLoader.readSText(mrzData);
                        // The S-text result comes back through `lastMrzString`, which overwrites
                        // the ID number string that step read earlier.
                        MainActivity.waitForLibrary((MainActivity) this.target);

                        status103 = ((MainActivity) this.target).lastErrorCode;

                        if (((MainActivity) this.target).lastErrorCode == 0) {
                           idsText = ((MainActivity) this.target).lastMrzString;
                        } else {
                           ((MainActivity) this.target).libraryLoader.disconnectReader();
                           ((MainActivity) this.target).sendReadError("ReadIDCard", seq103, status103);
                           return;
                        }
                     }

                     ((MainActivity) this.target).libraryLoader.disconnectReader();
                     ((MainActivity) this.target).progressValue = 100;
                     // Progress is set to 100 and sent once more before the result, so the caller
                     // sees completion before the data arrives.
                     MainActivity.sendReadingProgress((MainActivity) this.target, seq103);

                     Intent ret_intent = new Intent("IDW_ServiceR");
                     ret_intent.putExtra("action", "ReadIDCard");
                     ret_intent.putExtra("IDNumber", mrzNum);
                     ret_intent.putExtra("IDText", idTextRawBuilder.toString());
                     ret_intent.putExtra("IDAText", idATextResult);
                     ret_intent.putExtra("IDSText", idsText);
                     ret_intent.putExtra("IDSTextRead", idsTextRead);
                     ret_intent.putExtra("IDPhoto", photoData);
                     ret_intent.putExtra("seq", seq103);
                     // Each step returns early on a non-zero code, so the Status on this reply is
                     // always 0.
                     ret_intent.putExtra("Status", status103);
                     ret_intent.setPackage(((MainActivity) this.target).getPackageName());

                     ((MainActivity) this.target).sendResultBroadcast(ret_intent);
                     return;
                  }

                  ((MainActivity) this.target).libReady = false;
                  ((MainActivity) this.target).libraryLoader.readText(idAText);

                  // `idAText` (0 or 1) is passed through as the only argument, so one call serves
                  // both the plain and the extended text request.
                  MainActivity.waitForLibrary((MainActivity) this.target);

                  status103 = ((MainActivity) this.target).lastErrorCode;

                  if (((MainActivity) this.target).lastErrorCode == 0) {
                     String[] rawParts;

                     // A limit of -1 keeps trailing empty fields, so the count shows how many '#'
                     // separators there were. For example "a##" gives 3 fields, not 1.
                     rawParts = ((MainActivity) this.target).lastMrzString.split("#", -1);
                     // IDText is the first 23 fields (0 to 22) joined again with '#', with no
                     // trailing separator. Fields after the 23rd are dropped. If there are fewer
                     // than 23 fields, IDText stays empty.
                     if (rawParts.length >= 23 && idTextRead) {
                        for (int i = 0; i <= 22; i++) {
                           idTextRawBuilder.append(rawParts[i]);
                           if (i != 22) {
                              idTextRawBuilder.append("#");
                           }
                        }
                     }

                     if (idAText != 0) {
                        idATextResult = ((MainActivity) this.target).lastMrzString;
                     }

                     // A result with no '#' counts as malformed and is reported as -6.
                     if (rawParts.length != 1) {
                        if (idNumRead) {
                           mrzNum = rawParts[0];
                        }

                        // The same 5-character key as in the other path, taken from the first
                        // field, so the S-text step below can skip a second ID number read. A
                        // field shorter than 11 characters leaves it to that read.
                        if (rawParts[0].length() >= 11) {
                           mrzData = rawParts[0].substring(2, 5) + rawParts[0].substring(9, 11);
                        }
                     } else {
                        ((MainActivity) this.target).libraryLoader.disconnectReader();
                        ((MainActivity) this.target).sendReadError("ReadIDCard", seq103, -6);
                        return;
                     }
                  } else {
                     ((MainActivity) this.target).libraryLoader.disconnectReader();

                     status103 = ((MainActivity) this.target).lastErrorCode;
                     ((MainActivity) this.target).sendReadError("ReadIDCard", seq103, status103);
                     return;
                  }

                  // The photo is read only after the text, so a text failure never starts a photo
                  // read.
                  if (idPhotoRead) {
                     ((MainActivity) this.target).libReady = false;
                     ((MainActivity) this.target).libraryLoader.readData();
                     MainActivity.waitForLibrary((MainActivity) this.target);

                     status103 = ((MainActivity) this.target).lastErrorCode;
                     if (((MainActivity) this.target).lastErrorCode == 0) {
                        photoData = ((MainActivity) this.target).cachedBytes;
                     } else {
                        ((MainActivity) this.target).libraryLoader.disconnectReader();
                        ((MainActivity) this.target).sendReadError("ReadIDCard", seq103, status103);
                        return;
                     }
                  } else {
                     photoData = null;
                  }

                  String idsTextContact = "";
                  if (idsTextRead) {
                     // After a successful `readText` the key is already 5 characters long, so this
                     // extra ID number read only happens if the first field was shorter than
                     // expected.
                     if (mrzData.length() != 5) {
                        ((MainActivity) this.target).libReady = false;
                        ((MainActivity) this.target).libraryLoader.readIdNumber();
                        MainActivity.waitForLibrary((MainActivity) this.target);

                        status103 = ((MainActivity) this.target).lastErrorCode;
                        if (((MainActivity) this.target).lastErrorCode != 0) {
                           ((MainActivity) this.target).libraryLoader.disconnectReader();
                           ((MainActivity) this.target).sendReadError("ReadIDCard", seq103, status103);
                           return;
                        }

                        mrzData = ((MainActivity) this.target).lastMrzString.substring(2, 5)
                                + ((MainActivity) this.target).lastMrzString.substring(9, 11);
                     }

                     ((MainActivity) this.target).libReady = false;
                     ((MainActivity) this.target).libraryLoader.readSText(mrzData);

                     MainActivity.waitForLibrary((MainActivity) this.target);

                     status103 = ((MainActivity) this.target).lastErrorCode;
                     if (((MainActivity) this.target).lastErrorCode == 0) {
                        idsTextContact = ((MainActivity) this.target).lastMrzString;
                     } else {
                        ((MainActivity) this.target).libraryLoader.disconnectReader();
                        ((MainActivity) this.target).sendReadError("ReadIDCard", seq103, status103);
                        return;
                     }
                  }

                  ((MainActivity) this.target).libraryLoader.disconnectReader();
                  ((MainActivity) this.target).progressValue = 100;

                  // The reply has the same shape as in the other path, so callers get the same
                  // extras whichever path ran.
                  MainActivity.sendReadingProgress((MainActivity) this.target, seq103);

                  Intent ret_intent = new Intent("IDW_ServiceR");

                  ret_intent.putExtra("action", "ReadIDCard");
                  ret_intent.putExtra("IDNumber", mrzNum);
                  ret_intent.putExtra("IDText", idTextRawBuilder.toString());
                  ret_intent.putExtra("IDAText", idATextResult);
                  ret_intent.putExtra("IDSText", idsTextContact);
                  ret_intent.putExtra("IDSTextRead", idsTextRead);
                  ret_intent.putExtra("IDPhoto", photoData);
                  ret_intent.putExtra("seq", seq103);
                  // Every failed step has already returned, so this Status is 0.
                  ret_intent.putExtra("Status", status103);
                  ret_intent.setPackage(((MainActivity) this.target).getPackageName());
                  ((MainActivity) this.target).sendResultBroadcast(ret_intent);

                  return;
               }
               case 104: {
                  // Same progress setup as the ID card request, with mode 1 passed to the poll
                  // task.
                  int seq104 = msg.getData().getInt("seq");

                  ((MainActivity) this.target).progressTimer = new Timer();
                  ((MainActivity) this.target).progressValue = 0;
                  ((MainActivity) this.target).progressTimer.schedule(new ProgressTask(this, seq104, 1), 0, 150);

                  // A failed open is followed by `closeCard` here, then the error is reported with
                  // the open status.
                  int bankCardStatus = ((MainActivity) this.target).libraryLoader.connectReader();

                  if (bankCardStatus != 0) {
                     ((MainActivity) this.target).libraryLoader.disconnectReader();
                     ((MainActivity) this.target).sendReadError("ReadBankCard", seq104, bankCardStatus);
                     return;
                  }

                  ((MainActivity) this.target).libReady = false;
                  ((MainActivity) this.target).libraryLoader.readEmvList();
                  MainActivity.waitForLibrary((MainActivity) this.target);

                  bankCardStatus = ((MainActivity) this.target).lastErrorCode;

                  // Only negative codes fail the list step. Zero and positive codes go on to the
                  // text read.
                  if (((MainActivity) this.target).lastErrorCode < 0) {
                     ((MainActivity) this.target).libraryLoader.disconnectReader();
                     ((MainActivity) this.target).sendReadError("ReadBankCard", seq104, bankCardStatus);
                     return;
                  }

                  String mrzEmvListJson;
                  try {
                     // The list is encoded from `pendingReads` before `readEmvText` runs, so the
                     // JSON reflects the list step and not what the text step leaves behind.
                     mrzEmvListJson = new ObjectMapper().writeValueAsString(((MainActivity) this.target).pendingReads);
                  } catch (JsonProcessingException e) {
                     throw new RuntimeException(e);
                  }

                  ((MainActivity) this.target).libReady = false;
                  ((MainActivity) this.target).libraryLoader.readEmvText();

                  MainActivity.waitForLibrary((MainActivity) this.target);

                  int emvStatus104 = ((MainActivity) this.target).lastErrorCode;
                  // Unlike the list step, the text step fails on any non-zero code.
                  if (((MainActivity) this.target).lastErrorCode != 0) {
                     ((MainActivity) this.target).libraryLoader.disconnectReader();
                     ((MainActivity) this.target).sendReadError("ReadBankCard", seq104, emvStatus104);
                     return;
                  }

                  ((MainActivity) this.target).libraryLoader.disconnectReader();
                  // Read after `closeCard`. `lastMrzString` is written by the library step, so
                  // closing the card does not change the value taken here.
                  emvText = ((MainActivity) this.target).lastMrzString;
                  ((MainActivity) this.target).progressValue = 100;

                  MainActivity.sendReadingProgress((MainActivity) this.target, seq104);

                  Intent ret_intent = new Intent("IDW_ServiceR");
                  ret_intent.putExtra("action", "ReadBankCard");

                  // The list JSON and the EMV text go in separate extras. The Status is always 0,
                  // because any non-zero text status has already returned.
                  ret_intent.putExtra("EMVT2EquList", mrzEmvListJson);

                  ret_intent.putExtra("EMVText", emvText);
                  ret_intent.putExtra("seq", seq104);
                  ret_intent.putExtra("Status", emvStatus104);
                  ret_intent.setPackage(((MainActivity) this.target).getPackageName());

                  ((MainActivity) this.target).sendResultBroadcast(ret_intent);
                  return;
               }
               case 105: {
                  String opName = "GetReaderID";
                  int readerIdSeq = msg.getData().getInt("seq");
                  // The library fills a 256-byte buffer and returns how many bytes are valid. Zero
                  // or negative is treated as an error code.
                  byte[] readerIdBytes = new byte[256];
                  int readerIdLength = ((MainActivity) this.target).libraryLoader.getReaderId(readerIdBytes);
                  if (readerIdLength <= 0) {
                     ((MainActivity) this.target).sendReadError(opName, readerIdSeq, readerIdLength);
                     return;
                  }

                  StringBuilder hexBuilder = new StringBuilder();
                  // All 256 bytes become two uppercase-ready hex digits each. The `& 0xFF` masks
                  // sign extension, so byte -1 becomes "ff" and not "ffffffff". Single digits are
                  // zero-padded.
                  for (int i = 0; i < 256; i++) {
                     String hex = Integer.toHexString(readerIdBytes[i] & 0xFF);
                     while (hex.length() < 2) {
                        hex = "0" + hex;
                     }
                     hexBuilder.append(hex);
                  }
                  // Cutting to twice the returned length keeps only the valid bytes. For example,
                  // 3 bytes 0x0A 0xFF 0x01 give "0aff01", which becomes "0AFF01" with length 6.
                  hexBuilder.setLength(readerIdLength * 2);
                  String readerIdHex = hexBuilder.toString().toUpperCase();
                  Intent readerIdIntent = new Intent("IDW_ServiceR");
                  readerIdIntent.putExtra("action", "GetReaderID");
                  readerIdIntent.putExtra("ReaderID", readerIdHex);
                  // "length" counts hex characters, which is twice the byte count.
                  readerIdIntent.putExtra("length", readerIdHex.length());
                  readerIdIntent.putExtra("seq", readerIdSeq);
                  readerIdIntent.putExtra("Status", 0);
                  readerIdIntent.setPackage(((MainActivity) this.target).getPackageName());
                  ((MainActivity) this.target).sendResultBroadcast(readerIdIntent);
                  return;
               }
               case 106: {
                  String opName = "GetReaderInfo";
                  int seq106 = msg.getData().getInt("seq");
                  // One-element array used as an out parameter for the info string.
                  String[] readerInfoArr = {null};
                  int readerInfoStatus = ((MainActivity) this.target).libraryLoader.queryDeviceInfo(readerInfoArr);
                  // A zero status with no string is still an error and is reported as -1, so
                  // callers never get success with an empty ReaderInfo.
                  if (readerInfoStatus != 0 || readerInfoArr[0] == null) {
                     ((MainActivity) this.target).sendReadError(opName, seq106, readerInfoStatus != 0 ? readerInfoStatus : -1);
                     return;
                  }
                  Intent readerInfoIntent = new Intent("IDW_ServiceR");
                  readerInfoIntent.putExtra("action", "GetReaderInfo");
                  readerInfoIntent.putExtra("ReaderInfo", readerInfoArr[0]);
                  readerInfoIntent.putExtra("seq", seq106);
                  readerInfoIntent.putExtra("Status", readerInfoStatus);
                  readerInfoIntent.setPackage(((MainActivity) this.target).getPackageName());
                  ((MainActivity) this.target).sendResultBroadcast(readerInfoIntent);
                  return;
               }
               default: {
                  switch (what) {

                     case 201: {
                        int mrzCameraSeq = msg.getData().getInt("seq");
                        String mrzCameraAction = "GetMrzCamera";
                        ((MainActivity) this.target).passportMode = false;
                        // Without overlay permission the camera path is never started, and -1236
                        // is reported instead.
                        if (!Settings.canDrawOverlays(((MainActivity) this.target).getApplicationContext())) {
                           ((MainActivity) this.target).sendReadError(mrzCameraAction, mrzCameraSeq, -1236);
                           return;
                        } else {
                           // Clearing `passportMode` first tells `processMrz` this is a plain MRZ
                           // request. ReadPassport (206) sets it to true.
                           MainActivity.processMrz((MainActivity) this.target, mrzCameraAction, mrzCameraSeq);
                           return;
                        }
                     }
                     case 202: {
                        String opName = "GetMrzScanner";
                        int seq202 = msg.getData().getInt("seq");
                        ((MainActivity) this.target).passportMode = false;
                        MainActivity.processMrz((MainActivity) this.target, opName, seq202);
                        return;
                     }
                     case 203: {
                        int seq203 = msg.getData().getInt("seq");
                        String mrz = msg.getData().getString("lastMrz");
                        String command = msg.getData().getString("Command");
                        String pageW = msg.getData().getString("PageW");
                        // The Bundle's "lastMrz", "Command" and
                        // "PageW" are passed as the first, sixth and fifth arguments, between the
                        // stored document number and dates. An IOException is rethrown unchecked
                        // and no reply is sent.
                        try {
                           ((MainActivity) this.target).readEPassport(mrz, ((MainActivity) this.target).documentNumber, ((MainActivity) this.target).dateOfBirth, ((MainActivity) this.target).dateOfExpiry, pageW, command, seq203);
                           return;
                        } catch (IOException e) {
                           throw new RuntimeException(e);
                        }
                     }
                     case 205: {
                        String opName = "GetPPReaderID";
                        int seq205 = msg.getData().getInt("seq");
                        byte[] readerIdBuffer = new byte[256];
                        // Same decoding as GetReaderID, but the ID comes from `scanner` and the
                        // reply action is GetPPReaderID.
                        int result205 = ((MainActivity) this.target).scanner.getReaderId(readerIdBuffer);
                        if (result205 <= 0) {
                           ((MainActivity) this.target).sendReadError(opName, seq205, result205);
                           return;
                        }
                        StringBuilder readerIdBuilder = new StringBuilder();
                        for (int i = 0; i < 256; i++) {
                           String iditem = Integer.toHexString(readerIdBuffer[i] & 0xFF);
                           while (iditem.length() < 2) {
                              iditem = "0" + iditem;
                           }
                           readerIdBuilder.append(iditem);
                        }
                        // Keeps 2 hex characters per valid byte, as in the 105 branch.
                        readerIdBuilder.setLength(result205 * 2);
                        String readerIdString = readerIdBuilder.toString().toUpperCase();
                        Intent ppReaderIdIntent = new Intent("IDW_ServiceR");
                        ppReaderIdIntent.putExtra("action", "GetPPReaderID");
                        ppReaderIdIntent.putExtra("ReaderID", readerIdString);
                        ppReaderIdIntent.putExtra("length", readerIdString.length());
                        ppReaderIdIntent.putExtra("seq", seq205);
                        ppReaderIdIntent.putExtra("Status", 0);
                        ppReaderIdIntent.setPackage(((MainActivity) this.target).getPackageName());
                        ((MainActivity) this.target).sendResultBroadcast(ppReaderIdIntent);
                        return;
                     }
                     case 206: {
                        int seq206 = msg.getData().getInt("seq");

                        ((MainActivity) this.target).passportMode = true;
                        // This is the only MRZ request that sets `passportMode` to true.
                        MainActivity.processMrz((MainActivity) this.target, "ReadPassport", seq206);
                        return;
                     }
                     case 207: {
                        String opName = "GetPPReaderInfo";
                        int seq207 = msg.getData().getInt("seq");
                        String readerInfo207 = ((MainActivity) this.target).scanner.getReaderInfo();
                        // The scanner reports errors in-band as a string starting with "-", which
                        // is parsed as the status. For example "-7" becomes -7. A non-numeric
                        // string after "-" throws `NumberFormatException`.
                        if (readerInfo207.startsWith("-")) {
                           ((MainActivity) this.target).sendReadError(opName, seq207, Integer.parseInt(readerInfo207));
                           return;
                        } else {
                           Intent intent207 = new Intent("IDW_ServiceR");
                           intent207.putExtra("action", "GetPPReaderInfo");
                           intent207.putExtra("ReaderInfo", readerInfo207);
                           intent207.putExtra("seq", seq207);
                           intent207.putExtra("Status", 0);
                           intent207.setPackage(((MainActivity) this.target).getPackageName());
                           ((MainActivity) this.target).sendResultBroadcast(intent207);
                           return;
                        }
                     }
                     case 208: {
                        String opName = "GetPPReaderList";
                        int seq208 = msg.getData().getInt("seq");
                        // A non-zero poll result clears `pendingMrzInfo` and is sent in the
                        // "length" extra with an empty list. This reply has no Status extra.
                        int rc208 = MainActivity.checkReader((MainActivity) this.target);
                        if (rc208 != 0) {
                           ((MainActivity) this.target).pendingMrzInfo = null;
                           Intent intent208 = new Intent("IDW_ServiceR");
                           intent208.putExtra("action", "GetPPReaderList");
                           intent208.putExtra("ReaderList", "");
                           intent208.putExtra("seq", seq208);
                           intent208.putExtra("length", rc208);
                           intent208.setPackage(((MainActivity) this.target).getPackageName());
                           ((MainActivity) this.target).sendResultBroadcast(intent208);
                           return;
                        } else {
                           ArrayList<Object> list208 = new ArrayList<>();
                           // On success the list has exactly one entry, the pending reader name,
                           // so "length" is always 1. An encoding failure is reported as -201.
                           try {
                              list208.add(((MainActivity) this.target).pendingMrzInfo.name);
                              String pendingMrzInfoJson = new ObjectMapper().writeValueAsString(list208);
                              Intent mrzReaderIntent = new Intent("IDW_ServiceR");
                              mrzReaderIntent.putExtra("action", "GetPPReaderList");
                              mrzReaderIntent.putExtra("ReaderList", pendingMrzInfoJson);
                              mrzReaderIntent.putExtra("seq", seq208);
                              mrzReaderIntent.putExtra("length", list208.size());
                              mrzReaderIntent.setPackage(((MainActivity) this.target).getPackageName());
                              ((MainActivity) this.target).sendResultBroadcast(mrzReaderIntent);
                              return;
                           } catch (JsonProcessingException e) {
                              ((MainActivity) this.target).sendReadError(opName, seq208, -201);
                              return;
                           }
                        }
                     }
                     case 209: {
                        int seq209 = msg.getData().getInt("seq");
                        String selectedReader = msg.getData().getString("ReaderName");
                        // A failed poll or a name mismatch clears `lastMrzInfo` and sends Status
                        // -203 with an empty ReaderName.
                        if (MainActivity.checkReaderResult((MainActivity) this.target) != 0) {
                           ((MainActivity) this.target).lastMrzInfo = null;
                           Intent intent209 = new Intent("IDW_ServiceR");
                           intent209.putExtra("action", "SelectPPReader");
                           intent209.putExtra("ReaderName", "");
                           intent209.putExtra("seq", seq209);
                           intent209.putExtra("Status", -203);
                           intent209.setPackage(((MainActivity) this.target).getPackageName());
                           ((MainActivity) this.target).sendResultBroadcast(intent209);
                           return;
                        } else if (selectedReader.compareTo(((MainActivity) this.target).lastMrzInfo.name) != 0) {
                           ((MainActivity) this.target).lastMrzInfo = null;
                           // The requested name must exactly match the polled reader's name
                           // (`compareTo` equals 0). Otherwise the selection is dropped by
                           // clearing `lastMrzInfo`.
                           Intent intent209 = new Intent("IDW_ServiceR");
                           intent209.putExtra("action", "SelectPPReader");
                           intent209.putExtra("ReaderName", "");
                           intent209.putExtra("seq", seq209);
                           intent209.putExtra("Status", -203);
                           intent209.setPackage(((MainActivity) this.target).getPackageName());
                           ((MainActivity) this.target).sendResultBroadcast(intent209);
                           return;
                        } else {
                           // A match keeps `lastMrzInfo` and reports Status 1, not 0, like
                           // SelectReader.
                           Intent intent209 = new Intent("IDW_ServiceR");
                           intent209.putExtra("action", "SelectPPReader");
                           intent209.putExtra("ReaderName", ((MainActivity) this.target).lastMrzInfo.name);
                           intent209.putExtra("seq", seq209);
                           intent209.putExtra("Status", 1);
                           intent209.setPackage(((MainActivity) this.target).getPackageName());

                           ((MainActivity) this.target).sendResultBroadcast(intent209);
                           return;
                        }
                     }
                     case 210: {
                        int seq210 = msg.getData().getInt("seq");
                        boolean loggingEnabled = msg.getData().getBoolean("Log");
                        ((MainActivity) this.target).scanner.logging = loggingEnabled;
                        // The flag is written to `scanner.logging` before replying. This reply
                        // goes through `sendBroadcast` directly, not `sendResultBroadcast`.
                        Intent intent210 = new Intent("IDW_ServiceR");
                        intent210.putExtra("action", "SetLogging");
                        intent210.putExtra("seq", seq210);
                        intent210.putExtra("Log", loggingEnabled);
                        intent210.putExtra("Status", 0);
                        intent210.setPackage(((MainActivity) this.target).getPackageName());
                        ((MainActivity) this.target).sendBroadcast(intent210);
                        return;
                     }

                     case 401: {
                        String caLibVersion = "";
                        String paLibVersion = "";
                        int seq = msg.getData().getInt("seq");
                        String[] info = new String[1];
                        // `fillVersion` writes into the one-element array. If it leaves null or a
                        // string with no space, the CALib part stays empty.
                        ReaderController.fillVersion(info);
                        // Takes the text before the first '#', then the second space-separated
                        // word. For example "NAME X#rest" gives "X".
                        if (info[0] != null && info[0].contains(" ")) {
                           caLibVersion = info[0].split("#")[0].split(" ")[1];
                        }
                        // The PALib version is cut from a fixed string with the same rule, the
                        // second word of the first '#' field.
                        paLibVersion = "PALib 0.27#Ely v1.12.10_rc11#Copyright Sample Vendor Inc.".split("#")[0].split(" ")[1];

                        String softwareInfo = "";
                        try {
                           // The reply reads: library name, a space, this package's versionName,
                           // then "#CALib " and "#PALib " with their parts. Looking up the app's
                           // own package is not expected to fail, and if it does the error is
                           // rethrown unchecked.
                           softwareInfo = ((MainActivity) this.target).libName + " " + ((MainActivity) this.target).getPackageManager().getPackageInfo(((MainActivity) this.target).getPackageName(), 0).versionName;
                           softwareInfo = softwareInfo + "#CALib " + caLibVersion + "#PALib " + paLibVersion;
                        } catch (PackageManager.NameNotFoundException e) {
                           throw new RuntimeException(e);
                        }

                        Intent ret_intent = new Intent("IDW_ServiceR");
                        ret_intent.putExtra("action", "GetSoftwareInfo");
                        ret_intent.putExtra("SoftwareInfo", softwareInfo);
                        ret_intent.putExtra("seq", seq);
                        ret_intent.putExtra("Status", 0);
                        ret_intent.setPackage(((MainActivity) this.target).getPackageName());
                        ((MainActivity) this.target).sendResultBroadcast(ret_intent);

                        break;
                     }
                     case 402: {
                        String params[] = {null};
                        int seq = msg.getData().getInt("seq");
                        // Success depends on whether a string came back, not on the status. Any
                        // returned status is sent with the info, and a null info is reported as
                        // -1.
                        int status = ((MainActivity) this.target).scanner.getLicenseInfo(params);
                        if (params[0] != null) {
                           Intent ret_intent = new Intent("IDW_ServiceR");

                           ret_intent.putExtra("action", "GetLicenseInfo");
                           ret_intent.putExtra("LicenseInfo", params[0]);
                           ret_intent.putExtra("seq", seq);
                           ret_intent.putExtra("Status", status);
                           ret_intent.setPackage(((MainActivity) this.target).getPackageName());

                           ((MainActivity) this.target).sendResultBroadcast(ret_intent);

                           break;
                        } else {
                           ((MainActivity) this.target).sendReadError("GetLicenseInfo", seq, -1);
                           break;
                        }
                     }
                     case 403: {
                        int seq = msg.getData().getInt("seq");

                        ((MainActivity) this.target).libReady = false;
                        // `libReady` is cleared before each refresh, including the single retry
                        // that follows a -18 result.
                        int status = ((MainActivity) this.target).refreshLicenseInfo();
                        // Retry once when the first attempt reports -18.
                        if (((MainActivity) this.target).lastErrorCode == -18) {
                           ((MainActivity) this.target).libReady = false;
                           status = ((MainActivity) this.target).refreshLicenseInfo();
                        }

                        // Negative results are shifted by 200 before sending. For example -18
                        // becomes 182 and -1 becomes 199, while 0 and positive values are sent
                        // unchanged.
                        if (status < 0) {
                           status += 200;
                        }

                        Intent ret_intent = new Intent("IDW_ServiceR");

                        ret_intent.putExtra("action", "UpdateLicenseFile");
                        ret_intent.putExtra("seq", seq);
                        ret_intent.putExtra("Status", status);
                        ret_intent.setPackage(((MainActivity) this.target).getPackageName());
                        ((MainActivity) this.target).sendResultBroadcast(ret_intent);
                     }
                  }
                  break;
               }
            }
            // Every kind 2 request ends here after one reply, or none for unknown codes, or after
            // an unchecked exception.
            return;
         case 3:
            // The base Handler's `handleMessage` runs first. The String check after it does
            // nothing with the value.
            super.handleMessage(msg);
            final Object obj = msg.obj;
            if (obj instanceof String) {
               String str = (String) obj;
            }
            return;
         default:
            // Kind 1, and any other kind, is left entirely to the base Handler.
            super.handleMessage(msg);
      }
   }
}
