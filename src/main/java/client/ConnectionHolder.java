/*
 * Receives the result of a service connection attempt.
 */
package client;

import com.google.android.gms.common.ConnectionResult;

public interface ConnectionHolder {
    void onConnectionResult(ConnectionResult result);
}
