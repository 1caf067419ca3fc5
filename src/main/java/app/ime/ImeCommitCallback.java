/*
 * Bridges two callbacks to one target object: on a recognition failure it treats the target as an
 * MrzTextAnalyzer, and on IME content it treats it as a View. The failure path maps the error to a
 * result code, reports it as the host activity's result and as a broadcast, then finishes the
 * activity. The content path can take URI read permission, wraps the content in a ClipData-based
 * content info and hands it to the view.
 */
package app.ime;

import androidx.core.view.ContentInfoCompat;
import androidx.core.view.ViewCompat;

import com.google.android.gms.tasks.OnFailureListener;

import app.mrz.scan.MrzTextAnalyzer;

import androidx.core.view.inputmethod.InputContentInfoCompat;

import com.google.mlkit.common.MlKitException;

import broadcast.BroadcastSender;

import androidx.core.view.inputmethod.InputConnectionCompat;

import android.content.ClipData;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputContentInfo;

import rd.palib.ui.CaptureActivity;

/**
 * Reports text recognition failures of an {@link MrzTextAnalyzer} back to its {@link CaptureActivity},
 * and passes content committed by an IME on to a {@link View}.
 */
public final class ImeCommitCallback implements OnFailureListener, InputConnectionCompat.OnCommitContentListener {
    public final Object target;

    public ImeCommitCallback(Object target){
        this.target = target;
    };


    @Override
    public final void onFailure(Exception exception){

        MrzTextAnalyzer mrzscan = (MrzTextAnalyzer)target;
        mrzscan.finished.set(false);
        Log.w("textrecog", "Text detection failed." + exception);
        CaptureActivity activity = (CaptureActivity)mrzscan.host;
        Intent intent = new Intent("MRZCameraPA");
        int errcode;
        // Error code 14 maps to -267; any other code maps to -266, the same value the camera setup
        // reports when no camera fits.
        if (((MlKitException)exception).getErrorCode() == MlKitException.UNAVAILABLE) {
            errcode = -267;
        }else {
            errcode = -266;
        }
        activity.setResult(errcode);
        intent.putExtra("ReturnCode", errcode);
        intent.putExtra("mrz1Enable", activity.mrz1Enabled);
        // The broadcast carries the same code given to setResult plus the activity's mrz1Enabled
        // flag, so listeners learn the outcome without reading the activity result.
        BroadcastSender.instance.sendBroadcast(intent);
        activity.finish();
    }

    @Override
    public final boolean onCommitContent(
            final InputContentInfoCompat receiver, final int flags, Bundle opts) {
        View input = (View) target;
        final int sdk = Build.VERSION.SDK_INT;
        // Request temporary read permission for the content URI when flag 1 is set.
        if (sdk >= Build.VERSION_CODES.N_MR1) {
            if ((flags & InputConnectionCompat.INPUT_CONTENT_GRANT_READ_URI_PERMISSION) != 0) {
                try {
                    receiver.requestPermission();
                } catch (Exception e) {
                    Log.w("InputConnectionCompat", "Can't insert content from IME; requestPermission() failed", e);
                    // A failed permission request rejects the content instead of passing on a URI
                    // the view may not be able to read.
                    return false;
                }

                InputContentInfo inputContentInfo = (InputContentInfo) receiver.unwrap();
                // Bundle is modified only if permission is needed
                final Bundle opt = opts == null ? new Bundle() : new Bundle(opts);
                opt.putParcelable("androidx.core.view.extra.INPUT_CONTENT_INFO", inputContentInfo);
                opts = opt; // swap for new bundle
            }
        }
        // Build the content info
        final ClipData clip = new ClipData(receiver.getDescription(), new ClipData.Item(receiver.getContentUri()));
        ContentInfoCompat.Builder builder;
        if (sdk >= Build.VERSION_CODES.S) {
            // Both builders get the same clip and source value 2; only the implementation differs
            // by API level.
            builder = new ContentInfoCompat.Builder(clip, ContentInfoCompat.SOURCE_INPUT_METHOD);
        } else {
            builder = new ContentInfoCompat.Builder(clip, ContentInfoCompat.SOURCE_INPUT_METHOD);
        }
        builder.setLinkUri(receiver.getLinkUri());
        builder.setExtras(opts);
        // A null return from performReceiveContent means nothing was left over, which counts as
        // handled; any remainder returns false so ImeInputConnection falls back to the wrapped
        // connection.
        return ViewCompat.performReceiveContent(input, builder.build()) == null;
    }
}
