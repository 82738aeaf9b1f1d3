/*
 * Stand-in for the host platform's entry grid row listener.
 */
package kd.bos.form.control.events;

public interface RowClickEventListener {
    default void entryRowClick(RowClickEvent evt) {
    }
}
