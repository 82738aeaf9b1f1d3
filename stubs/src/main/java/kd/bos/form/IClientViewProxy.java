/*
 * Stand-in for the host platform's client proxy: the properties it sets on the client's controls.
 */
package kd.bos.form;

public interface IClientViewProxy {
    void setFieldProperty(String key, String property, Object value);

    void addAction(String action, Object param);
}
