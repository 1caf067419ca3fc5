/*
 * A resolver that WrappedState.getLocation reaches through its delegate.
 */
package lookup;

public abstract class ResponseApdu {
    public ResponseApdu delegate;

    public abstract Object resolve(ElementFactory elementFactory);
}
