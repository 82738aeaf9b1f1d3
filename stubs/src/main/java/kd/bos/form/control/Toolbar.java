/*
 * Stand-in for the host platform's toolbar.
 */
package kd.bos.form.control;

/** Its item click listeners are those every control (a tab as well) may have. */
public class Toolbar extends Control {
}
