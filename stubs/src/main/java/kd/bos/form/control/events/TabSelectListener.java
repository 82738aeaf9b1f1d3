/*
 * Stand-in for the host platform's tab page listener.
 */
package kd.bos.form.control.events;

public interface TabSelectListener {
    void tabSelected(TabSelectEvent event);
}
