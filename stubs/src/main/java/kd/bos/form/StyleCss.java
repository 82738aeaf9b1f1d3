/*
 * Stand-in for the host platform's inline style of an opened form (the stand-in has no client to style).
 */
package kd.bos.form;

public class StyleCss {
}
