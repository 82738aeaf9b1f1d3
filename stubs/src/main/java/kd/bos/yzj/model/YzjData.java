/*
 * Stand-in for the remote directory's answer to a read: success, the records, or why it failed.
 */
package kd.bos.yzj.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class YzjData {
    private boolean success = true;
    private String msg;
    private final List<Map<String, Object>> dataList = new ArrayList<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public List<Map<String, Object>> getDataList() {
        return dataList;
    }
}
