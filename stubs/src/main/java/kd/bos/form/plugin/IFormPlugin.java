/*
 * Stand-in for the host platform's form plugin type.
 */
package kd.bos.form.plugin;

public interface IFormPlugin {
}
