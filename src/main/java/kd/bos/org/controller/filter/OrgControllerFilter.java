/*
 * Computes the set of organisation ids a list may show by intersecting up to three sources: ids
 * matched by custom parameters (rootId subtree, serialized structureFilter, range), ids from
 * OrgRelationFilter, and ids the current user is permitted. All of the work happens during
 * construction through initParam, so getOrgIdFilterSet is ready as soon as the object exists. A
 * null set means no restriction, while an empty set means nothing matches. When a page cache is
 * given, the result is stored under a key from OrgFilterCacheKey and reused only if the sorted,
 * serialized custom parameters equal those recorded at the last computation under that key.
 */
package kd.bos.org.controller.filter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.IPageCache;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 组织控制器类过滤
 */
public class OrgControllerFilter {

    private static final Log log = LogFactory.getLog(OrgControllerFilter.class);

    private ListShowParameter listShowParameter;

    /**
     * Accumulated result: it stays null until some source restricts it, and after that it only
     * shrinks by intersection.
     */
    private Set<Long> orgIdFilterSet;

    /**
     * 参数
     */
    private Map<String, Object> customParams;

    /**
     * 组织视图编码
     */
    private String orgViewNumber;

    /**
     * Optional; when it is null, every construction recomputes the set and nothing is cached.
     */
    private IPageCache pageCache;

    /**
     * Prefix of the cache entry, one per cache key, holding the sorted JSON of the custom
     * parameters that the cached set under that key was computed from.
     */
    private static final String CACHEKEY_CUSTOM_PARAM = "key_custom_param";


    public OrgControllerFilter(ListShowParameter listShowParameter) {
        this.initParam(listShowParameter, null, null);
    }

    public OrgControllerFilter(ListShowParameter listShowParameter, IPageCache pageCache) {
        this.initParam(listShowParameter, pageCache, (String) listShowParameter.getCustomParam("orgViewSchemeNumber"));
    }

    public OrgControllerFilter(ListShowParameter listShowParameter, IPageCache pageCache, String orgViewNumber) {
        this.initParam(listShowParameter, pageCache, orgViewNumber);
    }

    private void initParam(ListShowParameter listShowParameter, IPageCache pageCache, String orgViewNumber) {
        this.listShowParameter = listShowParameter;
        this.pageCache = pageCache;
        this.orgViewNumber = orgViewNumber;
        this.customParams = listShowParameter.getCustomParams();
        if (this.orgViewNumber == null) {
            this.orgViewNumber = (String) listShowParameter.getCustomParam("orgViewSchemeNumber");
        }
        // orgViewNumber and customParams must be assigned before this call, because the cache key
        // and every query read them.
        this.addOrgFilterFromCache();
    }

    public Set<Long> getOrgIdFilterSet() {
        return this.orgIdFilterSet;
    }

    /**
     * 取交集<br/>
     * 注意null值的处理，null表示不过滤
     */
    private void retainOrgIdFilterSet(Collection<Long> orgIdSet) {
        // A null argument is a no-op, so a source that imposes no restriction leaves the current
        // result intact.
        if (orgIdSet == null) {
            return;
        }
        // The first restricting source is copied into a new HashSet, so later retainAll calls
        // never touch the caller's collection; for example, {1,2,3} followed by {2,3,4} leaves
        // {2,3}.
        if (this.orgIdFilterSet == null) {
            this.orgIdFilterSet = new HashSet<>(orgIdSet.size());
            this.orgIdFilterSet.addAll(orgIdSet);
        } else {
            this.orgIdFilterSet.retainAll(orgIdSet);
        }
    }

    private void addOrgFilterFromCache() {
        // 将参数转化成有序的映射关系，避免同一参数不同顺序得到不同的缓存值
        String customParamsValue = SerializationUtils.toJsonString(new TreeMap<>(this.customParams));
        String orgFilterSetCache = null;
        // The key covers only the view number and isOrgBaseAdmin, so the parameters stored for
        // that key are what separate calls that differ in rootId, range or other parameters.
        String cacheKey = OrgFilterCacheKey.getKey(this.orgViewNumber, this.customParams);
        if (this.pageCache != null) {
            String customParamsCacheValue = this.pageCache.get(CACHEKEY_CUSTOM_PARAM + cacheKey);
            // 参数不一致时，如：传了不同的rootId参数，不使用缓存
            if (StringUtils.equals(customParamsCacheValue, customParamsValue)) {
                orgFilterSetCache = this.pageCache.get(cacheKey);
            }
        }

        // The set is recomputed when there is no page cache, when the parameters differ from those
        // last recorded, or when no entry exists for the key.
        if (orgFilterSetCache == null) {
            // 重新构造orgIdFilterSet
            this.addOrgFixedFilter();
            if (this.pageCache != null) {
                if (this.orgIdFilterSet == null) {
                    // 表示不过滤
                    this.pageCache.put(cacheKey, "");
                } else {
                    this.pageCache.put(cacheKey, SerializationUtils.toJsonString(this.orgIdFilterSet));
                }
                // 记录当前参数
                this.pageCache.put(CACHEKEY_CUSTOM_PARAM + cacheKey, customParamsValue);
            }
        } else if (StringUtils.isNotBlank(orgFilterSetCache)) {
            // 若orgFilterSetCache为空字符串时表示不过滤
            Set<Long> cacheSet = new HashSet<>(SerializationUtils.fromJsonStringToList(orgFilterSetCache, Long.class));
            // orgIdFilterSet is still null at this point, so this step simply adopts the cached
            // set.
            this.retainOrgIdFilterSet(cacheSet);
        }
    }

    /**
     * 获取固定过滤条件
     */
    private void addOrgFixedFilter() {
        // 1.参数过滤
        this.getCustomParamFilter();
        // An empty set after the parameter step already excludes everything, so the relation and
        // permission queries are skipped; a null set continues to the next steps.
        if (this.orgIdFilterSet != null && this.orgIdFilterSet.isEmpty()) {
            return;
        }
        
        // 2.listShowParameter的关联关系过滤
        OrgRelationFilter relationFilter = new OrgRelationFilter(this.listShowParameter);
        List<Long> relationFilterOrgIds = relationFilter.getOrgIds();
        // An empty relation result counts as no restriction, not as excluding every organisation.
        if (!CollectionUtils.isEmpty(relationFilterOrgIds)) {
            this.retainOrgIdFilterSet(relationFilterOrgIds);
        }

        // 3.当前用户权限过滤
        this.getPermOrgsFilter();
        
    }

    /**
     * 获取自定义参数rootId保存的组织过滤条件 及 用户指定参数
     */
    private void getCustomParamFilter() {
        QFilter customFilter = null;
        Object rootId = this.customParams.get("rootId");
        // A rootId that is not numeric makes Long.parseLong throw NumberFormatException.
        if (StringUtils.isNotBlank(rootId)) {
            long customRootId = Long.parseLong(rootId.toString());
            // 1.获取该组织在组织架构中的顺序号
            QFilter viewFilter = new QFilter("view.number", "=", this.orgViewNumber);
            viewFilter = viewFilter.and(new QFilter("org", "=", customRootId));
            QFilter[] filters = new QFilter[]{viewFilter};
            // Looks up the root's long number within the chosen view; if the root has no structure
            // row in that view, no subtree filter is built.
            try (DataSet dataSet = QueryServiceHelper.queryDataSet("OrgControllerFilter.getCustomParamFilter,rootId",
                    "bos_org_structure", "longnumber", filters, "")) {
                if (dataSet.hasNext()) {
                    Row structObj = dataSet.next();

                    // 2.获取该组织及下级的组织
                    String longNumber = structObj.getString("longnumber");
                    // Descendants are matched by long-number prefix plus the separator, and the
                    // root itself by id; for example, root 01!02 matches 01!02!03 but not 01!020,
                    // and not 01!02 itself without the org clause.
                    QFilter longnumberFilter = new QFilter("longnumber", "like", longNumber + "!" + "%");
                    longnumberFilter = longnumberFilter.or(new QFilter("org", "=", customRootId));
                    customFilter = longnumberFilter;
                }
            }
        }
        // 添加用户指定自定义的过滤条件
        customFilter = this.getStructureFilters(customFilter);
        // With neither rootId nor structureFilter the filter stays null, and this step adds no
        // restriction even when range is set.
        this.getOrgIdsByCustomFilter(customFilter);
    }

    /**
     * 获取自定义的过滤条件 保存的组织过滤条件
     *
     * @param customFilter 自定义过滤条件，为null时不过滤
     */
    private void getOrgIdsByCustomFilter(QFilter customFilter) {
        if (customFilter == null) {
            return;
        }
        // 添加限定过滤组织ID范围
        Object rangeOrgList = this.customParams.get("range");
        if (rangeOrgList != null) {
            // range only narrows an existing custom filter, because it is ANDed onto that filter
            // and never applied on its own.
            QFilter rangeFilter = new QFilter("org", "in", rangeOrgList);
            customFilter = customFilter.and(rangeFilter);
        }

        QFilter viewFilter = new QFilter("view.number", "=", this.orgViewNumber);
        // The view filter is always included, so ids come only from structure rows of this view;
        // an empty result produces an empty set that excludes everything.
        QFilter[] filters = new QFilter[]{customFilter, viewFilter};
        List<Long> orgIds = new ArrayList<>();
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("OrgControllerFilter.getOrgIdsByCustomFilter",
                "bos_org_structure", "org", filters, "")) {
            for (Row structure : dataSet) {
                Long orgId = structure.getLong("org");
                orgIds.add(orgId);
            }
        }
        log.info("【组织查询】组织控制器自定义参数过滤条件：" + orgIds);
        this.retainOrgIdFilterSet(orgIds);
    }

    /**
     * 获取自定义筛选条件
     *
     * @param customFilter 原customFilter
     * @return customFilter
     */
    private QFilter getStructureFilters(QFilter customFilter) {
        Object structureFilterObj = this.customParams.get("structureFilter");
        if (StringUtils.isBlank(structureFilterObj)) {
            return customFilter;
        }
        QFilter structureFilter;
        try {
            structureFilter = QFilter.fromSerializedString(structureFilterObj.toString());
        } catch (Exception e) {
            // Any failure to deserialize structureFilter surfaces as a KDBizException with a
            // localized message instead of the underlying exception.
            throw new KDBizException(ResManager.getKDString("OrgControllerFilter_0", "bos-org-formplugin", new Object[0]));
        }
        if (customFilter == null) {
            customFilter = structureFilter;
        } else {
            customFilter = customFilter.and(structureFilter);
        }
        return customFilter;
    }

    /**
     * 根据当前用户权限过滤根据isOrgBaseAdmin、isAddUserPermOrgFilter参数过滤权限内的组织
     */
    private void getPermOrgsFilter() {
        long userId = RequestContext.get().getCurrUserId();

        // 设置isOrgBaseAdmin值为true，则下列接口只会返回基础资料管理员权限范围下组织
        // 设置isOrgBaseAdmin值为false，则下列接口只会返回人员权限范围下组织
        // 但是能匹配isOrgBaseAdmin为true、false的权限项，否则不返回组织
        Object isAddChargeOrgFilter = this.customParams.get("isOrgBaseAdmin");
        // When isOrgBaseAdmin is true, only admin users are restricted, to their charge
        // organisations; a non-admin user gets no restriction from this step, and
        // isAddUserPermOrgFilter is not consulted.
        if (isAddChargeOrgFilter != null && Boolean.parseBoolean(isAddChargeOrgFilter.toString())) {
            if (PermissionServiceHelper.isAdminUser(userId)) {
                HasPermOrgResult hasPermOrgResult = PermissionServiceHelper.getAdminChargeOrg(userId, this.orgViewNumber, false);
                // hasAllOrgPerm means unrestricted, so the set is left untouched.
                if (!hasPermOrgResult.hasAllOrgPerm()) {
                    this.retainOrgIdFilterSet(hasPermOrgResult.getHasPermOrgs());
                    log.info("【组织查询】组织控制器管理员管辖范围过滤条件：" + hasPermOrgResult.getHasPermOrgs());
                }
            }
        } else {
            Object isAddUserPermOrgFilter = this.customParams.get("isAddUserPermOrgFilter");
            if (isAddUserPermOrgFilter != null && Boolean.parseBoolean(isAddUserPermOrgFilter.toString())) {
                this.getUserHasPermOrgs();
            }
        }
    }

    /**
     * 获取用户权限组织信息
     * 1.没有设置权限对象时，取得用户能匹配任何对象的方案分配的组织范围
     * 2.设置权限对象时，取得用户能匹配这个业务对象的方案分配的组织范围
     */
    private void getUserHasPermOrgs() {
        // 获取应用ID
        String appId = "";
        String entityNum = "";
        // appId is resolved only when permEntityNumber is given; otherwise both values stay empty
        // and the general user-permission query below is used.
        if (StringUtils.isNotBlank(this.customParams.get("permEntityNumber"))) {
            entityNum = this.customParams.get("permEntityNumber").toString();
            // 获取应用
            appId = BizAppServiceHelp.getAppIdByFormNum(entityNum);
        }
        long userId = RequestContext.get().getCurrUserId();
        HasPermOrgResult permOrg;
        if (StringUtils.isBlank(entityNum)) {
            // 1.没有设置权限对象时，取得用户能匹配任何对象的方案分配的组织范围
            permOrg = PermissionServiceHelper.getUserHasPermOrgs(userId, false);
        } else {
            // 2.设置权限对象时，取得用户能匹配这个业务对象的方案分配的组织范围
            permOrg = PermissionServiceHelper.getAllPermOrgs(userId, this.orgViewNumber, appId, entityNum,
                    "47150e89000000ac", false);
        }
        // A null result, or permission over all organisations, leaves the set unchanged.
        if (permOrg != null && !permOrg.hasAllOrgPerm()) {
            // 设置组织过滤条件
            this.retainOrgIdFilterSet(permOrg.getHasPermOrgs());
            log.info("【组织查询】组织控制器人员权限范围过滤条件：" + permOrg.getHasPermOrgs());
        }
    }


}
