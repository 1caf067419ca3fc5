/*
 * Bridges two callbacks to one target object: on a recognition failure it treats the target as an
 * MrzTextAnalyzer, and on IME content it treats it as a View. The failure path maps the error to a
 * result code, reports it as the host activity's result and as a broadcast, then finishes the
 * activity. The content path can take URI read permission, wraps the content in a ClipData-based
 * content info and hands it to the view.
 */
package app.ime;

import viewcompat.ContentInfoBuilder;
import viewcompat.ContentInfoBuilderApi31;
import viewcompat.ContentInfoBuilderCompat;
import viewcompat.ViewContentCompat;

import tasks.OnFailureListener;

import app.mrz.scan.MrzTextAnalyzer;

import inputcontent.HexConverter;

import ocr.OcrException;

import broadcast.BroadcastSender;

import inputconnection.CommitContentListener;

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
public final class ImeCommitCallback implements OnFailureListener, CommitContentListener {
    public final Object target;

    public ImeCommitCallback(Object target){
        this.target = target;
    };


    @Override
    public final void onFailure(Exception exception){

        MrzTextAnalyzer mrzscan = (MrzTextAnalyzer)target;
        mrzscan.finished.set(false);
        Log.w("textrecog", "Text detection failed." + exception);
        CaptureActivity usercancel = (CaptureActivity)mrzscan.host;
        String reponsecode = "MRZCameraPA";
        Intent intent = new Intent(reponsecode);
        int errcode;
        // Error code 14 maps to -267; any other code maps to -266, the same value the camera setup
        // reports when no camera fits.
        if (((OcrException)exception).code == 14) {
            errcode = -267;
        }else {
            errcode = -266;
        }
        usercancel.setResult(errcode);
        intent.putExtra("ReturnCode", errcode);
        intent.putExtra("mrz1Enable", usercancel.mrz1Enabled);
        // The broadcast carries the same code given to setResult plus the activity's mrz1Enabled
        // flag, so listeners learn the outcome without reading the activity result.
        BroadcastSender.instance.sendBroadcast(intent);
        usercancel.finish();
    }

    public final boolean commitContentFromIme(
            final HexConverter receiver, final int flags, Bundle opts) {
        View input = (View) target;
        final int sdk = Build.VERSION.SDK_INT;
        // Request temporary read permission for the content URI when flag 1 is set.
        if (sdk >= Build.VERSION_CODES.N_MR1) {
            if ((flags & 1) != 0) {
                try {
                    ((ChipAuthPublicKeyInfo) receiver.impl).requestPermission();
                } catch (Exception e) {
                    Log.w("InputConnectionCompat", "Can't insert content from IME; requestPermission() failed", e);
                    // A failed permission request rejects the content instead of passing on a URI
                    // the view may not be able to read.
                    return false;
                }

                InputContentInfo inputContentInfo = (InputContentInfo) ((ChipAuthPublicKeyInfo) receiver.impl).getInputContentInfo();
                // Bundle is modified only if permission is needed
                final Bundle opt = opts == null ? new Bundle() : new Bundle(opts);
                opt.putParcelable("androidx.core.view.extra.INPUT_CONTENT_INFO", inputContentInfo);
                opts = opt; // swap for new bundle
            }
        }
        // Build the content info
        final ClipData clip = new ClipData(((ChipAuthPublicKeyInfo) receiver.impl).getDescription(), new ClipData.Item(((ChipAuthPublicKeyInfo) receiver.impl).getContentUri()));
        ContentInfoBuilder builder;
        if (sdk >= Build.VERSION_CODES.S) {
            // Both builders get the same clip and source value 2; only the implementation differs
            // by API level.
            builder = new ContentInfoBuilderApi31(clip, 2);
        } else {
            builder = new ContentInfoBuilderCompat(clip, 2);
        }
        builder.setLinkUri(((ChipAuthPublicKeyInfo) receiver.impl).getLinkUri());
        builder.setExtras(opts);
        // A null return from performReceiveContent means nothing was left over, which counts as
        // handled; any remainder returns false so ImeInputConnection falls back to the wrapped
        // connection.
        return ViewContentCompat.performReceiveContent(input, builder.build()) == null;
    }
}
