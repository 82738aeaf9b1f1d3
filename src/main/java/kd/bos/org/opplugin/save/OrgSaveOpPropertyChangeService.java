/*
 * Normalises org entities being saved and sorts their recorded change data into the buckets of
 * changedDataMap for later save steps. entityConversion cleans each org's structure rows and
 * derives business-org flags from the views of the remaining rows. For new orgs it records the Yzj
 * id and time zone, then trims change data to orgs in this batch. filterPropertyChangedData then
 * walks that trimmed data, filling the propertyChanged, viewChanged, leafChanged, yzjChanged and
 * timezoneChanged buckets. These buckets are fetched from changedDataMap by key and only written
 * into here, so they must already be present when execute runs.
 */
package kd.bos.org.opplugin.save;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.org.opplugin.model.OrgChangeData;
import kd.bos.org.opplugin.model.OrgOpContext;
import kd.bos.org.utils.OrgUtils;

/**
 * <h3> 行政组织保存操作属性变更服务类</h3>
 * <p>该类用于调整行政组织保存操作数据属性变更事件相关属性信息</p>
 */
public class OrgSaveOpPropertyChangeService extends AbstractOrgSaveOpService {

    public OrgSaveOpPropertyChangeService(OrgOpContext orgOpContext, DynamicObject[] dataEntities) {
        this(orgOpContext, dataEntities, new HashMap<>(8));
    }

    public OrgSaveOpPropertyChangeService(OrgOpContext orgOpContext, DynamicObject[] dataEntities, Map<String, Object> changedDataMap) {
        super(orgOpContext, dataEntities, changedDataMap);
    }

    @Override
    public void execute() {
        // Conversion must come first: it removes change data of orgs outside the batch, so the
        // filter step only fills buckets for this batch.
        entityConversion();
        filterPropertyChangedData();
    }

    /**
     * 实体对象转换：
     * 1、设置业务组织属性；
     * 2、提取新增组织的云之家组织ID和时区；
     * 3、移除非本次操作组织的变更数据。
     */
    private void entityConversion() {
        int count = dataEntities.length;
        List<String> allBizProperties = getAllBizProperties();
        Map<Object, DynamicObject> viewDynamicObjectMap = orgOpContext.getDataProvider().getViewDynamicObjectMap();
        List<Long> orgIds = new ArrayList<>(count);
        Map<Long, String> orgYzjOrgIdMap = (Map<Long, String>) changedDataMap.get("yzjChanged");
        Map<Long, Long> timezoneMap = (Map<Long, Long>) changedDataMap.get("timezoneChanged");
        for (DynamicObject orgObj : dataEntities) {
            long id = orgObj.getLong("id");
            orgIds.add(id);

            setBizProperty(orgObj, allBizProperties, viewDynamicObjectMap);

            // Only new orgs take their Yzj id and time zone straight from the entity; loaded orgs
            // get them from their change data in filterOrgChangeData.
            if (!orgObj.getDataEntityState().getFromDatabase()) {
                String yzjOrgId = orgObj.getString("fyzjorgid");
                if (StringUtils.isNotBlank(yzjOrgId)) {
                    orgYzjOrgIdMap.put(id, yzjOrgId);
                }
                DynamicObject timeZoneObj = orgObj.getDynamicObject("timezone");
                if (timeZoneObj != null) {
                    // The time zone's primary key is cast to Long, so it must be a Long.
                    timezoneMap.put(id, (Long) timeZoneObj.getPkValue());
                }
            }
        }

        Map<Long, Map<String, Map<String, Map<Long, Map<String, OrgChangeData>>>>> data = changeDataProvider.getData();
        // Change data is keyed by org id; entries for orgs not saved in this batch are dropped.
        data.keySet().removeIf(k -> !orgIds.contains(k));
        orgIds.clear();
    }

    /**
     * 获取所有业务组织属性集合
     *
     * @return 业务组织属性集合
     */
    private List<String> getAllBizProperties() {
        // Collects each business entry's propertyname that exists as a property on the org type.
        // The type is taken from dataEntities[0], so the array must be non-empty and all entities
        // are assumed to share that type.
        Map<Object, DynamicObject> bizMap = orgOpContext.getDataProvider().getBizMap();
        List<String> allBizProperties = new ArrayList<>(bizMap.size());
        DataEntityPropertyCollection orgProperties = dataEntities[0].getDynamicObjectType().getProperties();
        for (Map.Entry<Object, DynamicObject> entry : bizMap.entrySet()) {
            String propertyName = entry.getValue().getString("propertyname");
            if (StringUtils.isNotBlank(propertyName) && orgProperties.get(propertyName) != null) {
                allBizProperties.add(propertyName);
            }
        }
        return allBizProperties;
    }

    /**
     * 设置业务组织属性
     *
     * @param orgObj      行政组织单据对象
     * @param allBizProperties   所有组织属性
     * @param viewDynamicObjectMap 组织视图基础资料集合
     */
    private void setBizProperty(DynamicObject orgObj, List<String> allBizProperties, Map<Object, DynamicObject> viewDynamicObjectMap) {
        // Walks the org's structure rows. It drops rows whose view is empty or missing from
        // viewDynamicObjectMap, sets each remaining view's business property to true, and sets
        // isbizorg if any view's treetypeid is a business org. Every other known business property
        // is reset to false. For loaded orgs it also adjusts the freeze state of the view-17 row
        // and, for corporations, sets the belonging corporation.
        boolean isBizOrg = false;
        DynamicObjectCollection structureCol = orgObj.getDynamicObjectCollection("structure");
        List<String> checkedBizProperties = new ArrayList<>(structureCol.size());
        String yzjOrgId = orgObj.getString("fyzjorgid");
        Iterator<DynamicObject> iterator = structureCol.iterator();
        boolean fromDatabase = orgObj.getDataEntityState().getFromDatabase();
        // Only loaded orgs can count as corporations here; new orgs never trigger the view-17
        // toggle or setBelongCorporation.
        boolean isBaseCorporation = fromDatabase && OrgUtils.isCorporation(orgObj);
        while (iterator.hasNext()) {
            DynamicObject structureObj = iterator.next();
            DynamicObject structureViewObj = structureObj.getDynamicObject("view");
            if (structureViewObj == null) {
                // Removing through the iterator lets the loop carry on over the same collection.
                iterator.remove();
                continue;
            }
            DynamicObject viewObj = viewDynamicObjectMap.get(structureViewObj.getPkValue());
            if (viewObj == null) {
                iterator.remove();
                continue;
            }
            DynamicObject bizObj = viewObj.getDynamicObject("treetypeid");
            if (bizObj == null) {
                // A row whose view has no treetypeid is kept, but it sets no property and does not
                // receive the Yzj id.
                continue;
            }
            if (!isBizOrg) {
                isBizOrg = OrgUtils.isBizOrg(bizObj);
            }
            String propertyName = bizObj.getString("propertyname");
            if (StringUtils.isNotBlank(propertyName)) {
                checkedBizProperties.add(propertyName);
                orgObj.set(propertyName, Boolean.TRUE);
            }
            // Every kept row with a treetypeid gets the org's current Yzj id, including a blank
            // one.
            structureObj.set("yzjorgid", yzjOrgId);
            if (fromDatabase && Objects.equals(17L, viewObj.getLong("id"))) {
                boolean beforeFreezeStatus = structureObj.getBoolean("isfreeze");
                // The row's isfreeze is flipped only when it equals isBaseCorporation, so it ends
                // opposite to it. A corporation with a frozen row is unfrozen and its sealuptime
                // cleared. A non-corporation with an unfrozen row is frozen and stamped with the
                // current time.
                if (Objects.equals(beforeFreezeStatus, isBaseCorporation)) {
                    structureObj.set("isfreeze", !beforeFreezeStatus);
                    structureObj.set("sealuptime", beforeFreezeStatus ? null : new Date());
                }
            }
        }
        orgObj.set("isbizorg", isBizOrg);
        // Business properties that no kept row confirmed are set to false, so a view removed from
        // the rows also clears its flag.
        for (String propertyName : allBizProperties) {
            if (!checkedBizProperties.contains(propertyName)) {
                orgObj.set(propertyName, Boolean.FALSE);
            }
        }
        if (isBaseCorporation) {
            OrgUtils.setBelongCorporation(orgObj);
        }
    }

    /**
     * 过滤变更数据信息：
     * 1、缓存编码或名称变更、上级变更的组织视图变更数据；
     * 2、提取云之家组织ID和时区的变更数据。
     */
    private void filterPropertyChangedData() {
        // Change data is nested as org id, then section ("org" or "structure"), then change kind,
        // then view id, then property name.
        Map<Long, Map<String, Map<String, Map<Long, Map<String, OrgChangeData>>>>> data = changeDataProvider.getData();
        for (Map.Entry<Long, Map<String, Map<String, Map<Long, Map<String, OrgChangeData>>>>> dataEntry : data.entrySet()) {
            long id = dataEntry.getKey();
            Map<String, Map<String, Map<Long, Map<String, OrgChangeData>>>> dataMap = dataEntry.getValue();
            filterOrgChangeData(id, dataMap);
            filterStructureChangeData(id, dataMap);
        }
    }

    private void filterOrgChangeData(long id, Map<String, Map<String, Map<Long, Map<String, OrgChangeData>>>> dataMap) {
        Map<String, Map<Long, Map<String, OrgChangeData>>> orgMap = dataMap.get("org");
        if (orgMap == null) {
            return;
        }
        Map<Long, Map<String, OrgChangeData>> viewMap = orgMap.get("property");
        if (viewMap == null) {
            return;
        }
        Map<Long, Map<Long, Map<String, OrgChangeData>>> orgViewPropertyChangedMap = (Map<Long, Map<Long, Map<String, OrgChangeData>>>) changedDataMap.get("propertyChanged");
        // Under the org section, the view key 0 holds the org's own property changes.
        Map<String, OrgChangeData> proMap = viewMap.get(0L);
        OrgChangeData timeZoneChangeData = proMap.get("timezone");
        if (timeZoneChangeData != null) {
            Map<Long, Long> timezoneMap = (Map<Long, Long>) changedDataMap.get("timezoneChanged");
            // A time-zone change writes its new value into timezoneChanged, replacing any value
            // recorded during conversion.
            timezoneMap.put(id, (Long) timeZoneChangeData.getNewValue());
        }
        // When neither number nor name changed, the org is not added to propertyChanged. The only
        // thing kept is a non-blank new Yzj id, and only for orgs whose fisadministrative flag is
        // true and whose entity is in the data-entity map.
        if (!proMap.containsKey("number") && !proMap.containsKey("name")) {
            ExtendedDataEntity dataEntity = orgOpContext.getDataEntityMap().get(id);
            if (dataEntity == null) {
                return;
            }
            Map<Long, String> orgYzjOrgIdMap = (Map<Long, String>) changedDataMap.get("yzjChanged");
            DynamicObject orgObj = dataEntity.getDataEntity();
            if (orgObj.getBoolean("fisadministrative")) {
                OrgChangeData yzjOrgIdChangeData = proMap.get("fyzjorgid");
                if (yzjOrgIdChangeData != null && StringUtils.isNotBlank(yzjOrgIdChangeData.getNewValue())) {
                    orgYzjOrgIdMap.put(id, yzjOrgIdChangeData.getNewValue().toString());
                }
            }
            return;
        }
        // A number or name change records the whole view map for this org in propertyChanged.
        orgViewPropertyChangedMap.put(id, viewMap);
    }

    private void filterStructureChangeData(long id, Map<String, Map<String, Map<Long, Map<String, OrgChangeData>>>> dataMap) {
        Map<String, Map<Long, Map<String, OrgChangeData>>> structureMap = dataMap.get("structure");
        if (structureMap == null) {
            return;
        }
        Map<Long, Map<Long, Map<String, OrgChangeData>>> orgViewDeletedMap = (Map<Long, Map<Long, Map<String, OrgChangeData>>>) changedDataMap.get("viewChanged");
        Map<Long, Map<Long, Map<String, OrgChangeData>>> orgViewPropertyChangedMap = (Map<Long, Map<Long, Map<String, OrgChangeData>>>) changedDataMap.get("propertyChanged");
        Map<Long, Set<Long>> viewOrgMap = (Map<Long, Set<Long>>) changedDataMap.get("leafChanged");
        // Property and add changes feed propertyChanged, while delete changes feed viewChanged;
        // all three also update leafChanged.
        filterStructureChangeData(id, structureMap.get("property"), orgViewPropertyChangedMap, viewOrgMap);
        filterStructureChangeData(id, structureMap.get("add"), orgViewPropertyChangedMap, viewOrgMap);
        filterStructureChangeData(id, structureMap.get("delete"), orgViewDeletedMap, viewOrgMap);
    }

    /**
     * Only views whose changes include viewparent matter. For those, the whole view map is stored
     * under the org id, so a later call for the same org replaces an earlier entry. Both old and
     * new parent ids are added to leafChanged for that view. If org 9 moves from parent 100 to 200
     * in view 5, leafChanged[5] gains 100 and 200.
     */
    private void filterStructureChangeData(long id, Map<Long, Map<String, OrgChangeData>> viewMap, Map<Long, Map<Long, Map<String, OrgChangeData>>> propertyChangedMap,
                                           Map<Long, Set<Long>> viewOrgMap) {
        if (viewMap == null) {
            return;
        }
        for (Map.Entry<Long, Map<String, OrgChangeData>> viewEntry : viewMap.entrySet()) {
            OrgChangeData parentChange = viewEntry.getValue().get("viewparent");
            if (parentChange == null) {
                continue;
            }
            propertyChangedMap.put(id, viewMap);
            Set<Long> updatedLeafOrgIds = viewOrgMap.computeIfAbsent(viewEntry.getKey(), v -> new HashSet<>(64));
            // A null old parent, as when a row is added, adds nothing for that side.
            if (parentChange.getOldValue() != null) {
                updatedLeafOrgIds.add((Long) parentChange.getOldValue());
            }
            if (parentChange.getNewValue() != null) {
                updatedLeafOrgIds.add((Long) parentChange.getNewValue());
            }
        }
    }
}
