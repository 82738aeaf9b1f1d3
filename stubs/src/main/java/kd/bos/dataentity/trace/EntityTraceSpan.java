/*
 * Stand-in for the host platform's trace span: the stand-in traces nothing in real time.
 */
package kd.bos.dataentity.trace;

public class EntityTraceSpan implements AutoCloseable {
    public boolean isRealtime() {
        return false;
    }

    public void addLocaleTag(String key, Object value) {
        // nothing is traced
    }

    @Override
    public void close() {
        // nothing is traced
    }
}
