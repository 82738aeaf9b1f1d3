/*
 * What an org tree loads: the children of one org (0 for the roots) in a view (by number or id),
 * which orgs count (frozen, disabled, the custom filters on bos_org, the org range) and how frozen
 * ones are marked.
 */
package kd.bos.org.model;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class OrgTreeParam {
    private long id;
    private String orgViewNumber;
    private long orgViewId;
    private boolean markFreeze;
    private boolean includeFreeze;
    private boolean includeDisable;
    private boolean buildRootNodeInRange;
    private String longNumber;
    private final List<QFilter> customFilterList = new ArrayList<>();
    private final List<Long> orgRangeList = new ArrayList<>();

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getOrgViewNumber() {
        return orgViewNumber;
    }

    public void setOrgViewNumber(String orgViewNumber) {
        this.orgViewNumber = orgViewNumber;
    }

    public long getOrgViewId() {
        return orgViewId;
    }

    public void setOrgViewId(long orgViewId) {
        this.orgViewId = orgViewId;
    }

    public boolean isMarkFreeze() {
        return markFreeze;
    }

    public void setMarkFreeze(boolean markFreeze) {
        this.markFreeze = markFreeze;
    }

    public boolean isIncludeFreeze() {
        return includeFreeze;
    }

    public void setIncludeFreeze(boolean includeFreeze) {
        this.includeFreeze = includeFreeze;
    }

    public boolean isIncludeDisable() {
        return includeDisable;
    }

    public void setIncludeDisable(boolean includeDisable) {
        this.includeDisable = includeDisable;
    }

    public boolean isBuildRootNodeInRange() {
        return buildRootNodeInRange;
    }

    public void setBuildRootNodeInRange(boolean buildRootNodeInRange) {
        this.buildRootNodeInRange = buildRootNodeInRange;
    }

    /** The long number of the org whose children are loaded, when the caller knows it. */
    public String getLongNumber() {
        return longNumber;
    }

    public void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
    }

    public List<QFilter> getCustomFilterList() {
        return customFilterList;
    }

    /** The orgs the tree is limited to; empty for no limit. */
    public List<Long> getOrgRangeList() {
        return orgRangeList;
    }
}
