/*
 * Receives the result of a service connection attempt.
 */
package client;

import connection.AtrInterfaceByte;

public interface ConnectionHolder {
    void onConnectionResult(AtrInterfaceByte result);
}
