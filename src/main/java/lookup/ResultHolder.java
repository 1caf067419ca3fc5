/*
 * Gives the location resolved for an element factory.
 */
package lookup;

public interface ResultHolder {
    Object getLocation(ElementFactory elementFactory);
}
