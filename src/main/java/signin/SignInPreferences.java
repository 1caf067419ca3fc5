/*
 * Keeps one process-wide wrapper around a SharedPreferences file and reads string entries from it,
 * with each read serialized by a per-instance lock.
 */
package signin;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.concurrent.locks.ReentrantLock;

import app.annotation.HtmlLogger;

public final class SignInPreferences {
    public static final ReentrantLock INSTANCE_LOCK = new ReentrantLock();
    public static SignInPreferences instance;
    public final SharedPreferences prefs;
    public final ReentrantLock lock = new ReentrantLock();

    public static SignInPreferences getInstance(Context app) {
        HtmlLogger.checkNotNull(app);
        // INSTANCE_LOCK makes the null check and the creation a single step, so concurrent first
        // calls build only one instance.
        INSTANCE_LOCK.lock();
        try {
            if (instance == null) {
                instance = new SignInPreferences(app.getApplicationContext());
            }
            return instance;
        } finally {
            INSTANCE_LOCK.unlock();
        }
    }

    public SignInPreferences(Context context) {
        prefs = context.getSharedPreferences("com.google.android.gms.signin", Context.MODE_PRIVATE);
    }

    public final String getString(String key) {
        lock.lock();
        try {
            // Returns null when the key is absent.
            return prefs.getString(key, null);
        } finally {
            lock.unlock();
        }
    }
}
