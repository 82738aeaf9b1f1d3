/*
 * Stand-in for the host platform's request context: one in-process user, organization and locale.
 */
package kd.bos.context;

import kd.bos.lang.Lang;

public class RequestContext {
    private static final RequestContext CURRENT = new RequestContext();
    private long currUserId = 1L;
    private long orgId = 100000L;
    private Lang lang = Lang.zh_CN;

    public static RequestContext get() {
        return CURRENT;
    }

    public String getUserId() {
        return String.valueOf(currUserId);
    }

    public String getClient() {
        return "web";
    }

    /**
     * A fixed address in this stub; the platform gives the IP the current user logged in from.
     */
    public String getLoginIP() {
        return "127.0.0.1";
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public Lang getLang() {
        return lang;
    }

    public void setLang(Lang lang) {
        this.lang = lang;
    }
}
