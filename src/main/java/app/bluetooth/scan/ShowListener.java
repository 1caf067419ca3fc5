/*
 * Styles the dialog buttons once the dialog is on screen, since AlertDialog creates its buttons
 * only when shown and getButton gives null before then. Both buttons get plain-case 16sp
 * sans-serif text in one fixed colour.
 */
package app.bluetooth.scan;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.widget.TextView;

public final class ShowListener implements DialogInterface.OnShowListener {
    public final ScanTask owner;

    public ShowListener(ScanTask owner) {
        this.owner = owner;
    }

    @Override
    public final void onShow(DialogInterface dialog) {
        TextView negativeButton = owner.owner.dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        negativeButton.setAllCaps(false);
        negativeButton.setTextSize(16);
        negativeButton.setTypeface(Typeface.SANS_SERIF);
        negativeButton.setTextColor(Color.parseColor("#FF008577"));
        TextView positiveButton = owner.owner.dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        positiveButton.setAllCaps(false);
        positiveButton.setTextSize(16);
        positiveButton.setTypeface(Typeface.SANS_SERIF);
        positiveButton.setTextColor(Color.parseColor("#FF008577"));
        // Turns on automatic change notification and forces one refresh, so readers added before
        // the dialog appeared are shown.
        owner.owner.readerAdapter.setNotifyOnChange(true);
        owner.owner.readerAdapter.notifyDataSetChanged();
    }
}
