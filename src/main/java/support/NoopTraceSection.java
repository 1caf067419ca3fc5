/*
 * The section used while tracing is off: start() and close() do nothing.
 */
package support;

public final class NoopTraceSection extends TraceSection {
    public static final NoopTraceSection INSTANCE = new NoopTraceSection();

    private NoopTraceSection() {
        super("unusedTag");
    }

    @Override
    public void start() {
    }

    @Override
    public void close() {
    }
}
