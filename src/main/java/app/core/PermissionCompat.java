/*
 * Filters a permission array before passing it to Activity.requestPermissions. A null or
 * empty entry aborts the call with IllegalArgumentException. Below Android T every
 * POST_NOTIFICATIONS entry is dropped, and if nothing is left no request is made.
 */
package app.core;

import app.os.BuildCompat;
import app.format.MessageFormat;

import android.Manifest;
import android.app.Activity;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat.RequestPermissionsRequestCodeValidator;
import androidx.core.content.ContextCompat;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Base class offering permission requests.
 */
public abstract class PermissionCompat extends ContextCompat {
	public static final int DEFAULT_FLAGS;
	static {
		DEFAULT_FLAGS = 0;
	}

	/**
	 * Requests the given permissions; POST_NOTIFICATIONS is left out before Android T.
	 */
	public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
		// Indexes are collected rather than strings, so each duplicate POST_NOTIFICATIONS entry is
		// removed.
		Set<Integer> srcIndexes = new HashSet<>();
		int srcLength = permissions.length;
		int i = 0;
		for (; i < srcLength; i++) {
			if (TextUtils.isEmpty(permissions[i]))
				throw new IllegalArgumentException(MessageFormat.join(new StringBuilder("Permission request for permissions "), Arrays.toString(permissions), " must not contain null or empty values"));
			if (!BuildCompat.isAtLeastT() && TextUtils.equals(permissions[i], Manifest.permission.POST_NOTIFICATIONS)) {
				srcIndexes.add(i);
			}
		}
		int deniedCount = srcIndexes.size();
		// When nothing is dropped, the caller's own array is passed on instead of a copy.
		String[] requested = deniedCount > 0 ? new String[srcLength - deniedCount] : permissions;
		if (deniedCount > 0) {
			// Example: [POST_NOTIFICATIONS] before T gives deniedCount 1, which equals srcLength
			// 1, so the method returns without sending a request.
			if (deniedCount == srcLength)
				return;
			int j = 0;
			// Example: [CAMERA, POST_NOTIFICATIONS] before T gives requested = [CAMERA], with the
			// original order kept.
			for (i = 0; i < srcLength; i++) {
				if (!srcIndexes.contains(i)) {
					requested[j] = permissions[i];
					j++;
				}
			}
		}
		if (activity instanceof RequestPermissionsRequestCodeValidator) {
			final RequestPermissionsRequestCodeValidator delegate = (RequestPermissionsRequestCodeValidator) activity;
			delegate.getClass();
		}
		activity.requestPermissions(requested, requestCode);
	}
}
