/*
 * The base of the remote directory fetchers: the configuration they read with, and the map a
 * failed read gives ("success" false, "msg" the directory's reason).
 */
package kd.bos.org.yunzhijia.diff.impl;

import java.util.HashMap;
import java.util.Map;

import kd.bos.yzj.model.YzjConfig;
import kd.bos.yzj.model.YzjData;

public abstract class GetYzjDataImpl {

    protected YzjConfig yzjConfig;

    public GetYzjDataImpl() {
    }

    public GetYzjDataImpl(YzjConfig yzjConfig) {
        this.yzjConfig = yzjConfig;
    }

    public abstract Map<String, Object> getBizData();

    public Map<String, Object> getErrorDataMap(YzjData yzjData) {
        Map<String, Object> errorMap = new HashMap<>(2);
        errorMap.put("success", Boolean.FALSE);
        errorMap.put("msg", yzjData.getMsg());
        return errorMap;
    }
}
