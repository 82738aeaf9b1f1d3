/*
 * Stand-in for the host platform's event of a click on a list row's link.
 */
package kd.bos.form.events;

import java.util.EventObject;

public class HyperLinkClickArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private final HyperLinkClickEvent hyperLinkClickEvent;
    private boolean cancel;

    /** The clicked link's row. */
    public static class HyperLinkClickEvent {
        private final int rowIndex;

        public HyperLinkClickEvent(int rowIndex) {
            this.rowIndex = rowIndex;
        }

        public int getRowIndex() {
            return rowIndex;
        }
    }

    public HyperLinkClickArgs(Object source, int rowIndex) {
        super(source);
        this.hyperLinkClickEvent = new HyperLinkClickEvent(rowIndex);
    }

    public HyperLinkClickEvent getHyperLinkClickEvent() {
        return hyperLinkClickEvent;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
