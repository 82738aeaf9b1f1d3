/*
 * Stand-in for the host platform's mobile list plugin base: the same list events.
 */
package kd.bos.list.plugin;

public abstract class AbstractMobListPlugin extends AbstractListPlugin {
}
