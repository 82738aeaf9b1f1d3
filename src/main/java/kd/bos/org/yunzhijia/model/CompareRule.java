/*
 * One compare rule of the directory sync: a field of the remote record (source) and the local
 * field it corresponds to (destination), with a description.
 */
package kd.bos.org.yunzhijia.model;

public class CompareRule {
    private final String srcFld;
    private final String destFld;
    private final String desc;

    public CompareRule(String srcFld, String destFld, String desc) {
        this.srcFld = srcFld;
        this.destFld = destFld;
        this.desc = desc;
    }

    public String getSrcFld() {
        return srcFld;
    }

    public String getDestFld() {
        return destFld;
    }

    public String getDesc() {
        return desc;
    }
}
