/*
 * Stand-in for the host platform's receiver of message box answers.
 */
package kd.bos.form;

import kd.bos.form.events.MessageBoxClosedEvent;

public interface IConfirmCallBack {
    default void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
    }
}
