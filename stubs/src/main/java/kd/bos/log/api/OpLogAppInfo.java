/*
 * Stand-in for the host platform's operation log entry.
 */
package kd.bos.log.api;

import java.util.Date;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

public class OpLogAppInfo {
    private Long userID;
    private long orgID;
    private Date opTime;
    private String opKey;
    private MultiLangEnumBridge opName;
    private MultiLangEnumBridge opDesc;
    private String bizObjID;
    private String bizAppID;
    private String clientType;
    private String clientIP;

    public void setUserID(Long userID) {
        this.userID = userID;
    }

    public void setOrgID(long orgID) {
        this.orgID = orgID;
    }

    public void setOpTime(Date opTime) {
        this.opTime = opTime;
    }

    public void setOpName(String opKey, MultiLangEnumBridge opName) {
        this.opKey = opKey;
        this.opName = opName;
    }

    public void setOpDesc(MultiLangEnumBridge opDesc) {
        this.opDesc = opDesc;
    }

    public void setBizObjID(String bizObjID) {
        this.bizObjID = bizObjID;
    }

    public void setBizAppID(String bizAppID) {
        this.bizAppID = bizAppID;
    }

    public void setClientType(String clientType) {
        this.clientType = clientType;
    }

    public void setClientIP(String clientIP) {
        this.clientIP = clientIP;
    }

    public String getOpKey() {
        return opKey;
    }

    public String getBizObjID() {
        return bizObjID;
    }

    @Override
    public String toString() {
        // Fields are joined by spaces, user and org as "userID@orgID"; a null operation name or
        // description prints as empty text.
        return opKey + " " + bizObjID + " " + bizAppID + " " + userID + "@" + orgID + " " + opTime + " "
                + (opName == null ? "" : opName.loadKDString()) + " " + (opDesc == null ? "" : opDesc.loadKDString()) + " " + clientType + " " + clientIP;
    }
}
