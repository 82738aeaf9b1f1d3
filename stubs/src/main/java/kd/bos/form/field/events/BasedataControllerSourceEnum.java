/*
 * Stand-in for the host platform's callers of base-data controllers.
 */
package kd.bos.form.field.events;

public enum BasedataControllerSourceEnum {
    F7, LIST
}
