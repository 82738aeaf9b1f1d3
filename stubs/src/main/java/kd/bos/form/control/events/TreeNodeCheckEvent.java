/*
 * Stand-in for the host platform's tree node check event.
 */
package kd.bos.form.control.events;

public class TreeNodeCheckEvent extends TreeNodeEvent {
    private static final long serialVersionUID = 1L;

    public TreeNodeCheckEvent(Object source, Object nodeId) {
        super(source, nodeId);
    }
}
