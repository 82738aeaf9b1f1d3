/*
 * Validates a save of the organization configuration and, when the full-name separator changes,
 * rewrites every stored structure full name to use the new one. validate checks only the first
 * entity, in a fixed order: the multiroot flag must match the stored record, the new separator
 * must be non-blank and free of reserved characters, no organization name may contain it, and the
 * longest full name after replacement must still fit. Only when every check passes does it
 * replace the separator per view schema in pool tasks inside a new transaction, then clear the
 * organization caches. The old and new separators live in fields that every step reads, so
 * validate must set them first.
 */
package kd.bos.org.opplugin.config;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Future;

import kd.bos.base.common.thread.BaseDataTaskType;
import kd.bos.base.common.thread.BaseDataThreadPools;
import kd.bos.base.utils.BaseUtils;
import kd.bos.base.utils.msg.BaseMessage;
import kd.bos.base.utils.msg.OrgMessage;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.manager.CacheManager;
import kd.bos.org.model.OrgSeparation;
import kd.bos.org.utils.OrgViewUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * 组织管理配置保存校验
 */
public class OrgConfigSaveOpValidator extends AbstractValidator {

    private static final Log logger = LogFactory.getLog(OrgConfigSaveOpValidator.class);

    /**
     * Separator currently in effect, read from OrgSeparation at the start of validate; it is the
     * text replaced inside stored full names.
     */
    private String oldFullNameSep;

    /**
     * Separator being saved, read from the fullnamesep field of the first entity.
     */
    private String fullNameSep;

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.dataEntities;
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }
        OrgSeparation orgSeparation = OrgUnitServiceHelper.getOrgSeparation();
        oldFullNameSep = orgSeparation.getFullNameSep();
        // Only the first entity is checked and applied; any further entities in the batch are
        // ignored.
        ExtendedDataEntity dataEntity = dataEntities[0];
        fullNameSep = dataEntity.getDataEntity().getString("fullnamesep");
        if (!validateMultiRootToggle(dataEntity)) {
            return;
        }
        if (!validateFullNameSep(dataEntity)) {
            return;
        }
        // An unchanged separator needs no rewrite, so the name and length checks and the update
        // are skipped; Objects.equals also copes with a null old value.
        if (Objects.equals(oldFullNameSep, fullNameSep)) {
            return;
        }
        if (!validateOrgName(dataEntity)) {
            return;
        }
        if (!fullNameLengthValidate(dataEntity)) {
            return;
        }
        // The rewrite runs during validation, before the save itself, and its failures surface as
        // error messages on this entity.
        updateFullNameSeparation(dataEntity);
    }

    /**
     * 校验多根组织开关是否改变
     */
    private boolean validateMultiRootToggle(ExtendedDataEntity dataEntity) {
        DynamicObject configObj = dataEntity.getDataEntity();
        boolean newMultiRoot = configObj.getBoolean("multiroot");
        // Passes only if the stored bos_org_config row with this id already holds the same
        // multiroot value, so changing the toggle through this save is refused, and a config with
        // no stored row fails too.
        if (!QueryServiceHelper.exists("bos_org_config", new QFilter[]{
                new QFilter("id", "=", configObj.getPkValue()),
                new QFilter("multiroot", "=", newMultiRoot)})) {
            addErrorMessage(dataEntity, ResManager.getKDString("BosOrgFormplugin_65", "bos-org-formplugin"));
            return false;
        }
        return true;
    }

    /**
     * 校验组织结构全名分隔符
     */
    private boolean validateFullNameSep(ExtendedDataEntity dataEntity) {
        DynamicObject dynamicObject = dataEntity.getDataEntity();
        if (StringUtils.isBlank(fullNameSep)) {
            // 分隔符为空时不允许保存
            DynamicProperty fullNameSepProp = dynamicObject.getDynamicObjectType().getProperty("fullnamesep");
            addErrorMessage(dataEntity, BaseMessage.getMessage("M00001",
                    fullNameSepProp.getDisplayName().getLocaleValue()));
            return false;
        }
        // The separator is checked against the reserved characters by passing it as both the text
        // and the separator; the first reserved character found is reported.
        List<String> orgNameReserveChar = OrgViewUtils.getOrgNameReserveChar(fullNameSep, fullNameSep, false);
        if (!CollectionUtils.isEmpty(orgNameReserveChar)) {
            addErrorMessage(dataEntity, OrgMessage.getMessage("M00198", orgNameReserveChar.get(0)));
            return false;
        }
        return true;
    }

    /**
     * 校验组织名称是否含有新分隔符
     */
    private boolean validateOrgName(ExtendedDataEntity dataEntity) {
        // Loads every organization with no filter, so the cost of this check grows with the number
        // of organizations.
        DynamicObject[] orgObjArr = BusinessDataServiceHelper.load("bos_org", "id,number,name,isbizorg", null);
        if (orgObjArr == null || orgObjArr.length == 0) {
            return true;
        }
        Map<String, String> enableLangMap = BaseUtils.getEnableLangMap();
        for (DynamicObject orgObj : orgObjArr) {
            // Any entry in the returned per-language map means that language's name contains the
            // new separator.
            Map<String, List<String>> langSeparationMap = OrgViewUtils.getOrgNameReserveChar(orgObj.getLocaleString("name"), enableLangMap, fullNameSep, true);
            // The loop returns on its first entry, so only the first offending organization and
            // language are reported.
            for (Iterator<Map.Entry<String, List<String>>> iterator = langSeparationMap.entrySet().iterator(); iterator.hasNext(); ) {
                Map.Entry<String, List<String>> entry = iterator.next();
                String langName = enableLangMap.get(entry.getKey());
                // 取不到语言名称时取列表首项
                if (langName == null && !entry.getValue().isEmpty()) {
                    langName = entry.getValue().get(0);
                }
                String messageCode;
                // 业务组织
                if (orgObj.getBoolean("isbizorg")) {
                    messageCode = "M00196";
                    // 行政组织
                } else {
                    messageCode = "M00197";
                }
                addErrorMessage(dataEntity, OrgMessage.getMessage(messageCode, orgObj.getString("number"), orgObj.getString("name"), langName));
                return false;

            }
        }
        return true;
    }

    /**
     * 校验组织结构全名长度
     */
    private boolean fullNameLengthValidate(ExtendedDataEntity dataEntity) {
        // Full names can only grow when the new separator is longer; an equal or shorter one
        // passes without querying.
        if (oldFullNameSep.length() >= fullNameSep.length()) {
            return true;
        }
        // Only the single row with the longest full name, measured after replacement, is examined:
        // a shorter name holding more separators may grow past a longer one.
        String sql = "select TOP 1 fid id,ffullname fullname from t_org_structure_l order by length(replace(ffullname, ?, ?)) desc";
        return DB.query(DBRoute.basedata, sql, new Object[]{oldFullNameSep, fullNameSep}, resultSet -> {
            if (resultSet.next()) {
                String maxFullName = resultSet.getString("fullname");
                MainEntityType orgEntityType = EntityMetadataCache.getDataEntityType("bos_org");
                // The limit comes from the metadata of the fullname field on the structure entry
                // of bos_org.
                TextProp fullNameProp = (TextProp) ((EntryType) ((EntryProp) orgEntityType.getProperty("structure")).getItemType()).getProperty("fullname");
                int maxLength = fullNameProp.getMaxLenth();
                // Example: with a limit of 255, a 250-character name holding six one-character
                // separators becomes 256 characters under a two-character separator and fails.
                if (maxLength >= maxFullName.replace(oldFullNameSep, fullNameSep).length()) {
                    return true;
                }
                QFilter[] filters = {new QFilter("structure", "=", resultSet.getLong("id"))};
                // Finds the organization owning that structure row for the message; when none is
                // found an empty new object leaves number and name blank.
                DynamicObject orgObj = QueryServiceHelper.queryOne("bos_org", "id,number,name", filters);
                if (orgObj == null) {
                    orgObj = BusinessDataServiceHelper.newDynamicObject("bos_org");
                }
                addErrorMessage(dataEntity, OrgMessage.getMessage("M00235", maxLength, orgObj.getString("number"), orgObj.getString("name")));
                return false;
            }
            // No structure rows at all means nothing can overflow.
            return true;
        });
    }

    private void updateFullNameSeparation(ExtendedDataEntity dataEntity) {
        logger.info("开始更新组织结构长名称分隔符：" + fullNameSep);
        // One update task is submitted per view schema, keyed by the schema id.
        Map<Object, DynamicObject> viewObjMap = BusinessDataServiceHelper.loadFromCache("bos_org_viewschema", "id", null);
        if (viewObjMap == null || viewObjMap.isEmpty()) {
            return;
        }
        // requiresNew gives the rewrite its own transaction, committed or rolled back apart from
        // the caller's.
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                List<Future> updateTasks = new ArrayList<>(viewObjMap.size());
                for (Map.Entry<Object, DynamicObject> entry : viewObjMap.entrySet()) {
                    updateTasks.add(BaseDataThreadPools.submit(() -> updateFullNameSeparationByView(entry.getKey()), BaseDataTaskType.ORG_CONFIG));
                }
                for (Future updateTask : updateTasks) {
                    // get blocks until each task ends and rethrows a task failure as an exception,
                    // which the catch below turns into an error.
                    updateTask.get();
                }
                // 清理缓存
                CacheManager.removeCache("bos_org");
                CacheManager.removeCache("bos_adminorg");
                CacheManager.removeCache("bos_org_structure");
            } catch (Exception e) {
                addErrorMessage(dataEntity, BaseMessage.getMessage("M00048", e.getMessage()));
                // On any failure the error message is recorded and this transaction is marked for
                // rollback.
                txHandle.markRollback();
            }
        }
        logger.info("完成更新组织结构长名称分隔符：" + fullNameSep);
    }

    /**
     * 根据视图方案更新组织结构长名称分隔符
     */
    private int updateFullNameSeparationByView(Object viewId) {
        logger.info(viewId + "：根据视图方案分别更新组织结构长名称分隔符：" + fullNameSep);
        QFilter viewFilter = new QFilter("view", "=", viewId);
        QFilter[] filters = {viewFilter};
        // Loads only the fullname field of every structure row in the given view.
        DynamicObject[] structureObjArr = BusinessDataServiceHelper.load("bos_org_structure", "fullname", filters);
        if (structureObjArr == null || structureObjArr.length == 0) {
            return 0;
        }
        for (DynamicObject structureObj : structureObjArr) {
            ILocaleString localeString = structureObj.getLocaleString("fullname");
            // Values are replaced in the same locale string whose entries are being iterated, one
            // language at a time; blank values are left alone.
            for (Map.Entry<String, String> entry : localeString.entrySet()) {
                if (StringUtils.isNotBlank(entry.getValue())) {
                    localeString.put(entry.getKey(), entry.getValue().replace(oldFullNameSep, fullNameSep));
                }
            }
        }
        // Returns the number of rows saved; the submitting loop does not use it.
        int count = SaveServiceHelper.save(structureObjArr).length;
        logger.info(viewId + "：根据视图方案分别更新组织结构长名称分隔符：" + fullNameSep);
        return count;
    }
}
