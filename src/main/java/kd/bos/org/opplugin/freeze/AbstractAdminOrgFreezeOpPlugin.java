/*
 * Base operation plugin for freezing or unfreezing administrative organizations; subclasses pick
 * the direction through isFreeze and supply the business validator. It loads the fields it writes,
 * adds a sort-code check limited to view 1 plus the subclass validator, and in
 * beginOperationTransaction stamps each organization's view-1 structure row with the freeze flag,
 * seal time and modifier. When the yzj config is enabled it also records each organization's yzj
 * id and copies it onto child structure rows before saving. currentUserId and currentTime are set
 * at the start of the transaction and read by the helpers, so the helpers only work after that
 * point.
 */
package kd.bos.org.opplugin.freeze;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.org.opplugin.AbstractOrgOpPlugin;
import kd.bos.org.opplugin.common.OrgSorter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 行政组织 冻结|解冻 操作
 */
public abstract class AbstractAdminOrgFreezeOpPlugin extends AbstractOrgOpPlugin {

    /**
     * Operator and time stamped on every modified row; set once per transaction so all rows share
     * them.
     */
    private long currentUserId;
    private Date currentTime;

    /**
     * 是否冻结
     */
    protected abstract boolean isFreeze();

    protected abstract AbstractValidator getAbstractValidator();

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        // Every field read or written in beginOperationTransaction must be listed here, or it
        // would not be loaded on the data entities.
        fieldKeys.add("fyzjorgid");
        fieldKeys.add("fyzjimorted");
        fieldKeys.add("enable");
        fieldKeys.add("modifier");
        fieldKeys.add("modifytime");
        fieldKeys.add("structure.view");
        fieldKeys.add("structure.vieworg");
        fieldKeys.add("structure.viewparent");
        fieldKeys.add("structure.isfreeze");
        fieldKeys.add("structure.sealuptime");
        fieldKeys.add("structure.yzjorgid");
        fieldKeys.add("structure.viewmodifier");
        fieldKeys.add("structure.viewmodifytime");
        fieldKeys.add("structure.yzjparentorgid");
        fieldKeys.add("structure.sortcode");
        fieldKeys.add("structure.sortnumber");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // 只校验行政组织视图的排序码
        orgOpContext.getChangeDataProvider().getChangedViewIds().add(1L);
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                Set<Long> validateViewIds = new HashSet<>(1);
                validateViewIds.add(1L);
                // Sort codes are validated only for view 1 and only for the entities being frozen
                // or unfrozen.
                OrgSorter orgSorter = new OrgSorter(orgOpContext, dataEntities, validateViewIds, false);
                // 校验排序码
                orgSorter.sort();
            }
        });
        // 增加冻结|解冻 业务校验器
        e.addValidator(getAbstractValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        currentUserId = RequestContext.get().getCurrUserId();
        currentTime = new Date();
        DynamicObject[] dataEntities = e.getDataEntities();
        // Maps organization id to yzj id; filled only when the yzj config is enabled, and read
        // when updating child rows.
        Map<Long, String> orgYzjIdMap = new HashMap<>(dataEntities.length);
        for (DynamicObject orgObj : dataEntities) {
            // 更新单据云之家ID
            updateYzjOrgId(orgObj, orgYzjIdMap);
            // 更新组织结构数据
            DynamicObjectCollection structureObjCol = orgObj.getDynamicObjectCollection("structure");
            for (DynamicObject structureObj : structureObjCol) {
                DynamicObject viewObj = structureObj.getDynamicObject("view");
                // Only the structure row in view 1 is updated, and the loop stops at the first
                // such row.
                if (viewObj == null || 1L != viewObj.getLong("id")) {
                    continue;
                }
                // 更新冻结标识
                updateFreezeState(orgObj, structureObj);
                break;
            }
        }
        // 更新父组织云之家ID
        updateYzjParentOrgId(orgYzjIdMap);
        // The organizations are saved after the child rows, so both updates land in the same
        // operation transaction.
        SaveServiceHelper.save(e.getDataEntities());
    }

    /**
     * 更新冻结标识
     */
    private void updateFreezeState(DynamicObject orgObj, DynamicObject structureObj) {
        // 更新云之家ID
        structureObj.set("yzjorgid", orgObj.getString("fyzjorgid"));
        if (isFreeze()) {
            // 冻结时记录封存时间
            structureObj.set("isfreeze", Boolean.TRUE);
            // The seal time takes a fresh Date rather than currentTime, so it can differ slightly
            // from viewmodifytime; unfreezing clears it.
            structureObj.set("sealuptime", new Date());
        } else {
            structureObj.set("isfreeze", Boolean.FALSE);
            structureObj.set("sealuptime", null);
        }
        structureObj.set("viewmodifier", currentUserId);
        structureObj.set("viewmodifytime", currentTime);
    }

    private void updateYzjOrgId(DynamicObject orgObj, Map<Long, String> orgYzjIdMap) {
        // With the yzj config disabled, the organization's modifier and modifytime are left
        // unchanged and the map stays empty, so the child update is skipped.
        if (!orgOpContext.getConfigProvider().getYzjConfig().isEnable()) {
            return;
        }

        long id = orgObj.getLong("id");
        String yzjOrgId = orgObj.getString("fyzjorgid");
        orgYzjIdMap.put(id, yzjOrgId);
        orgObj.set("fyzjorgid", yzjOrgId);
        // The imported flag is true exactly when the yzj id is non-blank.
        orgObj.set("fyzjimorted", StringUtils.isNotBlank(yzjOrgId));
        orgObj.set("modifier", currentUserId);
        orgObj.set("modifytime", currentTime);
    }

    private void updateYzjParentOrgId(Map<Long, String> orgYzjIdMap) {
        if (orgYzjIdMap.isEmpty()) {
            return;
        }
        QFilter viewFilter = new QFilter("view", "=", 1L);
        // Selects view-1 structure rows whose parent is one of the processed organizations, so
        // each child receives its parent's yzj id.
        QFilter parentFilter = new QFilter("parent", "in", orgYzjIdMap.keySet());
        QFilter[] filters = {viewFilter, parentFilter};
        DynamicObject[] objArr = BusinessDataServiceHelper.load("bos_org_structure", "id,parent,yzjparentorgid", filters);
        if (objArr == null || objArr.length == 0) {
            return;
        }
        for (DynamicObject obj : objArr) {
            DynamicObject parentObj = obj.getDynamicObject("parent");
            if (parentObj == null) {
                continue;
            }
            obj.set("yzjparentorgid", orgYzjIdMap.get(parentObj.getPkValue()));
        }
        SaveServiceHelper.save(objArr);
    }
}
