/*
 * The info dialog's "Full License Info" button shows or hides the licence text that initialize
 * fetched into the shared one-element array.
 */
package renmeren;

import android.view.View;
import android.widget.TextView;

public final class LicenseClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final String[] licenseInfo;

    public LicenseClickListener(MainActivity activity, String[] licenseInfo) {
        this.activity = activity;
        this.licenseInfo = licenseInfo;
    }

    @Override
    public void onClick(View view) {
        TextView full = activity.infoDialog.findViewById(R.id.txt_full_license_info);
        full.setText(licenseInfo[0]);
        full.setVisibility(full.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
    }
}
