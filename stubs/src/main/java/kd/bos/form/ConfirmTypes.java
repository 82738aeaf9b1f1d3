/*
 * Stand-in for the host platform's kinds of confirmation.
 */
package kd.bos.form;

public enum ConfirmTypes {
    Default, Save, Delete
}
