/*
 * Stand-in for the host platform's user message helper: answers the message key and its arguments.
 */
package kd.bos.base.utils.msg;

import kd.bos.dataentity.resource.ResManager;

public class UserMessage {
    public static String getMessage(String key, Object... args) {
        return ResManager.format(key, args);
    }
}
