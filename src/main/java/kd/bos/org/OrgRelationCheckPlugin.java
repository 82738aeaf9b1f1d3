/*
 * Lets a user inspect the organization relations declared on an entity's org fields, and see which
 * organizations one of them yields. Choosing an entity reads its runtime metadata and fills the
 * relation list with one row per relation item, in field-key order, storing each item as JSON.
 * Clicking a relation row, or changing "fromorg", rebuilds that item from JSON. It then points the
 * "toorg" field's relation at the form's own "fromorg" field and lists the organizations the
 * relation returns for the chosen from-org. The selected relation row is shared state: both F7
 * pickers read their org function type from it, and every refresh clears the dependent entries
 * first.
 */
package kd.bos.org;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.org.OrgRelationItem;
import kd.bos.entity.property.org.OrgRelationItemDirect;
import kd.bos.entity.property.org.OrgRelationItemOrg;
import kd.bos.entity.property.org.OrgRelationItemType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.field.OrgEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.AbstractElement;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.BillEntity;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.EntryEntity;
import kd.bos.metadata.entity.SubEntryEntity;
import kd.bos.metadata.entity.businessfield.OrgField;
import kd.bos.org.controller.filter.OrgRelationFilter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Description: 组织关系
 */
public class OrgRelationCheckPlugin extends AbstractFormPlugin implements BeforeF7SelectListener, RowClickEventListener {

    // 实体对象
    private static final String ENTITY_OBJ = "entityobj";
    // 关系列表
    private static final String RELATION_TYPE_ENTRY = "relationtypeentry";
    // 关系关联组织
    private static final String TO_ORG_ENTRY = "toorgentry";

    /**
     * Both org pickers share one beforeF7Select handler, which tells them apart by property name;
     * only row clicks on the relation list drive the related-org refresh.
     */
    @Override
    public void registerListener(EventObject event) {
        super.registerListener(event);

        // 目标组织
        OrgEdit fromOrg = this.getControl("fromorg");
        fromOrg.addBeforeF7SelectListener(this);

        // 关系组织
        OrgEdit toOrg = this.getControl("toorg");
        toOrg.addBeforeF7SelectListener(this);

        // 关系列表单击监听
        EntryGrid leftEntry = this.getControl(RELATION_TYPE_ENTRY);
        if (leftEntry != null) {
            leftEntry.addRowClickListener(this);
        }

        // 工具栏
        addItemClickListeners("toolbarap");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // Only the refresh toolbar button rebuilds the form; other toolbar items are ignored here.
        if ("tblrefresh".equals(evt.getItemKey())) {
            refreshAll();
        }
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        Object source = evt.getSource();
        // Row clicks from any other grid are ignored, so only the relation list drives refreshOrg.
        if (source instanceof EntryGrid) {
            String evtKey = ((EntryGrid) source).getKey();
            // 关系列表行单击 - 刷新组织
            if (RELATION_TYPE_ENTRY.equals(evtKey)) {
                refreshOrg(evt.getRow());
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        // Changing the entity rebuilds everything; changing "fromorg" re-runs refreshOrg for the
        // selected row, and a -1 index when nothing is selected just clears the dependent data.
        String name = args.getProperty().getName();
        // 实体对象变化
        if (ENTITY_OBJ.equals(name)) {
            refreshAll();
        } else if ("fromorg".equals(name)) {
            // 目标组织变化
            refreshOrg(getSelectedRowIndex());
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String name = event.getProperty().getName();
        // The from-org picker is limited by the selected row's "fromtype"; the to-org picker also
        // needs a from-org first, because its relation is evaluated against that organization.
        if ("fromorg".equals(name)) {
            // 设置组织功能起始类型
            setOrgFuncId(event, "fromtype");
        } else if ("toorg".equals(name)) {
            // 关系组织 - 是否先选择目标组织
            if (getModel().getValue("fromorg") == null) {
                this.getView().showTipNotification(ResManager.getKDString("OrgRelationCheckPlugin_0",
                        "bos-org-formplugin", new Object[0]));
                // Cancelling stops the F7 list from opening at all.
                event.setCancel(true);
                return;
            }
            // 设置组织功能目标类型
            setOrgFuncId(event, "totype");
        }
    }

    /**
     * 刷新全部
     */
    private void refreshAll() {
        // Captions go back to their default texts, because refreshOrgPropRelation replaces them
        // with row-specific ones.
        OrgEdit orgEdit = this.getControl("toorg");
        orgEdit.setCaption(new LocaleString(ResManager.getKDString("OrgRelationCheckPlugin_9", "bos-org-formplugin", new Object[0])));
        OrgEdit fromOrgEdit = this.getControl("fromorg");
        fromOrgEdit.setCaption(new LocaleString(ResManager.getKDString("OrgRelationCheckPlugin_10", "bos-org-formplugin", new Object[0])));

        // 清理原有组织关系列表数据
        getModel().deleteEntryData(RELATION_TYPE_ENTRY);
        // 清理关联组织列表
        getModel().deleteEntryData(TO_ORG_ENTRY);
        // 清空目标组织
        getModel().setValue("toorg", null);

        // 实体对象
        DynamicObject entityObj = (DynamicObject) getModel().getValue(ENTITY_OBJ);
        // With no entity chosen, both lists stay empty after the clearing above.
        if (entityObj != null) {
            readOrgRelation(entityObj);
        }
    }

    /**
     * 读取组织关系表
     * @param entityObj 实体对象
     */
    private void readOrgRelation(DynamicObject entityObj) {
        // The entity's primary key serves as the id for reading its runtime metadata, and it is
        // also filled into the message when nothing is found.
        String entityId = entityObj.getPkValue().toString();
        EntityMetadata runtimeMeta = MetadataDao.readRuntimeMeta(entityId, MetaCategory.Entity);
        if (runtimeMeta == null) {
            this.getView().showTipNotification(String.format(ResManager.getKDString("OrgRelationCheckPlugin_3", "bos-org-formplugin", new Object[0]), entityId));
            return;
        }

        List<EntityItem<?>> items = runtimeMeta.getItems();
        if (CollectionUtils.isEmpty(items)) {
            this.getView().showTipNotification(String.format(ResManager.getKDString("OrgRelationCheckPlugin_4", "bos-org-formplugin", new Object[0]), entityId));
            return;
        }
        // The item count is only an upper-bound capacity for the set of relation type numbers.
        int count = items.size();

        // 排序: map - 组织属性字段 : 组织关系List
        Map<OrgField, List<OrgRelationItem>> orgRelationMap = new TreeMap<>(Comparator.comparing(AbstractElement::getKey));

        // 组织关系对象
        Set<String> relationTypeNumberList = new HashSet<>(count);
        // The TreeMap orders fields by key, so rows come out sorted by field key regardless of
        // metadata order; only OrgField items are considered.
        for (EntityItem item : items) {
            if (item instanceof OrgField) {
                OrgField orgField  = (OrgField) item;
                List<OrgRelationItem> orgRelation = orgField.getOrgRelation();
                // Fields with no relations never get a map entry, so they produce no rows.
                if (CollectionUtils.isEmpty(orgRelation)) {
                    continue;
                }
                // 放入组织Map
                orgRelationMap.computeIfAbsent(orgField, v -> new ArrayList<>()).addAll(orgRelation);
                // 提取关系number
                for (OrgRelationItem relationItem : orgRelation) {
                    OrgRelationItemType relationItemType = relationItem.getType();
                    relationTypeNumberList.add(relationItemType.getNumber());
                }
            }
        }
        // An entity whose org fields declare no relations leaves the list empty without any
        // notification.
        if (CollectionUtils.isEmpty(orgRelationMap)) {
            return;
        }
        // 获取组织关系类型
        Map<String, DynamicObject> relationIdMap = getRelationType(relationTypeNumberList);
        // 获取组织类型
        Map<String, DynamicObject> bizIdMap = getBiz();

        // 添加到关系表格
        for (Map.Entry<OrgField, List<OrgRelationItem>> entry : orgRelationMap.entrySet()) {

            OrgField orgField = entry.getKey();
            List<OrgRelationItem> orgRelationItemList = entry.getValue();

            for (OrgRelationItem relationItem : orgRelationItemList) {

                // Every relation item becomes its own row, so a field with three relations yields
                // three consecutive rows.
                int index = getModel().createNewEntryRow(RELATION_TYPE_ENTRY);

                OrgRelationItemType relationItemType = relationItem.getType();
                // The whole item is kept as JSON so refreshOrg can rebuild it later from the row
                // without reading metadata again.
                getModel().setValue("relationitem", SerializationUtils.toJsonString(relationItem), index);
                // Lookups by number yield null when the relation type number has no matching
                // record, leaving the cell empty.
                getModel().setValue("relationtype", relationIdMap.get(relationItemType.getNumber()), index);
                OrgRelationItemDirect direct = relationItem.getDirect();
                // The direction index stored here is the value the branch below compares with
                // "fromorg".
                getModel().setValue("direct",direct.getIndex(), index);
                getModel().setValue("directname",direct.getDisplay(), index);

                OrgRelationItemOrg org = relationItem.getOrg();
                // "tofieldname" describes the field that owns the relation, while "fromfieldname"
                // describes the field the relation's org id points to; an unknown id gives an
                // empty name.
                getModel().setValue("tofieldname", getOrgDisplayName(runtimeMeta, orgField), index);
                getModel().setValue("fromfieldname", getOrgDisplayName(runtimeMeta, runtimeMeta.getItemById(org.getId())), index);

                // 判断方向
                if ("fromorg".equals(direct.getIndex())) {
                    // For direction "fromorg" the relation type's from/to types are swapped into
                    // the row. For example, a type with from-type A and to-type B gives row totype
                    // A and fromtype B; other directions keep B and A. These columns later
                    // restrict the F7 pickers.
                    getModel().setValue("totype", bizIdMap.get(relationItemType.getFromtype()), index);
                    getModel().setValue("fromtype", bizIdMap.get(relationItemType.getTotype()), index);
                } else {
                    getModel().setValue("totype", bizIdMap.get(relationItemType.getTotype()), index);
                    getModel().setValue("fromtype", bizIdMap.get(relationItemType.getFromtype()), index);
                }
            }
        }
    }

    /**
     * Builds a label of the field key in parentheses, then a prefix for the container, then the
     * field name. A missing or bill-header parent gets the header prefix, a subentry and an entry
     * get their own prefixes, and any other parent gets none. A null item returns an empty string.
     */
    private String getOrgDisplayName(EntityMetadata runtimeMeta, EntityItem item) {
        String orgDisplayName = "";
        if (item == null) {
            return orgDisplayName;
        }
        EntityItem<?> parentItem = runtimeMeta.getItemById(item.getParentId());
        if (parentItem == null || parentItem instanceof BillEntity) {
            orgDisplayName = ResManager.getKDString("OrgRelationCheckPlugin_5", "bos-org-formplugin", new Object[0]);
        } else if (parentItem instanceof SubEntryEntity) {
            orgDisplayName = ResManager.getKDString("OrgRelationCheckPlugin_6", "bos-org-formplugin", new Object[0]);
        } else if (parentItem instanceof EntryEntity) {
            orgDisplayName = ResManager.getKDString("OrgRelationCheckPlugin_7", "bos-org-formplugin", new Object[0]);
        }
        return String.format("(%s)%s", item.getKey(), orgDisplayName + item.getName());
    }
    
    /**
     * 获取组织关系类型
     */
    private Map<String, DynamicObject> getRelationType(Set<String> numberList) {
        // Loads the relation types whose numbers were collected and re-keys them by number for the
        // per-row lookups; an empty result returns an empty map, so every lookup gives null.
        Map<String, DynamicObject> numberObjMap = new HashMap<>(numberList.size());

        QFilter numberFilter = new QFilter("number", "in", numberList);
        QFilter[] filters = new QFilter[]{numberFilter};
        Map<Object, DynamicObject> objectMap = BusinessDataServiceHelper.loadFromCache("bos_org_typerelation", filters);
        if (CollectionUtils.isEmpty(objectMap)) {
            return numberObjMap;
        }
        for (Map.Entry<Object, DynamicObject> entry : objectMap.entrySet()) {
            DynamicObject obj = entry.getValue();
            numberObjMap.put(obj.getString("number"), obj);
        }
        return numberObjMap;
    }

    /**
     * 获取组织类型列表
     */
    private Map<String, DynamicObject> getBiz() {
        // Loads every org business type, since no filter is passed, with only id, fnumber and
        // fname, keyed by fnumber to match the type numbers held on relation types.
        Map<String, DynamicObject> numberObjMap = new HashMap<>(64);

        Map<Object, DynamicObject> objectMap = BusinessDataServiceHelper.loadFromCache("bos_org_biz", "id,fnumber,fname", null);
        if (CollectionUtils.isEmpty(objectMap)) {
            return numberObjMap;
        }
        for (Map.Entry<Object, DynamicObject> entry : objectMap.entrySet()) {
            DynamicObject obj = entry.getValue();
            numberObjMap.put(obj.getString("fnumber"), obj);
        }
        return numberObjMap;
    }

    /**
     * Only the first selected row counts; -1 means no selection and is the sentinel the callers
     * check.
     */
    private int getSelectedRowIndex() {
        EntryGrid relationTypeEntry = this.getControl(RELATION_TYPE_ENTRY);
        int[] selectRows = relationTypeEntry.getSelectRows();
        if (selectRows != null && selectRows.length != 0) {
            return selectRows[0];
        }
        return -1;
    }

    /**
     * 设置指定组织类型的组织功能id
     * @param event f7事件
     * @param typeId 类型id
     */
    private void setOrgFuncId(BeforeF7SelectEvent event, String typeId) {
        // Without a selected relation row there is no type to restrict by, so the picker is
        // cancelled with a hint.
        int selectRow = getSelectedRowIndex();
        if (selectRow == -1) {
            this.getView().showTipNotification(ResManager.getKDString("OrgRelationCheckPlugin_8", "bos-org-formplugin", new Object[0]));
            event.setCancel(true);
            return;
        }
        DynamicObject bizObj = (DynamicObject) getModel().getValue(typeId, selectRow);
        // When the row's type cell is empty, no orgFuncId is set and the picker opens without this
        // restriction.
        if (bizObj != null) {
            event.getFormShowParameter().setCustomParam("orgFuncId", bizObj.getString("fnumber"));
        }
    }

    /**
     * 将数据添加到关联组织列表
     * @param rowIndex 所在行
     */
    private void refreshOrg(int rowIndex) {
        // 清空关联组织列表
        getModel().deleteEntryData(TO_ORG_ENTRY);
        // 清空目标组织
        getModel().setValue("toorg", null);

        // The clearing above always runs first, so a negative index or a blank relation still
        // leaves both dependent values empty.
        if (rowIndex < 0) {
            return;
        }

        Object relationItem = getModel().getValue("relationitem", rowIndex);
        if (StringUtils.isBlank(relationItem)) {
            return;
        }

        // Deserializing gives a fresh object, so the org changes made in refreshOrgPropRelation do
        // not alter the JSON stored in the row.
        OrgRelationItem orgRelationItem = SerializationUtils.fromJsonString(relationItem.toString(), OrgRelationItem.class);
        // 根据关系的组织关系刷新关系组织 / 目标组织 控件
        refreshOrgPropRelation(orgRelationItem, rowIndex);
        // 查询目标组织关联组织数据
        refreshRelationOrg(orgRelationItem);
    }

    /**
     * 根据关系的组织关系刷新关系组织 / 目标组织 控件
     */
    private void refreshOrgPropRelation(OrgRelationItem orgRelationItem, int rowIndex) {
        // 关系组织
        OrgEdit orgEdit = this.getControl("toorg");
        // 关系组织设置caption
        orgEdit.setCaption(new LocaleString(String.format(ResManager.getKDString("OrgRelationCheckPlugin_1", "bos-org-formplugin", new Object[0]), "-", getModel().getValue("tofieldname", rowIndex))));
        // The "toorg" property is what the platform evaluates for the relation, so the rebuilt
        // item is attached to it below.
        OrgProp orgProp = (OrgProp) orgEdit.getProperty();
        OrgRelationItemOrg org = orgRelationItem.getOrg();

        // 目标组织设置caption
        OrgEdit fromOrgEdit = this.getControl("fromorg");
        fromOrgEdit.setCaption(new LocaleString(String.format(ResManager.getKDString("OrgRelationCheckPlugin_2", "bos-org-formplugin", new Object[0]), "-", getModel().getValue("fromfieldname", rowIndex))));

        // The relation's source org is repointed from the entity's field to this form's "fromorg"
        // control: its id, key and display name. The toorg picker then resolves the relation
        // against the chosen from-org.
        org.setId(fromOrgEdit.getId());
        org.setNumber(fromOrgEdit.getKey());
        org.setName(fromOrgEdit.getProperty().getDisplayName().getLocaleValue());

        // 目标组织关系
        List<OrgRelationItem> orgRelation = new ArrayList<>(1);
        orgRelation.add(orgRelationItem);
        // This replaces any relation set on "toorg" by an earlier row click with just the current
        // item.
        orgProp.setOrgRelation(orgRelation);
    }

    /**
     * 查询目标组织关联组织数据
     */
    private void refreshRelationOrg(OrgRelationItem orgRelationItem) {
        // Without a from-org there is nothing to evaluate, so the related-org list stays empty.
        DynamicObject fromOrgObj = (DynamicObject) getModel().getValue("fromorg");
        if (fromOrgObj == null) {
            return;
        }
        // The relation's map plus the from-org primary key as "orgpkid" is handed to
        // OrgRelationFilter through a ListShowParameter that is used only to build the filter.
        Map<String, Object> mapRet = orgRelationItem.toValidMap();
        mapRet.put("orgpkid", fromOrgObj.getPkValue());
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setCustomParam("orgRelation", mapRet);
        OrgRelationFilter relationFilter = new OrgRelationFilter(listShowParameter);
        List<Long> bizRelationOrgIds = relationFilter.getOrgIds();
        if (CollectionUtils.isEmpty(bizRelationOrgIds)) {
            return;
        }
        // One row is created per returned org id, and ids are written in list order into the row
        // indexes returned by the batch call.
        int[] indexArr = getModel().batchCreateNewEntryRow(TO_ORG_ENTRY, bizRelationOrgIds.size());
        int index = 0;
        for (Long relationOrgId : bizRelationOrgIds) {
            getModel().setValue("org", relationOrgId, indexArr[index++]);
        }
    }
}
