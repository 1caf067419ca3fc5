/*
 * Told when a service connection fails, with the failed result (WrappedState.onConnectionResult).
 */
package apiinternal;

import connection.AtrInterfaceByte;

public interface CommandApdu {
    void onFailed(AtrInterfaceByte result);
}
