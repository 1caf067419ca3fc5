/*
 * Static hook that CardSession touches before it creates its shared Bluetooth link.
 */
package app.card;

public final class Bootstrap {
    public static final Bootstrap instance = new Bootstrap();
}
