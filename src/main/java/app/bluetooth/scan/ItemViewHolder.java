package app.bluetooth.scan;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * Holds the icon and label views of one reader list row.
 */
public final class ItemViewHolder {
    public ImageView icon;
    public TextView label;
}
