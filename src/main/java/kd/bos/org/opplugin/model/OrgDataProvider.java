/*
 * The stored data an organization operation reads: view schemas, business types, languages, the
 * root org, corporate orgs and org patterns. Each is read once per operation.
 */
package kd.bos.org.opplugin.model;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.base.utils.BaseUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

public class OrgDataProvider {
    private Map<Object, DynamicObject> viewDynamicObjectMap;
    private Map<Object, DynamicObject> bizMap;
    private Map<String, String> languageNameMap;
    private Set<Long> corporateOrgIds;

    public Map<Object, DynamicObject> getViewDynamicObjectMap() {
        if (viewDynamicObjectMap == null) {
            viewDynamicObjectMap = BusinessDataServiceHelper.loadFromCache("bos_org_viewschema",
                    "id,name,number,isdefault,treetype,treetypeid", null);
        }
        return viewDynamicObjectMap;
    }

    public Map<Object, DynamicObject> getBizMap() {
        if (bizMap == null) {
            bizMap = BusinessDataServiceHelper.loadFromCache("bos_org_biz", null);
        }
        return bizMap;
    }

    public Map<String, String> getLanguageNameMap() {
        if (languageNameMap == null) {
            languageNameMap = BaseUtils.getEnableLangMap();
        }
        return languageNameMap;
    }

    public long getRootOrgId() {
        return OrgUnitServiceHelper.getRootOrgId();
    }

    /** The corporations (orgs whose pattern is of type 1 or 2); callers add to it as they assign one. */
    public Set<Long> getCorporateOrgIds() {
        if (corporateOrgIds == null) {
            corporateOrgIds = new HashSet<>();
            for (DynamicObject row : QueryServiceHelper.query("bos_org", "id",
                    new QFilter[] {new QFilter("orgpattern.patterntype", "in", new String[] {"1", "2"})})) {
                corporateOrgIds.add(row.getLong("id"));
            }
        }
        return corporateOrgIds;
    }

    public DynamicObject getPatternObject(long patternId, DynamicObject orgObj) {
        return BusinessDataServiceHelper.loadSingleFromCache(patternId, "bos_org_pattern");
    }
}
