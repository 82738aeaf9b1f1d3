/*
 * Runs a health check over a batch of administrative organizations during an operation's
 * validation step. Each problem found is reported through the validator's error handler, and can
 * also be kept for a repair log. validate reloads every entity as a full bos_adminorg object. It
 * then runs the checks in a fixed order: field lengths, business-object flags against views, leaf
 * flags against actual children, long number, full name and control unit per structure row,
 * duplicate full names, and Yzj bindings. It finishes with the standard OrgValidator. When the
 * operation carries a repair master id, the collected errors (capped per org) are written as
 * history rows. dataEntityMap and orgErrorMap are shared state filled by initOrgDataEntity and
 * read by every check.
 */
package kd.bos.org.opplugin.check;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.utils.BaseBatchHandler;
import kd.bos.base.utils.msg.BaseMessage;
import kd.bos.base.utils.msg.OrgMessage;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.model.OrgSeparation;
import kd.bos.org.opplugin.AbstractOrgOpValidator;
import kd.bos.org.opplugin.IOrgOpValidatorHandler;
import kd.bos.org.opplugin.common.OrgFieldLengthValidator;
import kd.bos.org.opplugin.model.OrgOpContext;
import kd.bos.org.opplugin.save.OrgValidator;
import kd.bos.org.utils.OrgUtils;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.yzj.interfaces.IYzjOrgService;
import kd.bos.yzj.model.YzjConfig;
import kd.bos.yzj.model.org.YzjOrgParam;
import kd.bos.yzj.service.YzjServiceFactory;

/**
 * 组织健康检查校验器
 */
public class OrgHealthCheckValidator extends AbstractOrgOpValidator {
    private static final Log logger = LogFactory.getLog(OrgHealthCheckValidator.class);
    /**
     * 以组织id为主键，记录对应数据
     */
    private Map<Long, ExtendedDataEntity> dataEntityMap;
    /**
     * Forwards every reported problem to this validator's own addErrorMessage, so each check in
     * this class adds to the same validation result.
     */
    private final IOrgOpValidatorHandler validatorHandler = (dataEntity, errorMsg) -> super.addErrorMessage(dataEntity,
            errorMsg);
    /**
     * 组织异常缓存
     */
    private Map<Long, List<OrgHealthError>> orgErrorMap;

    /**
     * 异常单据修复日志的报错上限
     */
    private static final int REPAIR_ERROR_LIMIT = 10;
    /**
     * 一键修复日志的masterid
     */
    private long repairMasterId;

    /**
     * The context passed in here is the same object later handed to OrgFieldLengthValidator and
     * OrgValidator.
     */
    public OrgHealthCheckValidator(OrgOpContext orgOpContext) {
        super(orgOpContext);
        // Registers the handler on the shared context before any check runs, so later users of
        // orgOpContext find it already set.
        this.orgOpContext.setValidatorHandler(validatorHandler);
    }

    @Override
    public void validate() {
        logger.info("【组织健康检查】执行组织健康检查：" + dataEntities.length);
        // A true result ends the run before any check, so nothing is validated and no history is
        // saved.
        if (limit()) {
            return;
        }
        // Must come first: it builds dataEntityMap and orgErrorMap, which every later step reads,
        // and swaps in fully loaded org objects.
        initOrgDataEntity();
        validateHealthCheckRule();
        // Runs only after this class's own checks; its errors go into the same result as the
        // health-check errors.
        OrgValidator validator = new OrgValidator(orgOpContext, dataEntities, false);
        validator.validate();
        // Called last so the saved history holds the errors from every check above.
        saveCheckedOrgHistory();
    }

    private boolean limit() {
        // A blank or missing variable means an ordinary check with no repair log; repairMasterId
        // then stays 0.
        String pMasterId = getOption().getVariableValue("OPERATION_HEALTH_REPAIR_MASTERID", null);
        if (StringUtils.isBlank(pMasterId)) {
            return false;
        }
        // Sets repairMasterId as a side effect even when the method returns false;
        // saveCheckedOrgHistory relies on it later. A non-numeric value makes parseLong throw
        // NumberFormatException.
        repairMasterId = Long.parseLong(pMasterId);
        // A single-entity run is never limited, whatever the log already holds.
        if (dataEntities.length == 1) {
            return false;
        }
        QFilter[] filters = new QFilter[]{new QFilter("masterid", "=", repairMasterId)};
        // Counts history rows already written under this master id. For example, with 1000
        // existing rows and 5 entities the method returns true and validate stops at once.
        return ORM.create().count("OrgHealthCheckValidator.limit", "bos_org_history", filters) >= 1000;
    }

    private void initOrgDataEntity() {
        // Both maps are rebuilt on every call, so errors never carry over from a previous validate
        // run on this instance.
        orgErrorMap = new HashMap<>(dataEntities.length);
        dataEntityMap = new HashMap<>(dataEntities.length);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            // Keyed by org id; if two entities share an id, only the last one stays in the map.
            dataEntityMap.put(dataEntity.getDataEntity().getLong("id"), dataEntity);
        }

        Set<Long> ids = dataEntityMap.keySet();
        // Loads every requested id as a complete bos_adminorg object, including the structure
        // entries and the flags the checks read.
        DynamicObject[] orgObjArr = BusinessDataServiceHelper
                .load(ids.toArray(new Object[ids.size()]), EntityMetadataCache.getDataEntityType("bos_adminorg"));
        if (orgObjArr == null || orgObjArr.length == 0) {
            // Throws instead of returning, so the whole operation fails when none of the ids can
            // be loaded.
            throw new KDBizException(BaseMessage.getMessage("M00062"));
        }

        // The bill count is the number of orgs actually loaded, which can be smaller than
        // dataEntities.length.
        getValidateResult().setBillCount(orgObjArr.length);

        for (DynamicObject orgObj : orgObjArr) {
            long orgId = orgObj.getLong("id");
            ExtendedDataEntity dataEntity = dataEntityMap.get(orgId);
            // Replaces the incoming object with the loaded one. Without this, later checks would
            // read whatever fields the caller's object happened to carry.
            dataEntity.setDataEntity(orgObj);
        }
    }

    /**
     * 添加组织异常信息（最多10条）
     *
     * @param id          组织id
     * @param healthError 异常信息
     */
    private void addHealthError(long id, OrgHealthError healthError) {
        // Keeps at most REPAIR_ERROR_LIMIT errors per org for the history. For example, an org
        // with 12 errors keeps the first 10, while all 12 messages are still reported through
        // validatorHandler.
        List<OrgHealthError> healthErrorList = orgErrorMap.computeIfAbsent(id, v -> new ArrayList<>(REPAIR_ERROR_LIMIT));
        if (healthErrorList.size() < REPAIR_ERROR_LIMIT) {
            healthErrorList.add(healthError);
        }
    }

    private boolean isStartOrEndWithSpace(String str) {
        // Returns false for null. trim strips every character up to U+0020, so tabs and line
        // breaks also count. For example, " A" has length 2 and trims to length 1, so the result
        // is true.
        return str != null && str.trim().length() != str.length();
    }

    /**
     * 执行组织健康检查规则
     */
    private void validateHealthCheckRule() {
        // 组织字段长度校验
        OrgFieldLengthValidator validator = new OrgFieldLengthValidator(orgOpContext);
        // Each check below only adds errors and never stops the run, so one failing rule does not
        // hide the others.
        validator.fieldLengthValidate(dataEntities);
        // 校验业务对象标识
        validateBizProperty();
        // 校验是否末级
        validateLeaf();
        // 校验长名称（含分隔符）、长编码（含分隔符）、控制单元
        validateStructureProperty();
        // 校验长名称唯一性
        validateFullNameUnique();
        // 校验云之家组织
        yzjOrgValidate();
    }

    /**
     * 校验业务组织标识
     */
    private void validateBizProperty() {
        // View primary key mapped to the full view object from the data provider; the structure
        // rows below look their views up here.
        Map<Object, DynamicObject> viewDynamicObjectMap = orgOpContext.getDataProvider().getViewDynamicObjectMap();
        // 获取所有业务对象标识到视图的映射关系
        Map<String, DynamicObject> allBizPropertyMap = getAllBizPropertyMap(viewDynamicObjectMap);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject orgObj = dataEntity.getDataEntity();
            long id = orgObj.getLong("id");
            // Starts as every business-object property flag that is true on this org. Each
            // property matched by a structure row is removed, so whatever remains is a flag set
            // with no matching view.
            Map<String, DynamicObject> checkedPropertyMap = new HashMap<>(allBizPropertyMap.size());
            for (Map.Entry<String, DynamicObject> entry : allBizPropertyMap.entrySet()) {
                // Every key is a property known to exist on the org type, because
                // getAllBizPropertyMap drops unknown names.
                if (orgObj.getBoolean(entry.getKey())) {
                    DynamicObject viewObj = entry.getValue();
                    checkedPropertyMap.put(entry.getKey(), viewObj);
                }
            }
            // Becomes true as soon as any of the org's views has a business object that
            // OrgUtils.isBizOrg accepts; it is never reset to false.
            Boolean isBizOrg = Boolean.FALSE;
            DynamicObjectCollection structureObjCol = orgObj.getDynamicObjectCollection("structure");
            // 已校验过的业务对象标识
            Set<String> checkedProperties = new HashSet<>(checkedPropertyMap.size());
            for (DynamicObject structureObj : structureObjCol) {
                DynamicObject viewObj = structureObj.getDynamicObject("view");
                if (viewObj == null) {
                    validatorHandler.handle(dataEntity, OrgMessage.getMessage("M00002"));
                    continue;
                }
                // Swaps the structure row's view reference for the provider's copy, so treetypeid
                // can be read. A view missing from the provider is reported as M00016.
                viewObj = viewDynamicObjectMap.get(viewObj.getPkValue());
                if (viewObj == null) {
                    validatorHandler.handle(dataEntity, OrgMessage.getMessage("M00016"));
                    continue;
                }
                DynamicObject bizObj = viewObj.getDynamicObject("treetypeid");
                // 如果视图的业务对象为空，则报错并继续
                if (bizObj == null) {
                    validatorHandler.handle(dataEntity, OrgMessage.getMessage("M00155", viewObj.getString("name")));
                    continue;
                }
                // Once true, later views are not evaluated, so a later non-business view cannot
                // turn the result back to false.
                if (!isBizOrg) {
                    isBizOrg = OrgUtils.isBizOrg(bizObj);
                }
                // 组织对象是否有业务组织标识
                String propertyName = bizObj.getString("propertyname");
                // 如果业务对象的标识为空，或者业务对象的标识已被校验过，则继续
                if (StringUtils.isBlank(propertyName) || checkedProperties.contains(propertyName)) {
                    continue;
                }
                // 业务组织标识是否存在
                if (checkedPropertyMap.remove(propertyName) == null) {
                    validatorHandler.handle(dataEntity,
                            OrgMessage.getMessage("M00156", viewObj.getString("name"), bizObj.getString("fname")));
                    addHealthError(id, new OrgHealthError(OrgHealthErrorType.ERROR_BIZ.getType(), bizObj.getLong("id")));
                } else {
                    checkedProperties.add(propertyName);
                }
            }
            // 业务对象标识校验
            for (Map.Entry<String, DynamicObject> entry : checkedPropertyMap.entrySet()) {
                DynamicObject viewObj = entry.getValue();
                DynamicObject bizObj = viewObj.getDynamicObject("treetypeid");
                // 非业务组织的汇报视图，直接跳过校验
                if (bizObj == null) {
                    continue;
                }

                validatorHandler.handle(dataEntity,
                        OrgMessage.getMessage("M00157", entry.getValue().getString("name"), bizObj.getString("fname")));
                addHealthError(id, new OrgHealthError(OrgHealthErrorType.ERROR_BIZ.getType(), bizObj.getLong("id")));
            }
            // Runs once per org, after all its structure rows have been seen, so isBizOrg reflects
            // every view.
            validateBizOrg(dataEntity, isBizOrg);
        }
    }

    /**
     * 校验业务组织
     *
     * @param dataEntity 组织实体
     * @param isBizOrg   如果任一视图为业务组织，则为true，否则为false
     */
    private void validateBizOrg(ExtendedDataEntity dataEntity, Boolean isBizOrg) {
        DynamicObject orgObj = dataEntity.getDataEntity();
        // The computed Boolean is compared with the unboxed stored flag, so equal values return
        // with no error.
        if (Objects.equals(isBizOrg, orgObj.getBoolean("isbizorg"))) {
            return;
        }
        long id = orgObj.getLong("id");
        // One ERROR_ISBIZORG entry whichever way the mismatch goes; only the message tells the two
        // directions apart.
        addHealthError(id, new OrgHealthError(OrgHealthErrorType.ERROR_ISBIZORG.getType()));
        // M00158 is raised when some view makes this a business org but the stored flag is false;
        // M00159 covers the reverse.
        if (isBizOrg) {
            validatorHandler.handle(dataEntity, OrgMessage.getMessage("M00158"));
        } else {
            validatorHandler.handle(dataEntity, OrgMessage.getMessage("M00159"));
        }
    }

    /**
     * 取所有业务对象的标识属性
     *
     * @return 以标识属性为key，视图为value
     */
    private Map<String, DynamicObject> getAllBizPropertyMap(Map<Object, DynamicObject> viewDynamicObjectMap) {
        // Property name mapped to the view whose business object declares it; if two views share a
        // property, the one seen later wins.
        Map<String, DynamicObject> propertiesMap = new HashMap<>(viewDynamicObjectMap.size());
        // Uses the type of the first entity for every org, so the batch must hold at least one
        // entity and all entities must share that type.
        DataEntityPropertyCollection orgProperties =
                dataEntities[0].getDataEntity().getDynamicObjectType().getProperties();
        for (Map.Entry<Object, DynamicObject> viewEntry : viewDynamicObjectMap.entrySet()) {
            DynamicObject bizObj = viewEntry.getValue().getDynamicObject("treetypeid");
            if (bizObj == null) {
                continue;
            }
            String propertyName = bizObj.getString("propertyname");
            // Only names that are properties of the org type are kept, so the caller's getBoolean
            // looks up a property that exists.
            if (StringUtils.isNotBlank(propertyName) && orgProperties.get(propertyName) != null) {
                propertiesMap.put(propertyName, viewEntry.getValue());
            }
        }
        return propertiesMap;
    }

    /**
     * 校验组织是否末级
     */
    private void validateLeaf() {
        // 汇报视图下没有下级组织，但isleaf标识为false
        try {
            // 分批查询
            BaseBatchHandler.handle(new ArrayList<>(dataEntityMap.keySet()), batchList -> {
                // Ids are bound as parameters, one "?" each. For example, a batch of three ids
                // gives " where p.forgid in (?,?,?)".
                Object[] inIdFilterParams = new Object[batchList.size()];
                StringJoiner inParams = new StringJoiner(",");
                int index = 0;
                for (Object orgId : batchList) {
                    inParams.add("?");
                    inIdFilterParams[index++] = orgId;
                }
                StringBuilder whereSql = new StringBuilder(" where p.forgid");
                whereSql.append(" in (");
                whereSql.append(inParams);
                whereSql.append(")");

                // Finds structure rows marked as non-leaf ('0') that no row in the same view names
                // as its parent. Such rows are reported through validateLeaf with isLeaf true,
                // meaning the org should be a leaf.
                String leafSql = "select p.fviewid viewId,p.forgid org from t_org_structure p " + whereSql
                        + " and  p.fisleaf = '0' and not EXISTS(select fparentid from (select c.fparentid,c.FVIEWID from t_org_structure c) as tmp where tmp.fviewid = p.fviewid and p.forgid = tmp.fparentid)";
                // Both queries reuse the same where clause and parameter array for this batch.
                validateLeaf(leafSql, inIdFilterParams, true);
                // 汇报视图下存在下级组织，但isleaf标识为true
                leafSql = "select p.fviewid viewId,p.forgid org from t_org_structure p " + whereSql
                        + " and p.fisleaf = '1' and EXISTS(select fparentid from (select c.fparentid,c.FVIEWID from t_org_structure c) as tmp where tmp.fviewid = p.fviewid and p.forgid = tmp.fparentid)";
                // Finds rows marked as leaf ('1') that do have a child in the same view, reported
                // as M00161.
                validateLeaf(leafSql, inIdFilterParams, false);
            });
        } catch (Exception e) {
            // Any database or batching failure is only logged, so the leaf check is skipped and
            // the later checks still run.
            logger.error("【组织健康检查】校验组织叶子节点时发生异常：" + e.getMessage(), e);
        }
    }

    /**
     * 校验组织是否末级
     */
    private void validateLeaf(String sql, Object[] params, boolean isLeaf) {
        // Rows are matched back to batch orgs and to provider views; results for unknown orgs or
        // views are ignored.
        Map<Object, DynamicObject> viewDynamicObjectMap = orgOpContext.getDataProvider().getViewDynamicObjectMap();
        DB.query(DBRoute.basedata, sql, params, resultSet -> {
            while (resultSet.next()) {
                long orgId = resultSet.getLong("org");
                ExtendedDataEntity dataEntity = dataEntityMap.get(orgId);
                if (dataEntity == null) {
                    continue;
                }
                long viewId = resultSet.getLong("viewId");
                DynamicObject viewObj = viewDynamicObjectMap.get(viewId);
                if (viewObj == null) {
                    continue;
                }
                // Records the view id with the error, so each wrong view of an org becomes its own
                // entry in the history.
                addHealthError(orgId, new OrgHealthError(OrgHealthErrorType.ERROR_ISLEAF.getType(), viewId));
                if (isLeaf) {
                    validatorHandler.handle(dataEntity,
                            OrgMessage.getMessage("M00160", dataEntity.getDataEntity().getString("name"), viewObj.getString("name")));
                } else {
                    validatorHandler.handle(dataEntity,
                            OrgMessage.getMessage("M00161", dataEntity.getDataEntity().getString("name"), viewObj.getString("name")));
                }
            }
            // The query callback must return a value; this one is not used.
            return null;
        });
    }

    /**
     * 校验组织结构属性：长名称、长编码、控制单元
     */
    private void validateStructureProperty() {
        // The separators come from configuration and are used unchanged in the suffix comparisons
        // of the long number and full name checks.
        OrgSeparation orgSeparation = orgOpContext.getConfigProvider().getOrgSeparation();
        String longNumberSep = orgSeparation.getLongNumberSep();
        String fullNameSep = orgSeparation.getFullNameSep();
        Map<String, String> languageNameMap = orgOpContext.getDataProvider().getLanguageNameMap();
        for (Map.Entry<Long, ExtendedDataEntity> entry : dataEntityMap.entrySet()) {
            ExtendedDataEntity dataEntity = entry.getValue();
            DynamicObject orgObj = dataEntity.getDataEntity();
            // 校验组织编码首尾是否存在空字符
            String number = orgObj.getString("number");
            // Remembered for the whole org: when the number has leading or trailing whitespace,
            // the long number check is skipped in every view, so one cause does not produce a
            // second error per view.
            boolean isNumberStartOrEndWithSpace = isStartOrEndWithSpace(number);
            if (isNumberStartOrEndWithSpace) {
                validatorHandler.handle(dataEntity,
                        ResManager.getKDString("BosOrgFormplugin_34", "bos-org-formplugin"));
                addHealthError(orgObj.getLong("id"), new OrgHealthError(OrgHealthErrorType.SPACE_NUMBER.getType()));
            }
            // 校验组织多语言名称首尾是否存在空字符
            boolean isNameStartOrEndWithSpace = false;
            ILocaleString nameLocaleString = orgObj.getLocaleString("name");
            if (nameLocaleString != null) {
                // Each locale is checked on its own. Blank names are skipped, and every locale
                // with spaces gets its own message and a SPACE_NAME error that records the locale
                // key through setL.
                for (Map.Entry<String, String> nEntry : nameLocaleString.entrySet()) {
                    String name = nEntry.getValue();
                    if (StringUtils.isBlank(name)) {
                        continue;
                    }
                    if (isStartOrEndWithSpace(name)) {
                        isNameStartOrEndWithSpace = true;
                        validatorHandler.handle(dataEntity,
                                ResManager.getKDString("BosOrgFormplugin_35", "bos-org-formplugin"));
                        OrgHealthError healthError = new OrgHealthError(OrgHealthErrorType.SPACE_NAME.getType());
                        healthError.setL(nEntry.getKey());
                        addHealthError(orgObj.getLong("id"), healthError);
                    }
                }
            }
            DynamicObjectCollection structureObjCol = orgObj.getDynamicObjectCollection("structure");
            for (DynamicObject structureObj : structureObjCol) {
                DynamicObject viewObj = structureObj.getDynamicObject("view");
                // 如果视图为空，则跳过
                if (viewObj == null) {
                    continue;
                }
                // 校验组织在该视图下是否为控制单元
                ctrlUnitValidate(dataEntity, structureObj);
                if (!isNumberStartOrEndWithSpace) {
                    // 校验组织的长编码是否为当前编码、上级组织编码、分隔符的拼接
                    validateLongNumber(number, dataEntity, structureObj, longNumberSep);
                }
                // 如果任一语言的名称首尾存在空字符，则跳过校验
                if (!isNameStartOrEndWithSpace) {
                    // 校验组织的长名称是否为名称、上级组织名称、分隔符的多语言拼接
                    validateFullName(nameLocaleString, dataEntity, structureObj, fullNameSep, languageNameMap);
                }
            }
        }
    }

    /**
     * 校验组织在该视图下是否为控制单元
     *
     * @param dataEntity   组织对象
     * @param structureObj 结构对象
     */
    private void ctrlUnitValidate(ExtendedDataEntity dataEntity, DynamicObject structureObj) {
        // The view is not null here, because the caller skips rows without one.
        DynamicObject viewObj = structureObj.getDynamicObject("view");
        DynamicObject bizObj = viewObj.getDynamicObject("treetypeid");
        // 视图的业务对象为空或id为16时，跳过校验
        if (bizObj == null || bizObj.getLong("id") == 16L) {
            return;
        }
        // Every other view must mark the org as a control unit. Each failing view adds one
        // ERROR_ISCTRLUNIT entry carrying that view's id.
        if (!structureObj.getBoolean("isctrlunit")) {
            validatorHandler.handle(dataEntity,
                    String.format(ResManager.getKDString("BosOrgFormplugin_36", "bos-org-formplugin"),
                            viewObj.getString("name")));
            addHealthError(dataEntity.getDataEntity().getLong("id"),
                    new OrgHealthError(OrgHealthErrorType.ERROR_ISCTRLUNIT.getType(), viewObj.getLong("id")));
        }
    }

    /**
     * 校验组织的长编码
     *
     * @param number        编码
     * @param dataEntity    组织
     * @param structureObj  组织结构属性
     * @param longNumberSep 长编码分隔符
     */
    private void validateLongNumber(String number, ExtendedDataEntity dataEntity, DynamicObject structureObj,
        String longNumberSep) {
        // 长编码
        String longNumber = structureObj.getString("longnumber");
        // Rules: a blank long number is always invalid; with no parent it must equal the number;
        // with a parent it must end with parent number + separator + number.
        boolean isValid = true;
        // 如果长编码为空，则为非法数据
        if (StringUtils.isBlank(longNumber)) {
            isValid = false;
        } else {
            DynamicObject parentObj = structureObj.getDynamicObject("viewparent");
            // 如果上级组织为空，则长编码应与编码相同
            if (parentObj == null) {
                if (!Objects.equals(number, longNumber)) {
                    isValid = false;
                }
            } else {
                // 上级组织编码
                String parentNumber = parentObj.getString("number");
                // 当前组织长编码是否以上级组织编码 + 长编码分隔符 + 当前组织编码结尾
                if (!longNumber.endsWith(parentNumber + longNumberSep + number)) {
                    isValid = false;
                }
            }
        }
        if (!isValid) {
            long id = dataEntity.getDataEntity().getLong("id");
            DynamicObject viewObj = structureObj.getDynamicObject("view");
            // The message shows the stored long number (which may be blank) next to the view name,
            // and the error records the view id.
            validatorHandler.handle(dataEntity,
                    String.format(
                            ResManager.getKDString("OrgHealthCheckValidator_0", "bos-org-formplugin"),
                            viewObj.getString("name"), longNumber));
            addHealthError(id, new OrgHealthError(OrgHealthErrorType.ERROR_LONGNUMBER.getType(), viewObj.getLong("id")));
        }
    }

    /**
     * 校验组织的多语言长名称
     *
     * @param nameLocale         名称
     * @param dataEntity         组织
     * @param structureObj       组织结构属性
     * @param fullNameSep        长名称分隔符
     * @param languageNameMap    语言标识与语言名称的映射
     */
    private void validateFullName(ILocaleString nameLocale, ExtendedDataEntity dataEntity,
        DynamicObject structureObj, String fullNameSep, Map<String, String> languageNameMap) {
        // When either the name or the full name is missing as a whole, nothing is checked for this
        // view.
        ILocaleString fullNameLocale = structureObj.getLocaleString("fullname");
        if (nameLocale == null || fullNameLocale == null) {
            return;
        }
        long id = dataEntity.getDataEntity().getLong("id");
        DynamicObject parentObj = structureObj.getDynamicObject("viewparent");
        // The parent's names are read once and then looked up per language inside the loop.
        ILocaleString parentNameLocale = parentObj == null ? null : parentObj.getLocaleString("name");
        // Walks the languages in languageNameMap, not the org's own locale keys, so a language
        // missing from that map is never checked.
        for (Map.Entry<String, String> langEntry : languageNameMap.entrySet()) {
            String lang = langEntry.getKey();
            String name = nameLocale.get(lang);
            String fullName = fullNameLocale.get(lang);
            // A language where either value is absent is skipped, and so is one where both are
            // blank. A blank name with a non-blank full name is still checked.
            if (name == null || fullName == null) {
                continue;
            }
            if (StringUtils.isBlank(name) && StringUtils.isBlank(fullName)) {
                continue;
            }
            boolean isValid = true;
            // 如果上级组织为空，则组织长名称应与组织名称相同
            if (parentObj == null) {
                if (!name.equals(fullName)) {
                    isValid = false;
                }
            } else {
                // For example, name "Sales", parent name "East" and separator "_" accept
                // "Corp_East_Sales". When the parent has no name in this language, any full name
                // ending in "_Sales" is accepted.
                String parentName =  parentNameLocale == null ? null : parentNameLocale.get(lang);
                // 当前组织长名称是否以上级组织名称 + 分隔符 + 当前组织名称结尾，或上级组织名称为空时是否以分隔符 + 当前组织名称结尾
                if (!(fullName.endsWith(parentName + fullNameSep + name)) &&
                        !(parentName == null && fullName.endsWith(fullNameSep + name))) {
                    isValid = false;
                }
            }
            if (!isValid) {
                DynamicObject viewObj = structureObj.getDynamicObject("view");
                validatorHandler.handle(dataEntity,
                        String.format(
                                ResManager.getKDString("OrgHealthCheckValidator_1", "bos-org-formplugin"),
                                viewObj.getString("name"), langEntry.getValue(), fullName));
                OrgHealthError healthError =
                        new OrgHealthError(OrgHealthErrorType.ERROR_FULLNAME.getType(), viewObj.getLong("id"));
                // The locale is stored on the error, so the history can tell which language's full
                // name failed.
                healthError.setL(lang);
                addHealthError(id, healthError);
            }
        }
    }


    /**
     * 校验长名称唯一性
     */
    private void validateFullNameUnique() {
        // 存在重复长名称的汇报视图
        Map<Long, String> structureLangMap = getDuplicateFullNameStructure();
        // An empty result, which can also come from a failed query, skips the check.
        if (structureLangMap.isEmpty()) {
            return;
        }
        // 视图数据
        Map<Object, DynamicObject> viewDynamicObjectMap = orgOpContext.getDataProvider().getViewDynamicObjectMap();
        Map<String, String> enableLangMap = orgOpContext.getDataProvider().getLanguageNameMap();
        // Restricts the structure rows to those with duplicates and to orgs in this batch, so the
        // org lookup at the end of the loop finds an entity.
        QFilter idFilter = new QFilter("id", "in", structureLangMap.keySet());
        QFilter orgFilter = new QFilter("org", "in", dataEntityMap.keySet());
        QFilter[] filters = new QFilter[]{idFilter, orgFilter};
        try (DataSet dataSet = QueryServiceHelper
                .queryDataSet("OrgHealthCheckValidator.validateFullNameUnique", "bos_org_structure",
                        "id,org,view", filters, "")) {
            for (Row row : dataSet) {
                DynamicObject viewObj = viewDynamicObjectMap.get(row.getLong("view"));
                if (viewObj == null) {
                    continue;
                }
                // The locale recorded for the duplicated structure row; when the enabled-language
                // map has no display name for it, the raw locale id is shown.
                String lang = structureLangMap.get(row.getLong("id"));
                String langName = enableLangMap.get(lang);
                langName = (langName == null) ? lang : langName;
                ExtendedDataEntity dataEntity = dataEntityMap.get(row.getLong("org"));
                // Only a message is added here; no health error is recorded, so duplicate full
                // names do not appear in the repair history.
                validatorHandler.handle(dataEntity,
                        OrgMessage.getMessage("M00205", viewObj.getString("name"),
                                langName));
            }
        }
    }

    /**
     * 获取存在长名称重复的结构属性对象及所属语言
     */
    private Map<Long, String> getDuplicateFullNameStructure() {
        Map<Long, String> structureLangMap = new HashMap<>(dataEntityMap.size());
        // Scans the whole table, not just this batch, for any structure row id that has more than
        // one row for the same locale. The caller then narrows the result to this batch.
        String sql = "select fid,flocaleid from t_org_structure_l group by fid,flocaleid having count(fid) > 1";
        try {
            DB.query(DBRoute.basedata, sql, null, resultSet -> {
                while (resultSet.next()) {
                    // Keyed by structure row id only, so a row duplicated in several locales keeps
                    // just the last locale read and is reported once.
                    structureLangMap.put(resultSet.getLong("fid"), resultSet.getString("flocaleid"));
                }
                return null;
            });
        } catch (Exception e) {
            // A failure is logged and whatever was collected so far is returned, which may be
            // empty.
            logger.error("【组织健康检查】获取长名称多语言表重复数据时发生异常：" + e.getMessage(), e);
        }
        return structureLangMap;
    }

    /**
     * 校验云之家组织
     */
    private void yzjOrgValidate() {
        YzjConfig yzjConfig = orgOpContext.getConfigProvider().getYzjConfig();
        // 同步模式为1时不需要校验云之家组织
        if (1 == yzjConfig.getSyncMode()) {
            return;
        }
        // The pending maps are keyed by Yzj id, so two orgs bound to the same Yzj id collapse to
        // the one added last, and only that org can be reported.
        int count = dataEntityMap.size();
        // 心机表，校验过程中如果云之家组织存在，则从里面删除，此时对应的组织则不需要更新云之家组织ID
        Map<String, ExtendedDataEntity> yzjOrgMap = new HashMap<>(count);
        // 暂存对象，用作批量查询云之家组织的所有对象
        List<YzjOrgParam> orgList = new ArrayList<>(count);
        // 心机表，校验过程中如果云之家上级组织存在，则从里面删除，此时对应的组织则不需要更新云之家上级组织ID
        Map<String, ExtendedDataEntity> yzjParentOrgMap = new HashMap<>(count);
        // 云之家上级组织-视图的上级组织映射
        Map<String, Long> yzjParentOrgIdMap = new HashMap<>(count);
        for (Map.Entry<Long, ExtendedDataEntity> entry : dataEntityMap.entrySet()) {
            ExtendedDataEntity dataEntity = entry.getValue();
            DynamicObject orgObj = dataEntity.getDataEntity();
            DynamicObjectCollection structureObjCol = orgObj.getDynamicObjectCollection("structure");
            // Only structure rows that are not frozen and whose view id is 1 are checked against
            // Yzj.
            for (DynamicObject structureObj : structureObjCol) {
                // 过滤冻结状态的视图
                if (structureObj.getBoolean("isfreeze")) {
                    continue;
                }
                DynamicObject viewObj = structureObj.getDynamicObject("view");
                // 只处理id为1的视图
                if (viewObj == null || 1L != viewObj.getLong("id")) {
                    continue;
                }
                // 校验组织绑定的云之家组织是否存在
                yzjOrgIdValidate(dataEntity, structureObj, yzjOrgMap, orgList);
                // 校验组织绑定的云之家上级组织是否存在
                yzjParentOrgIdValidate(dataEntity, structureObj, yzjParentOrgMap, yzjParentOrgIdMap, orgList);
            }
        }
        // Created only after all structure rows are scanned, so every id to look up is already
        // queued in orgList.
        IYzjOrgService yzjOrgService = YzjServiceFactory.getOrgService(yzjConfig);
        // 校验云之家根组织ID是否存在
        rootYzjOrgIdValidate(yzjOrgService);
        // 校验云之家上级组织ID待匹配的上级组织，如果云之家待匹配的上级组织与批量查询的组织绑定的上级组织不同，报错
        yzjParentOrgIdMatchValidate(yzjOrgMap, yzjParentOrgMap, yzjParentOrgIdMap);

        // Ids the service returns are removed from both pending maps; whatever is still left
        // afterwards was not found and is reported below.
        BaseBatchHandler.handle(orgList, batchList -> removeYzjOrgId(yzjOrgService, batchList, yzjOrgMap, yzjParentOrgMap));
        // Each remaining org-level Yzj id gets message BosOrgFormplugin_21 and an ERROR_YZJORGID
        // entry with view id 1.
        for (Map.Entry<String, ExtendedDataEntity> entry : yzjOrgMap.entrySet()) {
            ExtendedDataEntity dataEntity = entry.getValue();
            DynamicObject orgObj = dataEntity.getDataEntity();
            validatorHandler.handle(dataEntity,
                    ResManager.getKDString("BosOrgFormplugin_21", "bos-org-formplugin",
                            orgObj.getString("name")));
            addHealthError(orgObj.getLong("id"),
                    new OrgHealthError(OrgHealthErrorType.ERROR_YZJORGID.getType(), 1L));
        }
        // Each remaining parent Yzj id is reported against the child org whose structure row holds
        // it.
        for (Map.Entry<String, ExtendedDataEntity> entry : yzjParentOrgMap.entrySet()) {
            ExtendedDataEntity dataEntity = entry.getValue();
            DynamicObject orgObj = dataEntity.getDataEntity();
            validatorHandler.handle(dataEntity,
                    ResManager.getKDString("BosOrgFormplugin_22", "bos-org-formplugin",
                            orgObj.getString("name")));
            addHealthError(orgObj.getLong("id"),
                    new OrgHealthError(OrgHealthErrorType.ERROR_YZJPARENTORGID.getType(), 1L));
        }
    }

    /**
     * 校验云之家根组织ID是否存在
     *
     * @param yzjOrgService 云之家服务实现
     */
    private void rootYzjOrgIdValidate(IYzjOrgService yzjOrgService) {
        // 开启多根组织时，不校验云之家根组织
        if (orgOpContext.getConfigProvider().isMultiRoot()) {
            // With several roots allowed, there is no single root whose Yzj binding could be
            // compared.
            return;
        }
        Long rootOrgId = orgOpContext.getDataProvider().getRootOrgId();
        ExtendedDataEntity dataEntity = dataEntityMap.get(rootOrgId);
        // The root check runs only when the root org is part of this batch.
        if (dataEntity == null) {
            return;
        }
        String yzjRootOrgId = yzjOrgService.getRootOrgId();
        // A blank root id from the service is reported as a message only; no health error is
        // recorded and the duplicate lookup is skipped.
        if (StringUtils.isBlank(yzjRootOrgId)) {
            validatorHandler.handle(dataEntity,
                    ResManager.getKDString("BosOrgFormplugin_16", "bos-org-formplugin"));
            return;
        }
        // Finds other orgs bound to the root's Yzj id and reports one message per such org on the
        // root entity.
        QFilter yzjFilter = new QFilter("fyzjorgid", "=", yzjRootOrgId);
        yzjFilter = yzjFilter.and(new QFilter("id", "!=", rootOrgId));
        QFilter[] filters = new QFilter[]{yzjFilter};
        try (DataSet dataSet = QueryServiceHelper
                .queryDataSet("OrgHealthCheckValidator.rootYzjOrgIdValidate", "bos_org",
                        "name", filters, "")) {
            for (Row row : dataSet) {
                validatorHandler.handle(dataEntity,
                        ResManager.getKDString("BosOrgFormplugin_18", "bos-org-formplugin",
                                row.getString("name")));
            }
        }
    }

    /**
     * 校验云之家上级组织ID待匹配的上级组织，如果云之家待匹配的上级组织与批量查询的组织绑定的上级组织不同，报错
     *
     * @param yzjOrgMap       - [云之家组织ID:对象]
     * @param yzjParentOrgMap - [云之家上级组织ID:对象]
     * @param yzjParentOrgIdMap - [云之家上级组织ID:视图上级组织ID]
     */
    private void yzjParentOrgIdMatchValidate(Map<String, ExtendedDataEntity> yzjOrgMap,
            Map<String, ExtendedDataEntity> yzjParentOrgMap, Map<String, Long> yzjParentOrgIdMap) {
        // Pairs each Yzj parent id with the view parent id of the child that declared it.
        for (Iterator<Map.Entry<String, Long>> iterator = yzjParentOrgIdMap.entrySet().iterator(); iterator.hasNext();) {
            Map.Entry<String, Long> entry = iterator.next();
            String yzjParentOrgId = entry.getKey();
            // Only parent ids that some batch org is itself bound to can be matched here; the rest
            // are left for the reverse query below.
            ExtendedDataEntity dataEntity = yzjOrgMap.get(yzjParentOrgId);
            if (dataEntity == null) {
                continue;
            }
            // 假如云之家组织为100、上级组织为90，在批量查询的时候组织表存在100，但是其组织绑定的云之家组织不为90，则这里直接比较
            yzjParentOrgIdMatchValidate(dataEntity.getDataEntity().getLong("id"), entry.getValue(), yzjParentOrgId,
                    yzjParentOrgMap);
            // 既存在云之家组织为100、也存在云之家组织为90，则正常，这里不需要再比较了
            iterator.remove();
        }
        // When every parent id was resolved inside the batch, no query is needed.
        if (yzjParentOrgIdMap.isEmpty()) {
            return;
        }
        // 假如云之家组织为100、上级组织为90，但是在批量查询的时候组织表不存在组织绑定云之家组织为100，需要再反向查询一次
        QFilter[] filters = new QFilter[]{new QFilter("fyzjorgid", "in", yzjParentOrgIdMap.keySet())};
        try (DataSet dataSet = QueryServiceHelper
                .queryDataSet("OrgHealthCheckValidator.yzjParentOrgIdMatchValidate", "bos_org",
                        "id,fyzjorgid", filters, "")) {
            for (Row row : dataSet) {
                Long id = row.getLong("id");
                String yzjOrgId = row.getString("fyzjorgid");
                Long parentId = yzjParentOrgIdMap.get(yzjOrgId);
                yzjParentOrgIdMatchValidate(id, parentId, yzjOrgId, yzjParentOrgMap);
            }
        }
    }

    /**
     * 校验云之家上级组织ID是否匹配
     * 
     * @param id 组织对象ID
     * @param parentId 组织对应视图的上级组织ID
     * @param yzjParentOrgId 组织对应的云之家组织ID
     * @param yzjParentOrgMap - [云之家上级组织ID:对象]
     */
    private void yzjParentOrgIdMatchValidate(Long id, Long parentId, String yzjParentOrgId,
            Map<String, ExtendedDataEntity> yzjParentOrgMap) {
        // 上级组织为空，略过
        if (parentId == null) {
            // A parent id that could not be found, such as a lookup that returned null, counts as
            // nothing to compare.
            return;
        }
        // 视图的上级组织与该组织一致，则匹配，略过
        if (Objects.equals(parentId, id)) {
            // Equal ids mean the org bound to this Yzj id is the view parent, so the binding is
            // correct.
            return;
        }
        // The error goes to the child org that declared the Yzj parent id, not to the parent
        // itself.
        ExtendedDataEntity parentDataEntity = yzjParentOrgMap.get(yzjParentOrgId);
        if (parentDataEntity == null) {
            return;
        }
        DynamicObject orgObj = parentDataEntity.getDataEntity();
        validatorHandler.handle(parentDataEntity,
                ResManager.getKDString("BosOrgFormplugin_24", "bos-org-formplugin",
                        orgObj.getString("name")));
        // Stored with view id 1, the only view these Yzj checks cover.
        addHealthError(orgObj.getLong("id"),
                new OrgHealthError(OrgHealthErrorType.ERROR_YZJPARENTORGID.getType(), 1L));
    }

    /**
     * 校验组织绑定的云之家组织是否存在
     *
     * @param dataEntity   组织对象
     * @param structureObj 组织视图
     * @param yzjOrgMap    [云之家组织ID:对象]
     * @param orgList      待批量查询的云之家组织
     */
    private void yzjOrgIdValidate(ExtendedDataEntity dataEntity, DynamicObject structureObj,
            Map<String, ExtendedDataEntity> yzjOrgMap,
            List<YzjOrgParam> orgList) {
        DynamicObject orgObj = dataEntity.getDataEntity();
        String yzjOrgId = orgObj.getString("fyzjorgid");
        // A blank org-level Yzj id is reported and not queued, so the service is never asked about
        // it.
        if (StringUtils.isBlank(yzjOrgId)) {
            validatorHandler.handle(dataEntity,
                    ResManager.getKDString("BosOrgFormplugin_19", "bos-org-formplugin",
                            orgObj.getString("name")));
            addHealthError(orgObj.getLong("id"),
                    new OrgHealthError(OrgHealthErrorType.ERROR_YZJORGID.getType(), 1L));
            return;
        }
        // The org-level id and the id on the view's structure row must agree. A mismatch records
        // ERROR_VIEW_YZJORGID, yet the org-level id is still queued for the existence check.
        if (!Objects.equals(yzjOrgId, structureObj.getString("yzjorgid"))) {
            validatorHandler.handle(dataEntity,
                    ResManager.getKDString("BosOrgFormplugin_23", "bos-org-formplugin",
                            orgObj.getString("name")));
            addHealthError(orgObj.getLong("id"),
                    new OrgHealthError(OrgHealthErrorType.ERROR_VIEW_YZJORGID.getType(), 1L));
        }
        addYzjOrgParam(orgObj.getLong("id"), dataEntity, yzjOrgId, yzjOrgMap, orgList);
    }

    /**
     * 校验组织绑定的云之家上级组织是否存在
     * 
     * @param dataEntity      组织对象
     * @param structureObj    组织视图
     * @param yzjParentOrgMap [云之家上级组织ID:对象]
     * @param yzjParentOrgIdMap 云之家上级组织ID-视图的上级组织ID
     * @param orgList         待批量查询的云之家组织
     */
    private void yzjParentOrgIdValidate(ExtendedDataEntity dataEntity, DynamicObject structureObj,
            Map<String, ExtendedDataEntity> yzjParentOrgMap, Map<String, Long> yzjParentOrgIdMap,
            List<YzjOrgParam> orgList) {
        DynamicObject orgObj = dataEntity.getDataEntity();
        // viewparent_id is 0 when the view has no parent.
        long viewParentId = structureObj.getLong("viewparent_id");
        String yzjParentOrgId = structureObj.getString("yzjparentorgid");
        // Only a row that has a view parent needs a Yzj parent id, so a top-level org with a blank
        // value passes.
        if (StringUtils.isBlank(yzjParentOrgId)) {
            if (viewParentId != 0L) {
                validatorHandler.handle(dataEntity,
                        ResManager.getKDString("BosOrgFormplugin_20", "bos-org-formplugin",
                                orgObj.getString("name")));
                addHealthError(orgObj.getLong("id"),
                        new OrgHealthError(OrgHealthErrorType.ERROR_YZJPARENTORGID.getType(), 1L));
            }
            return;
        }
        // A shared Yzj parent id keeps only the last view parent id recorded.
        yzjParentOrgIdMap.put(yzjParentOrgId, viewParentId);
        // Queued under the parent's org id, so the same lookup that confirms org ids also confirms
        // parent ids.
        addYzjOrgParam(viewParentId, dataEntity, yzjParentOrgId, yzjParentOrgMap, orgList);
    }

    /**
     * 添加到暂存表
     * 
     * @param orgId 组织ID
     * @param dataEntity 组织数据
     * @param yzjOrgId 云之家组织ID
     * @param yzjOrgMap [云之家组织ID:对象]
     * @param orgList 待批量查询的云之家组织
     */
    private void addYzjOrgParam(long orgId, ExtendedDataEntity dataEntity, String yzjOrgId,
            Map<String, ExtendedDataEntity> yzjOrgMap, List<YzjOrgParam> orgList) {
        // The map entry is overwritten on duplicates, but the list always grows, so the same Yzj
        // id can be queued more than once.
        yzjOrgMap.put(yzjOrgId, dataEntity);
        YzjOrgParam orgParam = new YzjOrgParam();
        orgParam.setYzjOrgId(yzjOrgId);
        orgParam.setId(orgId);
        orgList.add(orgParam);
    }

    /**
     * 查询云之家组织，将存在云之家组织的数据从心机表中移除
     * 
     * @param yzjOrgService 云之家服务实现
     * @param orgList 待批量查询的云之家组织
     * @param yzjOrgMap [云之家组织ID:对象]
     * @param yzjParentOrgMap [云之家上级组织ID:对象]
     */
    private void removeYzjOrgId(IYzjOrgService yzjOrgService, List<YzjOrgParam> orgList,
            Map<String, ExtendedDataEntity> yzjOrgMap, Map<String, ExtendedDataEntity> yzjParentOrgMap) {
        // An empty queue means no remote call at all.
        if (orgList.isEmpty()) {
            return;
        }
        // Whatever the service returns marks those ids as existing; an empty or null result leaves
        // both maps unchanged, so every queued id is reported.
        List<Map<String, Object>> yzjOrgMapList = yzjOrgService.get(0, orgList);
        if (CollectionUtils.isEmpty(yzjOrgMapList)) {
            return;
        }
        for (Map<String, Object> orgMap : yzjOrgMapList) {
            Object yzjOrgId = orgMap.get("id");
            // A returned id clears both maps, so one org confirmed under an id also clears a
            // parent entry with the same key. Removal matches only when the returned value equals
            // the stored String key.
            yzjOrgMap.remove(yzjOrgId);
            yzjParentOrgMap.remove(yzjOrgId);
        }
    }

    /**
     * 保存异常数据修复履历
     */
    private void saveCheckedOrgHistory() {
        // 未指定一键修复的主记录id或没有异常记录时，不处理
        if (repairMasterId == 0 || CollectionUtils.isEmpty(orgErrorMap)) {
            return;
        }
        // Org id mapped to a one-entry map of the loaded org object and its capped error list,
        // built for OrgHealthCheckRepair.saveOrgHistory.
        Map<Long, Map<DynamicObject, List<OrgHealthError>>> orgObjErrorMap = new HashMap<>(dataEntityMap.size());
        for (Map.Entry<Long, List<OrgHealthError>> entry : orgErrorMap.entrySet()) {
            ExtendedDataEntity dataEntity = dataEntityMap.get(entry.getKey());
            // Errors for ids that are not in the batch map are dropped.
            if (dataEntity == null) {
                continue;
            }
            orgObjErrorMap.computeIfAbsent(entry.getKey(), v -> new HashMap<>(2)).put(dataEntity.getDataEntity(),
                    entry.getValue());
        }
        // The fixed argument "8" is passed unchanged alongside the master id.
        OrgHealthCheckRepair.saveOrgHistory(repairMasterId, "8", orgObjErrorMap);
    }
}
