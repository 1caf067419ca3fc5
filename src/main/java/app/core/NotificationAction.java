/*
 * Builds a notification action with a fixed resource icon, a title normalized by HexUtil and the
 * given PendingIntent. The icon type is read from the IconCompat, or from the platform object it
 * wraps when the stored value is -1. Only type 2 fills iconResId.
 */
package app.core;

import android.app.PendingIntent;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.graphics.drawable.IconCompat;

import app.card.HexUtil;

import renmeren.R;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class NotificationAction {
	public final CharSequence title;
	public int iconResId;
	public IconCompat icon;
	public final PendingIntent actionIntent;
	public final Bundle extras;
	public final boolean allowGeneratedReplies = true;
	public boolean visible = true;

	public NotificationAction(
		String text,
		PendingIntent pendingIntent) {
		IconCompat resourceIcon = IconCompat.createWithResource(null, "", R.drawable.ic_notification_action);
		Bundle bundle = new Bundle();
		boolean visibleByDefault = true;
		visible = visibleByDefault;
		this.icon = resourceIcon;

		int storedType = resourceIcon.mType;
		IconCompat iconCompat = resourceIcon;
		int type = storedType;
		// When the stored type is -1, the type is read from iconObject instead.
		if (storedType == -1) {
			type = Build.VERSION.SDK_INT;
			iconCompat = resourceIcon;
			Object iconObject = resourceIcon.toIcon(null);

			// From P onward the platform Icon supplies the type. Earlier releases use reflection, and
			// any reflective failure is logged and leaves type at -1, so iconResId keeps its
			// default 0.
			if (type >= Build.VERSION_CODES.P) {
				type = ((Icon) iconObject).getType();
			} else {
				// Older platforms expose the icon type only through reflection
				try {
					Method getType = iconObject.getClass().getMethod("getType");
					type = (Integer) getType.invoke(iconObject);
				} catch (IllegalAccessException e) {
					Log.e("IconCompat", "Unable to get icon type " + iconObject, e);
					type = -1;
				} catch (InvocationTargetException e) {
					Log.e("IconCompat", "Unable to get icon type " + iconObject, e);
					type = -1;
				} catch (NoSuchMethodException e) {
					Log.e("IconCompat", "Unable to get icon type " + iconObject, e);
					type = -1;
				}
			}
		}

		if (type == 2) {
			this.iconResId = iconCompat.getResId();
		}

		title = HexUtil.normalize(text);
		this.actionIntent = pendingIntent;

		// extras starts as an empty Bundle; nothing is added to it here.
		this.extras = bundle;
		visible = visibleByDefault;
	}
}
