/*
 * Stand-in for the host platform's message box callback: its id, and the plugin that receives the
 * answer (none: every plugin of the form).
 */
package kd.bos.form;

public class ConfirmCallBackListener {
    private final String callBackId;
    private final IConfirmCallBack plugin;

    public ConfirmCallBackListener(String callBackId) {
        this(callBackId, null);
    }

    public ConfirmCallBackListener(String callBackId, IConfirmCallBack plugin) {
        this.callBackId = callBackId;
        this.plugin = plugin;
    }

    public String getCallBackId() {
        return callBackId;
    }

    public IConfirmCallBack getPlugin() {
        return plugin;
    }
}
