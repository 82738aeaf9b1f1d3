/*
 * Stand-in for the host platform's operation log: entries are kept in memory.
 */
package kd.bos.servicehelper.log;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.log.api.OpLogAppInfo;

public class LogServiceHelper {
    private static final List<Object> LOGS = new ArrayList<>();

    public static synchronized void addLog(OpLogAppInfo info) {
        LOGS.add(info);
    }

    public static synchronized void addLog(IFormView view, String opName, String opDesc) {
        LOGS.add(opName + " " + opDesc);
    }

    /** The entries written so far. */
    public static synchronized List<Object> getLogs() {
        return new ArrayList<>(LOGS);
    }

    public static synchronized void clear() {
        LOGS.clear();
    }
}
