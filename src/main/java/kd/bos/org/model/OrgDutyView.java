/*
 * An organization's place in one view: its parent and view properties (sortcode, sortnumber).
 */
package kd.bos.org.model;

import java.util.Map;

public class OrgDutyView {
    private Long parentId;
    private Map<String, Object> propertyMap;

    public Long getParentId() {
        return parentId;
    }

    public void setParentId(Long parentId) {
        this.parentId = parentId;
    }

    public Map<String, Object> getPropertyMap() {
        return propertyMap;
    }

    public void setPropertyMap(Map<String, Object> propertyMap) {
        this.propertyMap = propertyMap;
    }
}
