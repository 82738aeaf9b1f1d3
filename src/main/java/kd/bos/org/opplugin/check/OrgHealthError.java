/*
 * One health error of an org as the check records it and the repair reads it back: t the error
 * type (OrgHealthErrorType), k the view or business type it concerns (null for the whole org), l
 * the language. Its text is its JSON, with short keys to fit the history field.
 */
package kd.bos.org.opplugin.check;

import kd.bos.dataentity.serialization.SerializationUtils;

public class OrgHealthError {

    private int t;
    private Long k;
    private String l;

    public OrgHealthError() {
    }

    public OrgHealthError(int t) {
        this.t = t;
    }

    public OrgHealthError(int t, long k) {
        this.t = t;
        this.k = k;
    }

    public int getT() {
        return t;
    }

    public void setT(int t) {
        this.t = t;
    }

    public Long getK() {
        return k;
    }

    public void setK(Long k) {
        this.k = k;
    }

    public String getL() {
        return l;
    }

    public void setL(String l) {
        this.l = l;
    }

    @Override
    public String toString() {
        return SerializationUtils.toJsonString(this);
    }
}
