/*
 * Base of the steps of an organization save. The steps share changedDataMap, whose five buckets
 * are seeded here: yzjChanged (org id -> remote id), timezoneChanged (org id -> time zone id),
 * propertyChanged and viewChanged (org id -> view id -> property -> change) and leafChanged
 * (view id -> parent org ids whose leaf flag may change).
 */
package kd.bos.org.opplugin.save;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.org.opplugin.model.OrgChangeDataProvider;
import kd.bos.org.opplugin.model.OrgOpContext;

public abstract class AbstractOrgSaveOpService {

    protected final OrgOpContext orgOpContext;
    protected final DynamicObject[] dataEntities;
    protected final Map<String, Object> changedDataMap;
    protected final OrgChangeDataProvider changeDataProvider;

    protected AbstractOrgSaveOpService(OrgOpContext orgOpContext, DynamicObject[] dataEntities, Map<String, Object> changedDataMap) {
        this.orgOpContext = orgOpContext;
        this.dataEntities = dataEntities;
        this.changedDataMap = changedDataMap;
        this.changeDataProvider = orgOpContext.getChangeDataProvider();
        for (String bucket : new String[] {"yzjChanged", "timezoneChanged", "propertyChanged", "viewChanged", "leafChanged"}) {
            changedDataMap.putIfAbsent(bucket, new HashMap<>());
        }
    }

    public abstract void execute();
}
