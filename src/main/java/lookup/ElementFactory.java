/*
 * The element factory that ResultHolder.getLocation resolves against.
 */
package lookup;

public interface ElementFactory {
}
