/*
 * Stand-in for the host platform's loading mask: the work runs at once, in the same request.
 */
package kd.bos.base.utils.msg;

import kd.bos.form.IFormView;

public class BaseMessageUtils {
    public static void showLoading(IFormView view, Runnable work) {
        work.run();
    }

    public static void showLoading(IFormView view, String message, Runnable work) {
        work.run();
    }
}
