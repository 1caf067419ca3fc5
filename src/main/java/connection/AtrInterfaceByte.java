/*
 * Result of a service connection attempt; status code 0 means connected.
 */
package connection;

public final class AtrInterfaceByte {
    public int statusCode;
}
