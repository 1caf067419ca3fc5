/*
 * A resolver that WrappedState.getLocation reaches through its delegate.
 */
package lookup;

public abstract class LocationResolver {
    public LocationResolver delegate;

    public abstract Object resolve(ElementFactory elementFactory);
}
