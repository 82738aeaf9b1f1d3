/*
 * Repairs the organizations flagged by an org health check and writes each outcome back onto its
 * result row. execute parses each row's "key" JSON into an OrgHealthError and passes the parsed
 * rows through a fixed chain of repair steps: plain SQL flag updates, an ORM rebuild of long
 * numbers, full names and levels, and alignment of yzj ids through the yzj org service. Rows that
 * fail get status "E" with a message, and their seq is collected in errorRows. All other rows get
 * status "D", and their "after" column holds the value reloaded after the repair. Repaired orgs
 * are then written to bos_org_history, and initContext must run before any repair because every
 * write reads the separators, modifier and time it sets.
 */
package kd.bos.org.opplugin.check;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.TextProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.model.OrgSeparation;
import kd.bos.org.utils.DynamicObjectUtils;
import kd.bos.org.utils.OrgViewUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.yzj.config.YzjConfigServiceHelper;
import kd.bos.yzj.model.YzjConfig;
import kd.bos.yzj.model.org.YzjOrgParam;
import kd.bos.yzj.service.YzjServiceFactory;

/**
 * 组织健康检查修复执行类
 */
public class OrgHealthCheckRepair {
    private static final Log log = LogFactory.getLog(OrgHealthCheckRepair.class);
    /**
     * Stored as masterid on every bos_org_history record that saveOrgHistory writes at the end of
     * execute.
     */
    private final long masterId;
    /**
     * Result rows of the check. Each must carry "key" (OrgHealthError JSON), "org", "status",
     * "after" and "seq". Status and after are written back onto these same objects.
     */
    private final List<DynamicObject> rows;
    /**
     * Holds the seq values of rows marked "E". It is a set, so a row that fails in several steps
     * is counted once; execute returns it.
     */
    private final Set<Integer> errorRows;
    /**
     * Set by initContext. It joins a parent long number to the org number and builds the
     * like-filter that finds descendants.
     */
    private String longNumberSep;
    /**
     * Set by initContext. It joins a parent's full name to the org name for each language.
     */
    private String fullNameSep;
    private static final String SPLIT_STRUCTURE = "\\.";
    /**
     * The two-backslash department key that repairYzjId looks up for a yzj result that has no
     * parent.
     */
    private static final String ROOT_DEPARTMENT = "\\\\";
    /**
     * Captured once in initContext, so every record touched in one run carries the same modifier
     * and timestamp.
     */
    private long modifierId;
    private Date modifyTime;

    /**
     * rows may be null; execute then returns the empty error set without touching anything.
     */
    public OrgHealthCheckRepair(long masterId, List<DynamicObject> rows) {
        this.masterId = masterId;
        this.rows = rows;
        this.errorRows = rows == null ? new HashSet(0) : new HashSet(rows.size());
    }

    /**
     * Returns the seq numbers of rows that could not be parsed or repaired. A null or empty row
     * list, or a list in which no row parses, returns before initContext and opens no trace span.
     */
    public Set<Integer> execute() {
        if (CollectionUtils.isEmpty(this.rows)) {
            return this.errorRows;
        } else {
            // Keyed by the row object itself, so each row keeps exactly one parsed error. Several
            // rows for the same org stay separate entries.
            Map<DynamicObject, OrgHealthError> rowObjErrorMap = new HashMap(this.rows.size());
            Iterator<DynamicObject> rowIterator = this.rows.iterator();

            while(rowIterator.hasNext()) {
                DynamicObject rowObj = rowIterator.next();
                String errorJson = rowObj.getString("key");
                OrgHealthError healthError = null;

                try {
                    // A key that is not valid JSON throws, and the exception is swallowed. A key
                    // that parses to null falls into the same branch.
                    healthError = SerializationUtils.fromJsonString(errorJson, OrgHealthError.class);
                } catch (Exception e) {
                    // an unparseable key is reported as a row error below
                }

                if (healthError == null) {
                    this.feedbackError(rowObj, ResManager.getKDString("BosOrgFormplugin_29", "bos-org-formplugin", new Object[0]));
                } else {
                    // getT is the type code. An unknown code makes OrgHealthErrorType.get return
                    // null, and the row is flagged with a different message from a parse failure.
                    OrgHealthErrorType type = OrgHealthErrorType.get(healthError.getT());
                    if (type == null) {
                        this.feedbackError(rowObj, ResManager.getKDString("BosOrgFormplugin_30", "bos-org-formplugin", new Object[0]));
                    } else {
                        // A row left at "E" by an earlier run is reset to "C" with an empty after
                        // value, so its old error text is cleared. A failure in this run sets "E"
                        // again, and feedback skips only rows still at "E".
                        if (Objects.equals(rowObj.get("status"), "E")) {
                            rowObj.set("status", "C");
                            rowObj.set("after", "");
                        }

                        rowObjErrorMap.put(rowObj, healthError);
                    }
                }
            }

            // Every row failed to parse, so errorRows already holds all of them and no database
            // work is done.
            if (rowObjErrorMap.isEmpty()) {
                return this.errorRows;
            } else {
                // Runs only when something is left to repair, so the separator and user lookups
                // are skipped for input that is entirely bad.
                this.initContext();
                EntityTraceSpan span = EntityTracer.create("OrgHealthCheckRepair", "execute");
                Throwable error = null;

                Map<Long, Map<DynamicObject, List<OrgHealthError>>> orgObjErrorMap;
                try {
                    // The steps run in this order and share rowObjErrorMap; each picks out only
                    // rows of its own error types. repairYzjParentId comes after repairYzjId so it
                    // reads the ids just saved, and repairViewYzjId copies the org's id after
                    // both.
                    this.repairIsBizOrg(span, rowObjErrorMap);
                    this.repairLeaf(span, rowObjErrorMap);
                    this.repairCtrlUnit(span, rowObjErrorMap);
                    this.repairBiz(span, rowObjErrorMap);
                    this.repairOrg(span, rowObjErrorMap);
                    this.repairYzjId(span, rowObjErrorMap);
                    this.repairYzjParentId(span, rowObjErrorMap);
                    this.repairViewYzjId(span, rowObjErrorMap);
                    // feedback must follow every repair. It reads the final status of each row and
                    // reloads the orgs to fill the after column.
                    orgObjErrorMap = this.feedback(span, rowObjErrorMap);
                    // "9" is passed as the enable value of every history record written for this
                    // run.
                    saveOrgHistory(this.masterId, "9", orgObjErrorMap);
                } catch (Throwable e) {
                    // The throwable is kept so that a failure while closing the span is attached
                    // to it as suppressed instead of replacing it.
                    error = e;
                    throw e;
                } finally {
                    if (span != null) {
                        if (error != null) {
                            try {
                                span.close();
                            } catch (Throwable closeError) {
                                error.addSuppressed(closeError);
                            }
                        } else {
                            span.close();
                        }
                    }

                }

                return this.errorRows;
            }
        }
    }

    /**
     * Reads the org separators from OrgUnitServiceHelper and the current user from RequestContext.
     * Every later write depends on these four fields.
     */
    private void initContext() {
        OrgSeparation orgSeparation = OrgUnitServiceHelper.getOrgSeparation();
        this.longNumberSep = orgSeparation.getLongNumberSep();
        this.fullNameSep = orgSeparation.getFullNameSep();
        this.modifierId = RequestContext.get().getCurrUserId();
        this.modifyTime = new Date();
    }

    /**
     * Aligns FISBIZORG with whether the org has a structure row in view 15. The first statement
     * clears the flag when no such row exists, and the second sets it when one does. Their flag
     * and EXISTS conditions are opposite, so at most one changes a given org. Both bind modifier,
     * time and org id.
     */
    private void repairIsBizOrg(EntityTraceSpan span, Map<DynamicObject, OrgHealthError> rowObjErrorMap) {
        String sql1 = "UPDATE T_ORG_ORG SET FMODIFIERID = ?, FMODIFYTIME = ?, FISBIZORG = '0' WHERE FISBIZORG = '1' AND FID = ? AND NOT EXISTS (SELECT 1 FROM T_ORG_STRUCTURE WHERE T_ORG_ORG.FID = FORGID AND FVIEWID = 15)";
        String sql2 = "UPDATE T_ORG_ORG SET FMODIFIERID = ?, FMODIFYTIME = ?, FISBIZORG = '1' WHERE FISBIZORG = '0' AND FID = ? AND EXISTS (SELECT 1 FROM T_ORG_STRUCTURE WHERE T_ORG_ORG.FID = FORGID AND FVIEWID = 15)";
        this.repairBySQL(span, rowObjErrorMap, OrgHealthErrorType.ERROR_ISBIZORG, sql1, sql2);
    }

    /**
     * Sets FISLEAF and FISBIZUNIT together, based on whether any structure row in the same view
     * names this org as parent: '0' when children exist, '1' when none. Parameters are modifier,
     * time, org id and the error's K as the view id.
     */
    private void repairLeaf(EntityTraceSpan span, Map<DynamicObject, OrgHealthError> rowObjErrorMap) {
        // The self-read goes through the derived table T. MySQL, for example, rejects an UPDATE
        // whose subquery selects directly from the table being updated.
        String sql1 = "UPDATE T_ORG_STRUCTURE SET FMODIFIERID = ?, FMODIFYTIME = ?, FISLEAF = '0', FISBIZUNIT = '0' WHERE FISLEAF = '1' AND FORGID = ? AND FVIEWID = ? AND EXISTS (SELECT 1 FROM (SELECT C.FPARENTID, C.FVIEWID FROM T_ORG_STRUCTURE C) T WHERE (T.FVIEWID = T_ORG_STRUCTURE.FVIEWID AND T_ORG_STRUCTURE.FORGID = T.FPARENTID))";
        String sql2 = "UPDATE T_ORG_STRUCTURE SET FMODIFIERID = ?, FMODIFYTIME = ?, FISLEAF = '1', FISBIZUNIT = '1' WHERE FISLEAF = '0' AND FORGID = ? AND FVIEWID = ? AND NOT EXISTS (SELECT 1 FROM (SELECT C.FPARENTID, C.FVIEWID FROM T_ORG_STRUCTURE C) T WHERE (T.FVIEWID = T_ORG_STRUCTURE.FVIEWID AND T_ORG_STRUCTURE.FORGID = T.FPARENTID))";
        this.repairBySQL(span, rowObjErrorMap, OrgHealthErrorType.ERROR_ISLEAF, sql1, sql2);
    }

    /**
     * Only sets the control-unit flag to '1'. No statement here ever clears it.
     */
    private void repairCtrlUnit(EntityTraceSpan span, Map<DynamicObject, OrgHealthError> rowObjErrorMap) {
        String sql1 = "UPDATE T_ORG_STRUCTURE SET FMODIFIERID = ?, FMODIFYTIME = ?, FISCTRLUNIT = '1' WHERE FISCTRLUNIT = '0' AND FORGID = ? AND FVIEWID = ?";
        this.repairBySQL(span, rowObjErrorMap, OrgHealthErrorType.ERROR_ISCTRLUNIT, sql1);
    }

    /**
     * Groups ERROR_BIZ rows by K, which is a bos_org_biz id, and looks up that entry's ffieldname
     * column. It then runs two statements that set that T_ORG_ORG column to '1' when the org has a
     * structure row in a view whose tree type is K, and to '0' when it has none.
     */
    private void repairBiz(EntityTraceSpan span, Map<DynamicObject, OrgHealthError> rowObjErrorMap) {
        Map<Long, Map<DynamicObject, OrgHealthError>> repairBizOrgRowMap = new HashMap(rowObjErrorMap.size());
        Iterator<Entry<DynamicObject, OrgHealthError>> entryIterator = rowObjErrorMap.entrySet().iterator();

        while(entryIterator.hasNext()) {
            Entry<DynamicObject, OrgHealthError> entry = entryIterator.next();
            OrgHealthError healthError = entry.getValue();
            OrgHealthErrorType type = OrgHealthErrorType.get(healthError.getT());
            if (type == OrgHealthErrorType.ERROR_BIZ) {
                DynamicObject rowObj = entry.getKey();
                // One inner map per biz id. Rows of other biz ids never land in it, so repairBySQL
                // below sees only this group's rows.
                repairBizOrgRowMap.computeIfAbsent(healthError.getK(), (v) -> {
                    return new HashMap(rowObjErrorMap.size());
                }).put(rowObj, healthError);
            }
        }

        if (span.isRealtime()) {
            span.addLocaleTag(OrgHealthErrorType.ERROR_BIZ.name(), repairBizOrgRowMap);
        }

        if (!repairBizOrgRowMap.isEmpty()) {
            QFilter idFilter = new QFilter("id", "in", repairBizOrgRowMap.keySet());
            QFilter[] bizFilters = new QFilter[]{idFilter};
            // Biz ids that are not found give no entry here. Their rows are neither repaired nor
            // flagged and reach feedback as done.
            Map<Object, DynamicObject> bizObjMap = BusinessDataServiceHelper.loadFromCache("bos_org_biz", "id,ffieldname", bizFilters);
            Iterator<Entry<Object, DynamicObject>> bizIterator = bizObjMap.entrySet().iterator();

            while(bizIterator.hasNext()) {
                Entry<Object, DynamicObject> bizEntry = bizIterator.next();
                Object bizId = bizEntry.getKey();
                // The cache key is matched against the K values used for grouping. A key with no
                // group returns null and is skipped.
                Map<DynamicObject, OrgHealthError> targetRowErrorMap = repairBizOrgRowMap.get(bizId);
                if (CollectionUtils.isEmpty(targetRowErrorMap)) {
                    continue;
                }

                DynamicObject bizObj = bizEntry.getValue();
                String fieldName = bizObj.getString("ffieldname");
                // A blank column name cannot be put into the SQL text, so such a biz entry is
                // skipped without marking its rows.
                if (StringUtils.isBlank(fieldName)) {
                    continue;
                }

                // The column name is substituted twice, in SET and in WHERE. The fourth parameter
                // bound by repairBySQL is the error's K and fills FTREETYPEID, so one biz id both
                // groups the rows and filters the view schemas. It is bound only when K is neither
                // null nor 0.
                String sql1 = String.format("UPDATE T_ORG_ORG SET FMODIFIERID = ?, FMODIFYTIME = ?, %s = '0' WHERE T_ORG_ORG.%s = '1' AND T_ORG_ORG.FID = ? AND NOT EXISTS (SELECT 1 FROM T_ORG_STRUCTURE S INNER JOIN T_ORG_VIEWSCHEMA TOV ON S.FVIEWID = TOV.FID AND TOV.FTREETYPEID = ? WHERE S.FORGID = T_ORG_ORG.FID)", fieldName, fieldName);
                String sql2 = String.format("UPDATE T_ORG_ORG SET FMODIFIERID = ?, FMODIFYTIME = ?, %s = '1' WHERE T_ORG_ORG.%s = '0' AND T_ORG_ORG.FID = ? AND EXISTS (SELECT 1 FROM T_ORG_STRUCTURE S INNER JOIN T_ORG_VIEWSCHEMA TOV ON S.FVIEWID = TOV.FID AND TOV.FTREETYPEID = ? WHERE S.FORGID = T_ORG_ORG.FID)", fieldName, fieldName);
                this.repairBySQL(span, targetRowErrorMap, OrgHealthErrorType.ERROR_BIZ, sql1, sql2);
            }
        }
    }

    /**
     * Runs one statement against the base route for every parameter array. Any exception is logged
     * and turned into false, so the caller can mark the affected rows instead of aborting the
     * whole run.
     */
    private boolean executeBatch(String sql, List<Object[]> paramsList) {
        try {
            DB.executeBatch(DBRoute.base, sql, paramsList);
            return true;
        } catch (Exception e) {
            log.warn("【组织健康检查】执行批量更新失败。", e);
            return false;
        }
    }

    /**
     * Sorts long number, full name and trailing-space rows into maps shaped view id → org id →
     * type codes. Space errors are not tied to a view, so they go under view key 0 in
     * repairAllViewOrgTypeMap; long number and full name errors go under their K view. The two
     * maps are repaired in separate repairStructure passes, the all-view one first.
     */
    private void repairOrg(EntityTraceSpan span, Map<DynamicObject, OrgHealthError> rowObjErrorMap) {
        Map<Long, Map<Long, Set<Integer>>> repairAllViewOrgTypeMap = new HashMap(rowObjErrorMap.size());
        Map<Long, Set<Integer>> repairOrgTypeMap = new HashMap(rowObjErrorMap.size());
        // Key 0 is the marker that queryParentStructure and repairStructure look for to treat an
        // entry as covering every view.
        repairAllViewOrgTypeMap.put(0L, repairOrgTypeMap);
        Map<Long, Map<Long, Set<Integer>>> repairViewOrgTypeMap = new HashMap(rowObjErrorMap.size());
        Iterator<Entry<DynamicObject, OrgHealthError>> entryIterator = rowObjErrorMap.entrySet().iterator();

        while(entryIterator.hasNext()) {
            Entry<DynamicObject, OrgHealthError> entry = entryIterator.next();
            OrgHealthError healthError = entry.getValue();
            OrgHealthErrorType type = OrgHealthErrorType.get(healthError.getT());
            long orgId = entry.getKey().getLong("org");
            Map<Long, Set<Integer>> orgTypeMap;
            // Only these four types are handled here. Any other type falls through the switch and
            // is left to the other steps.
            switch(type) {
            case ERROR_LONGNUMBER:
            case ERROR_FULLNAME:
                orgTypeMap = repairViewOrgTypeMap.computeIfAbsent(healthError.getK(), (v) -> {
                    return new HashMap(rowObjErrorMap.size());
                });
                // One set per org, so an org flagged for both long number and full name in the
                // same view holds both codes and is rebuilt in a single pass.
                orgTypeMap.computeIfAbsent(orgId, (v) -> {
                    return new HashSet(2);
                }).add(type.getType());
                break;
            case SPACE_NUMBER:
            case SPACE_NAME:
                repairOrgTypeMap.computeIfAbsent(orgId, (v) -> {
                    return new HashSet(2);
                }).add(type.getType());
            }
        }

        if (span.isRealtime()) {
            span.addLocaleTag(OrgHealthErrorType.SPACE_NUMBER.name(), repairOrgTypeMap);
            span.addLocaleTag(OrgHealthErrorType.ERROR_LONGNUMBER.name(), repairViewOrgTypeMap);
        }

        // The maps are kept in two passes rather than merged: a key-0 entry makes
        // queryParentStructure apply that one map to every view, which would hide the per-view
        // entries.
        if (!repairOrgTypeMap.isEmpty()) {
            this.repairStructure(repairAllViewOrgTypeMap);
        }

        if (!repairViewOrgTypeMap.isEmpty()) {
            this.repairStructure(repairViewOrgTypeMap);
        }

    }

    /**
     * Loads the affected orgs with their structure entries, ordered by structure.longnumber. It
     * trims number and name where space errors were found and rebuilds long number, full name and
     * level for each entry in the views being repaired. It then saves the orgs and rewrites all
     * descendants through repairSubStructure.
     */
    private void repairStructure(Map<Long, Map<Long, Set<Integer>>> repairViewOrgTypeMap) {
        if (!repairViewOrgTypeMap.isEmpty()) {
            Set<Long> repairOrgIds = new HashSet(repairViewOrgTypeMap.size());
            Iterator<Entry<Long, Map<Long, Set<Integer>>>> viewIterator = repairViewOrgTypeMap.entrySet().iterator();

            while(viewIterator.hasNext()) {
                Entry<Long, Map<Long, Set<Integer>>> entry = viewIterator.next();
                repairOrgIds.addAll(entry.getValue().keySet());
            }

            QFilter idFilter = new QFilter("id", "in", repairOrgIds);
            QFilter[] filters = new QFilter[]{idFilter};
            DynamicObject[] orgObjArr = BusinessDataServiceHelper.load("bos_org", "id,number,name,modifier,modifytime,structure.view,structure.viewparent,structure.longnumber,structure.fullname,structure.level,structure.viewmodifier,structure.viewmodifytime", filters, "structure.longnumber");
            if (orgObjArr != null) {
                if (orgObjArr.length != 0) {
                    Map<Long, TreeMap<String, Set<Integer>>> viewLongNumberMap = new HashMap(64);
                    // Also fills viewLongNumberMap with the long numbers whose subtrees need
                    // rewriting. It returns parent structures cached per view and org id.
                    Map<Long, Map<Long, DynamicObject>> viewOrgStructureMap = this.queryParentStructure(repairOrgIds, repairViewOrgTypeMap, viewLongNumberMap);
                    // Outside the key-0 pass this is an empty map, so errorTypes below starts
                    // empty for each org and is filled from the view entries.
                    Map<Long, Set<Integer>> repairOrgTypeMap = repairViewOrgTypeMap.getOrDefault(0L, new HashMap(0));

                    for(DynamicObject orgObj : orgObjArr) {
                        orgObj.set("modifier", this.modifierId);
                        orgObj.set("modifytime", this.modifyTime);
                        long orgId = orgObj.getLong("id");
                        // In the key-0 pass this is the same set that queryParentStructure stored
                        // in viewLongNumberMap, so codes added below also drive the descendant
                        // pass.
                        Set<Integer> errorTypes = repairOrgTypeMap.getOrDefault(orgId, new HashSet(0));
                        ILocaleString name;
                        DynamicObjectCollection structureCol;
                        // Trimming the number changes every long number built from it, so
                        // ERROR_LONGNUMBER is added to get them rebuilt. For example, number "01 "
                        // becomes "01", and the long numbers below follow.
                        if (errorTypes.contains(OrgHealthErrorType.SPACE_NUMBER.getType())) {
                            orgObj.set("number", orgObj.getString("number").trim());
                            errorTypes.add(OrgHealthErrorType.ERROR_LONGNUMBER.getType());
                        }

                        // Trimmed names likewise force ERROR_FULLNAME. Only non-blank locale
                        // values are trimmed; blank ones are left as they are.
                        if (errorTypes.contains(OrgHealthErrorType.SPACE_NAME.getType())) {
                            errorTypes.add(OrgHealthErrorType.ERROR_FULLNAME.getType());
                            name = orgObj.getLocaleString("name");
                            Iterator<Entry<String, String>> nameIterator = name.entrySet().iterator();

                            while(nameIterator.hasNext()) {
                                Entry<String, String> entry = nameIterator.next();
                                if (StringUtils.isNotBlank(entry.getValue())) {
                                    name.setItem(entry.getKey(), entry.getValue().trim());
                                }
                            }

                            orgObj.set("name", name);
                        }

                        structureCol = orgObj.getDynamicObjectCollection("structure");
                        Iterator<DynamicObject> structureIterator = structureCol.iterator();

                        while(structureIterator.hasNext()) {
                            DynamicObject structureObj = structureIterator.next();
                            long viewId = structureObj.getLong("view_id");
                            // Only views that produced a long number entry in queryParentStructure
                            // are touched. Other structure entries of the same org stay unchanged
                            // apart from being saved with the org.
                            if (viewLongNumberMap.containsKey(viewId)) {
                                Map<Long, Set<Integer>> orgTypeMap = repairViewOrgTypeMap.get(viewId);
                                if (orgTypeMap != null) {
                                    Set<Integer> viewErrorTypes = orgTypeMap.get(orgId);
                                    if (viewErrorTypes != null) {
                                        // The view's codes are merged into errorTypes, and that
                                        // one set serves every view of this org in this loop.
                                        // Codes from an earlier view therefore also apply to later
                                        // ones.
                                        errorTypes.addAll(viewErrorTypes);
                                    }
                                }

                                long parentId = structureObj.getLong("viewparent_id");
                                // Each view has its own parent cache. repairStructure adds this
                                // entry to it under the org id, so a child handled later in the
                                // same view finds its rebuilt parent.
                                Map<Long, DynamicObject> orgStructureMap = viewOrgStructureMap.computeIfAbsent(viewId, (v) -> {
                                    return new HashMap(64);
                                });
                                this.repairStructure(errorTypes, orgObj, structureObj, parentId, orgStructureMap);
                            }
                        }
                    }

                    // Orgs are saved before the descendant pass. The like-filters used there come
                    // from long numbers read before this save, and those still match the
                    // descendants' stored values.
                    SaveServiceHelper.save(orgObjArr);
                    this.repairSubStructure(viewOrgStructureMap, viewLongNumberMap);
                }
            }
        }
    }

    /**
     * Walks each view's long numbers in TreeMap order and rewrites the subtree under each one. A
     * descendant sorts after its ancestor and starts with the ancestor plus the separator, so it
     * is skipped once the ancestor is handled. With separator '.', keys '01', '01.02', '02' give
     * passes for '01' (which covers '01.02' via like '01.%') and for '02' only.
     */
    private void repairSubStructure(Map<Long, Map<Long, DynamicObject>> viewOrgStructureMap, Map<Long, TreeMap<String, Set<Integer>>> viewLongNumberMap) {
        Iterator<Entry<Long, TreeMap<String, Set<Integer>>>> viewIterator = viewLongNumberMap.entrySet().iterator();

        while(viewIterator.hasNext()) {
            Entry<Long, TreeMap<String, Set<Integer>>> entry = viewIterator.next();
            Long viewId = entry.getKey();
            Map<String, Set<Integer>> longNumberTypeMap = entry.getValue();
            String lastLongNumberPrefix = null;
            Iterator<Entry<String, Set<Integer>>> longNumberIterator = longNumberTypeMap.entrySet().iterator();

            while(longNumberIterator.hasNext()) {
                Entry<String, Set<Integer>> lEntry = longNumberIterator.next();
                String longNumber = lEntry.getKey();
                // sorted long numbers: descendants of an already handled one are covered by its sub-structure pass
                if (lastLongNumberPrefix == null || !longNumber.startsWith(lastLongNumberPrefix)) {
                    // The separator is appended so that '01' does not swallow a sibling such as
                    // '010'.
                    lastLongNumberPrefix = longNumber + this.longNumberSep;
                    Map<Long, DynamicObject> parentStructureMap = viewOrgStructureMap.getOrDefault(viewId, new HashMap(0));
                    QFilter longNumberFilter = QFilter.like("longnumber", longNumber + this.longNumberSep + "%");
                    this.repairSubStructure(lEntry.getValue(), viewId, longNumberFilter, parentStructureMap);
                    // Only the first pass in a view gets the view's parent cache. Later passes in
                    // the same view start from an empty map and load parents through
                    // getParentStructure.
                    viewOrgStructureMap.remove(viewId);
                }
            }
        }

    }

    /**
     * Loads descendants 1000 at a time, ordered by long number, so each parent is handled before
     * its children and is already in parentStructureMap when they need it. The pages are saved
     * once all are loaded, as a saved row may leave the long-number filter and shift the offset.
     * A null or empty page ends the loop.
     */
    private void repairSubStructure(Set<Integer> healthErrorTypes, Long viewId, QFilter filter, Map<Long, DynamicObject> parentStructureMap) {
        QFilter viewFilter = new QFilter("view", "=", viewId);
        QFilter[] filters = new QFilter[]{filter, viewFilter};
        List<DynamicObject> repairedStructureObjs = new ArrayList<>();

        // pageIndex is a row offset that grows by the page size, not a page number.
        for(int pageIndex = 0; true; pageIndex += 1000) {
            DynamicObject[] structureObjArr = BusinessDataServiceHelper.load("bos_org_structure", "id,view,org,parent,longnumber,fullname,level,modifier,modifytime", filters, "longnumber", pageIndex, 1000);
            if (structureObjArr == null || structureObjArr.length == 0) {
                SaveServiceHelper.save(repairedStructureObjs.toArray(new DynamicObject[0]));
                return;
            }

            for(DynamicObject structureObj : structureObjArr) {
                long parentId = structureObj.getLong("parent_id");
                // No org is passed, so the structure's own org reference supplies number and name,
                // and the structure's modifier fields are stamped.
                this.repairStructure(healthErrorTypes, null, structureObj, parentId, parentStructureMap);
            }

            Collections.addAll(repairedStructureObjs, structureObjArr);
        }
    }

    /**
     * Rebuilds one structure entry from its parent. Level is reset whenever the parent is known;
     * long number and full name change only when their codes are in healthErrorTypes. A root
     * (parentId 0) gets level 1 and its own number and name. For example, a parent at level 2 with
     * long number 'A!B', separator '!' and org number 'C' gives level 3 and 'A!B!C'. If the parent
     * cannot be found, only the modifier stamp changes.
     */
    private void repairStructure(Set<Integer> healthErrorTypes, DynamicObject orgObj, DynamicObject structureObj, long parentId, Map<Long, DynamicObject> parentStructureMap) {
        // A null org means the entry was loaded directly from bos_org_structure. Such entries use
        // modifier/modifytime, while entries nested in a bos_org use viewmodifier/viewmodifytime.
        if (orgObj == null) {
            orgObj = structureObj.getDynamicObject("org");
            if (orgObj == null) {
                return;
            }

            structureObj.set("modifier", this.modifierId);
            structureObj.set("modifytime", this.modifyTime);
        } else {
            structureObj.set("viewmodifier", this.modifierId);
            structureObj.set("viewmodifytime", this.modifyTime);
        }

        // Registered before the rebuild, so children handled later in the same view use this entry
        // as their parent.
        parentStructureMap.put(orgObj.getLong("id"), structureObj);
        String number = orgObj.getString("number");
        ILocaleString name = orgObj.getLocaleString("name");
        if (parentId == 0L) {
            structureObj.set("level", 1);
            if (healthErrorTypes.contains(OrgHealthErrorType.ERROR_LONGNUMBER.getType())) {
                structureObj.set("longnumber", number);
            }

            if (healthErrorTypes.contains(OrgHealthErrorType.ERROR_FULLNAME.getType())) {
                structureObj.set("fullname", name);
            }

        } else {
            DynamicObject parentStructure = this.getParentStructure(structureObj, parentId, parentStructureMap);
            if (parentStructure != null) {
                structureObj.set("level", parentStructure.getInt("level") + 1);
                String longNumber;
                if (healthErrorTypes.contains(OrgHealthErrorType.ERROR_LONGNUMBER.getType())) {
                    longNumber = parentStructure.getString("longnumber") + this.longNumberSep + number;
                    structureObj.set("longnumber", longNumber);
                }

                if (healthErrorTypes.contains(OrgHealthErrorType.ERROR_FULLNAME.getType())) {
                    ILocaleString parentFullName = parentStructure.getLocaleString("fullname");
                    ILocaleString fullName = structureObj.getLocaleString("fullname");

                    String lang;
                    // Only languages already present in the entry's full name are rebuilt, each as
                    // the save builds it: parent full name (in the current language where the
                    // parent lacks that one) + separator + org name in that language. Languages
                    // the entry has no value for are not added.
                    for(Iterator<Entry<String, String>> langIterator = fullName.entrySet().iterator(); langIterator.hasNext(); fullName.setItem(lang, OrgViewUtils.getFullName(parentFullName, name, this.fullNameSep).getItem(lang))) {
                        Entry<String, String> entry = langIterator.next();
                        lang = entry.getKey();
                    }

                    structureObj.set("fullname", fullName);
                }

            }
        }
    }

    /**
     * Checks the cache first. On a miss it loads the parent's structure in the child's view and
     * caches it under parentId. It returns null when the child has no view or the parent has no
     * row there.
     */
    private DynamicObject getParentStructure(DynamicObject structureObj, long parentId, Map<Long, DynamicObject> parentStructureMap) {
        DynamicObject parentStructure = parentStructureMap.get(parentId);
        if (parentStructure != null) {
            return parentStructure;
        } else {
            DynamicObject viewObj = structureObj.getDynamicObject("view");
            if (viewObj == null) {
                return null;
            } else {
                QFilter viewFilter = new QFilter("view", "=", viewObj.getLong("id"));
                DynamicObject[] structureObjArr = this.queryStructures(Collections.singleton(parentId), viewFilter);
                if (structureObjArr != null && structureObjArr.length != 0) {
                    parentStructure = structureObjArr[0];
                    parentStructureMap.put(parentId, parentStructure);
                    return parentStructure;
                } else {
                    return null;
                }
            }
        }
    }

    /**
     * Fills viewLongNumberTypeMap (view → long number → type codes) for every structure row of the
     * orgs whose view and org carry errors. It returns their parents' structures keyed by view and
     * org. With key 0 present the view condition stays null and allViewOrgTypeMap applies to every
     * view; otherwise only the listed views are read.
     */
    private Map<Long, Map<Long, DynamicObject>> queryParentStructure(Set<Long> orgIds, Map<Long, Map<Long, Set<Integer>>> repairViewOrgTypeMap, Map<Long, TreeMap<String, Set<Integer>>> viewLongNumberTypeMap) {
        QFilter orgFilter = new QFilter("org", "in", orgIds);
        QFilter viewFilter = null;
        Map<Long, Set<Integer>> allViewOrgTypeMap = repairViewOrgTypeMap.get(0L);
        if (allViewOrgTypeMap == null) {
            viewFilter = new QFilter("view", "in", repairViewOrgTypeMap.keySet());
        }

        QFilter[] structureFilters = new QFilter[]{orgFilter, viewFilter};
        Set<Long> parentIds = new HashSet(orgIds.size());
        String selectFields = "view,org,parent,longnumber";
        DataSet dataSet = QueryServiceHelper.queryDataSet("OrgHealthCheckRepair.repairStructure.parent", "bos_org_structure", selectFields, structureFilters, "");
        Throwable error = null;

        try {
            Iterator<Row> rowIterator = dataSet.iterator();

            while(rowIterator.hasNext()) {
                Row row = rowIterator.next();
                Long parentId = row.getLong("parent");
                // Parent ids are gathered from every row read, before the error-code check.
                parentIds.add(parentId);
                Long viewId = row.getLong("view");
                Map<Long, Set<Integer>> orgTypeMap = allViewOrgTypeMap != null ? allViewOrgTypeMap : repairViewOrgTypeMap.get(viewId);
                if (orgTypeMap != null) {
                    Long orgId = row.getLong("org");
                    Set<Integer> healthErrorTypes = orgTypeMap.get(orgId);
                    if (healthErrorTypes != null) {
                        viewLongNumberTypeMap.computeIfAbsent(viewId, (k) -> {
                            // The TreeMap keeps long numbers sorted, which repairSubStructure
                            // relies on to skip descendants of a number it has already handled.
                            return new TreeMap();
                        }).put(row.getString("longnumber"), healthErrorTypes);
                    }
                }
            }
        } catch (Throwable e) {
            error = e;
            throw e;
        } finally {
            if (dataSet != null) {
                if (error != null) {
                    try {
                        dataSet.close();
                    } catch (Throwable closeError) {
                        error.addSuppressed(closeError);
                    }
                } else {
                    dataSet.close();
                }
            }

        }

        Map<Long, Map<Long, DynamicObject>> viewOrgStructureMap = new HashMap(parentIds.size());
        // Parents are loaded with the same view condition. In the all-view case every view's
        // parent structure is kept.
        DynamicObject[] structureObjArr = this.queryStructures(parentIds, viewFilter);
        if (structureObjArr != null && structureObjArr.length != 0) {
            for(DynamicObject structureObj : structureObjArr) {
                long orgId = structureObj.getLong("org_id");
                long viewId = structureObj.getLong("view_id");
                if (allViewOrgTypeMap != null || repairViewOrgTypeMap.containsKey(viewId)) {
                    Map<Long, DynamicObject> viewStructureMap = viewOrgStructureMap.computeIfAbsent(viewId, (v) -> {
                        return new HashMap(parentIds.size());
                    });
                    viewStructureMap.put(orgId, structureObj);
                }
            }

            return viewOrgStructureMap;
        } else {
            return viewOrgStructureMap;
        }
    }

    /**
     * Loads the structure entries of the given orgs with the fields repairStructure reads from a
     * parent: long number, full name and level.
     */
    private DynamicObject[] queryStructures(Set<Long> orgIds, QFilter viewFilter) {
        QFilter parentOrgFilter = new QFilter("org", "in", orgIds);
        QFilter[] parentFilters = new QFilter[]{parentOrgFilter, viewFilter};
        return BusinessDataServiceHelper.load("bos_org_structure", "id,org,view,longnumber,fullname,level", parentFilters);
    }

    /**
     * Finds the yzj org id of each ERROR_YZJORGID org by its view-1 full name and stores it on the
     * org and on its view-1 structure entry. It then refreshes the yzj parent id of that org's
     * children. Rows are flagged when yzj config fails, when the lookup returns nothing, when a
     * department stays unmatched, or when the id already belongs to another org.
     */
    private void repairYzjId(EntityTraceSpan span, Map<DynamicObject, OrgHealthError> rowObjErrorMap) {
        Map<Long, Set<DynamicObject>> repairOrgRowMap = this.getRepairOrgRows(span, rowObjErrorMap, OrgHealthErrorType.ERROR_YZJORGID);
        if (!repairOrgRowMap.isEmpty()) {
            YzjConfig yzjConfig = YzjConfigServiceHelper.getConfig();
            if (!yzjConfig.isSuccess()) {
                String error = yzjConfig.getMsg();
                Iterator<Entry<Long, Set<DynamicObject>>> entryIterator = repairOrgRowMap.entrySet().iterator();

                while(entryIterator.hasNext()) {
                    Entry<Long, Set<DynamicObject>> entry = entryIterator.next();
                    this.feedbackError(entry.getValue(), error);
                }

            } else {
                // Full name is the lookup key. Two orgs with the same full name leave only the
                // last one read in fullNameOrgMap.
                List<YzjOrgParam> fullNameOrgParamList = new ArrayList(repairOrgRowMap.size());
                Map<String, Long> fullNameOrgMap = new HashMap(repairOrgRowMap.size());
                QFilter orgFilter = new QFilter("org", "in", repairOrgRowMap.keySet());
                // Full names come from view 1 only.
                QFilter viewFilter = new QFilter("view", "=", 1L);
                QFilter[] structureFilters = new QFilter[]{orgFilter, viewFilter};
                DataSet dataSet = QueryServiceHelper.queryDataSet("OrgHealthCheckRepair.repairYzjId.fullname", "bos_org_structure", "org,fullname", structureFilters, "");
                Throwable error = null;

                try {
                    Iterator<Row> rowIterator = dataSet.iterator();

                    while(rowIterator.hasNext()) {
                        Row row = rowIterator.next();
                        String fullName = row.getString("fullname");
                        fullNameOrgMap.put(fullName, row.getLong("org"));
                        YzjOrgParam yzjOrgParam = new YzjOrgParam();
                        yzjOrgParam.setFullname(fullName);
                        fullNameOrgParamList.add(yzjOrgParam);
                    }
                } catch (Throwable e) {
                    error = e;
                    throw e;
                } finally {
                    if (dataSet != null) {
                        if (error != null) {
                            try {
                                dataSet.close();
                            } catch (Throwable closeError) {
                                error.addSuppressed(closeError);
                            }
                        } else {
                            dataSet.close();
                        }
                    }

                }

                List<Map<String, Object>> yzjOrgList = YzjServiceFactory.getOrgService(yzjConfig).getByFullname(1, fullNameOrgParamList);
                if (CollectionUtils.isEmpty(yzjOrgList)) {
                    // An empty result flags every row of every org in this step with the not-found
                    // message.
                    Iterator<Entry<Long, Set<DynamicObject>>> entryIterator = repairOrgRowMap.entrySet().iterator();

                    while(entryIterator.hasNext()) {
                        Entry<Long, Set<DynamicObject>> entry = entryIterator.next();
                        this.feedbackError(entry.getValue(), ResManager.getKDString("BosOrgFormplugin_31", "bos-org-formplugin", new Object[0]));
                    }

                } else {
                    Map<String, Long> departmentOrgMap = new HashMap(fullNameOrgParamList.size());
                    Iterator<YzjOrgParam> paramIterator = fullNameOrgParamList.iterator();

                    while(paramIterator.hasNext()) {
                        YzjOrgParam yzjOrgParam = paramIterator.next();
                        // The department is read from each parameter after the lookup. A full name
                        // with no org maps to 0.
                        departmentOrgMap.put(yzjOrgParam.getDepartment(), fullNameOrgMap.getOrDefault(yzjOrgParam.getFullname(), 0L));
                    }

                    Map<Long, String> yzjOrgIdMap = new HashMap(yzjOrgList.size());
                    Iterator<Map<String, Object>> yzjOrgIterator = yzjOrgList.iterator();

                    while(yzjOrgIterator.hasNext()) {
                        Map<String, Object> dataMap = yzjOrgIterator.next();
                        // A result without parentId is matched through the two-backslash key
                        // ROOT_DEPARTMENT. remove ensures each department matches at most one
                        // result, so a second result for the same department is ignored.
                        boolean isRootOrg = StringUtils.isBlank(dataMap.get("parentId"));
                        String department = String.valueOf(dataMap.get("department"));
                        Long orgId = isRootOrg ? departmentOrgMap.remove(ROOT_DEPARTMENT) : departmentOrgMap.remove(department);
                        if (orgId != null) {
                            String yzjOrgId = String.valueOf(dataMap.get("id"));
                            yzjOrgIdMap.put(orgId, yzjOrgId);
                        }
                    }

                    // departments left over were not found in yzj
                    Iterator<Entry<String, Long>> departmentIterator = departmentOrgMap.entrySet().iterator();

                    // Entries still here matched no result. For org 0, or an org not being
                    // repaired, repairOrgRowMap.get yields null and feedbackError does nothing.
                    while(departmentIterator.hasNext()) {
                        Entry<String, Long> entry = departmentIterator.next();
                        this.feedbackError(repairOrgRowMap.get(entry.getValue()), ResManager.getKDString("BosOrgFormplugin_31", "bos-org-formplugin", new Object[0]));
                    }

                    // Before anything is written, this drops ids already stored on the right org
                    // and rejects ids held by another org.
                    this.removeExistsYzjId(yzjOrgIdMap, repairOrgRowMap);
                    this.updateYzjOrgId(yzjOrgIdMap);
                    // Children whose view-1 parent is one of the orgs just updated get their
                    // yzjparentorgid from yzjOrgIdMap. Children that are not being repaired have
                    // no rows, so failures for them are not reported.
                    QFilter parentFilter = new QFilter("parent", "in", yzjOrgIdMap.keySet());
                    this.updateYzjParentOrgId(repairOrgRowMap, yzjOrgIdMap, parentFilter);
                }
            }
        }
    }

    /**
     * Reads every org that already holds one of the target yzj ids. Example: map {10→'a', 11→'b'}.
     * Org 10 already holds 'a', so 10 is dropped as already done. Org 12 holds 'b', so 11 is
     * dropped and its rows get the duplicate-id message, leaving the map empty.
     */
    private void removeExistsYzjId(Map<Long, String> yzjOrgIdMap, Map<Long, Set<DynamicObject>> repairOrgRowMap) {
        if (!yzjOrgIdMap.isEmpty()) {
            QFilter idFilter = new QFilter("fyzjorgid", "in", yzjOrgIdMap.values());
            DataSet dataSet = QueryServiceHelper.queryDataSet("OrgHealthCheckRepair.removeExistsYzjId", "bos_org", "id,number,fyzjorgid", new QFilter[]{idFilter}, "");
            Throwable error = null;

            try {
                List<Long> existsAndNoErrorIds = new ArrayList(yzjOrgIdMap.size());
                Iterator<Row> rowIterator = dataSet.iterator();

                while(rowIterator.hasNext()) {
                    Row row = rowIterator.next();
                    Long id = row.getLong("id");
                    String yzjOrgId = row.getString("fyzjorgid");
                    if (Objects.equals(yzjOrgIdMap.get(id), yzjOrgId)) {
                        // already holds the right yzj id, nothing to update
                        existsAndNoErrorIds.add(id);
                    } else {
                        // the yzj id is already taken by another org
                        Iterator<Entry<Long, String>> entryIterator = yzjOrgIdMap.entrySet().iterator();

                        while(entryIterator.hasNext()) {
                            Entry<Long, String> entry = entryIterator.next();
                            if (Objects.equals(yzjOrgId, entry.getValue())) {
                                Long orgId = entry.getKey();
                                // orgId is a Long, so this is remove(Object), which takes back an
                                // id that an earlier row had marked as done.
                                existsAndNoErrorIds.remove(orgId);
                                entryIterator.remove();
                                this.feedbackError(repairOrgRowMap.get(orgId), ResManager.getKDString("BosOrgFormplugin_32", "bos-org-formplugin", new Object[0]));
                            }
                        }
                    }
                }

                // The removal happens after the scan, so the conflict loop above still sees every
                // pending value.
                existsAndNoErrorIds.forEach((existsId) -> {
                    yzjOrgIdMap.remove(existsId);
                });
            } catch (Throwable e) {
                error = e;
                throw e;
            } finally {
                if (dataSet != null) {
                    if (error != null) {
                        try {
                            dataSet.close();
                        } catch (Throwable closeError) {
                            error.addSuppressed(closeError);
                        }
                    } else {
                        dataSet.close();
                    }
                }

            }

        }
    }

    /**
     * Writes the yzj id on the org and on its first view-1 structure entry, stamping both with the
     * run's modifier and time. All orgs are then saved in one call.
     */
    private void updateYzjOrgId(Map<Long, String> yzjOrgIdMap) {
        if (!yzjOrgIdMap.isEmpty()) {
            QFilter idFilter = new QFilter("id", "in", yzjOrgIdMap.keySet());
            QFilter[] filters = new QFilter[]{idFilter};
            DynamicObject[] orgObjArr = BusinessDataServiceHelper.load("bos_org", "id,fyzjorgid,modifier,modifytime,structure.view,structure.yzjorgid,structure.viewmodifier,structure.viewmodifytime", filters);
            if (orgObjArr != null) {
                if (orgObjArr.length != 0) {
                    for(DynamicObject orgObj : orgObjArr) {
                        String yzjOrgId = yzjOrgIdMap.get(orgObj.getLong("id"));
                        if (yzjOrgId != null) {
                            orgObj.set("modifier", this.modifierId);
                            orgObj.set("modifytime", this.modifyTime);
                            orgObj.set("fyzjorgid", yzjOrgId);
                            DynamicObjectCollection structureCol = orgObj.getDynamicObjectCollection("structure");
                            Iterator<DynamicObject> structureIterator = structureCol.iterator();

                            while(structureIterator.hasNext()) {
                                DynamicObject structureObj = structureIterator.next();
                                // The long view id is boxed for Objects.equals and matches only
                                // when it is 1.
                                if (Objects.equals(1L, structureObj.getLong("view_id"))) {
                                    structureObj.set("yzjorgid", yzjOrgId);
                                    structureObj.set("viewmodifier", this.modifierId);
                                    structureObj.set("viewmodifytime", this.modifyTime);
                                    break;
                                }
                            }
                        }
                    }

                    SaveServiceHelper.save(orgObjArr);
                }
            }
        }
    }

    /**
     * Collects the view-1 parents of the ERROR_YZJPARENTORGID orgs and reads each parent's
     * fyzjorgid. It passes that parent → id map to updateYzjParentOrgId.
     */
    private void repairYzjParentId(EntityTraceSpan span, Map<DynamicObject, OrgHealthError> rowObjErrorMap) {
        Map<Long, Set<DynamicObject>> repairOrgRowMap = this.getRepairOrgRows(span, rowObjErrorMap, OrgHealthErrorType.ERROR_YZJPARENTORGID);
        if (!repairOrgRowMap.isEmpty()) {
            Set<Long> parentIds = new HashSet(repairOrgRowMap.size());
            QFilter orgFilter = new QFilter("org", "in", repairOrgRowMap.keySet());
            QFilter viewFilter = new QFilter("view", "=", 1L);
            QFilter[] structureFilters = new QFilter[]{orgFilter, viewFilter};
            DataSet dataSet = QueryServiceHelper.queryDataSet("OrgHealthCheckRepair.repairYzjParentId.parent", "bos_org_structure", "parent", structureFilters, "");
            Throwable error = null;

            try {
                Iterator<Row> rowIterator = dataSet.iterator();

                while(rowIterator.hasNext()) {
                    Row row = rowIterator.next();
                    parentIds.add(row.getLong("parent"));
                }
            } catch (Throwable e) {
                error = e;
                throw e;
            } finally {
                if (dataSet != null) {
                    if (error != null) {
                        try {
                            dataSet.close();
                        } catch (Throwable closeError) {
                            error.addSuppressed(closeError);
                        }
                    } else {
                        dataSet.close();
                    }
                }

            }

            Map<Long, String> parentOrgYzjIdMap = new HashMap(parentIds.size());
            QFilter idFilter = new QFilter("id", "in", parentIds);
            QFilter[] orgFilters = new QFilter[]{idFilter};
            DataSet yzjIdDataSet = QueryServiceHelper.queryDataSet("OrgHealthCheckRepair.repairYzjParentId.yzjorgid", "bos_org", "id,fyzjorgid", orgFilters, "");
            Throwable yzjIdError = null;

            try {
                Iterator<Row> rowIterator = yzjIdDataSet.iterator();

                while(rowIterator.hasNext()) {
                    Row row = rowIterator.next();
                    parentOrgYzjIdMap.put(row.getLong("id"), row.getString("fyzjorgid"));
                }
            } catch (Throwable e) {
                yzjIdError = e;
                throw e;
            } finally {
                if (yzjIdDataSet != null) {
                    if (yzjIdError != null) {
                        try {
                            yzjIdDataSet.close();
                        } catch (Throwable closeError) {
                            yzjIdError.addSuppressed(closeError);
                        }
                    } else {
                        yzjIdDataSet.close();
                    }
                }

            }

            if (span.isRealtime()) {
                span.addLocaleTag("orgIds", repairOrgRowMap.keySet());
                span.addLocaleTag("parentOrgYzjIdMap", parentOrgYzjIdMap);
            }

            // orgFilter is reused so the update touches only the flagged orgs' view-1 entries.
            this.updateYzjParentOrgId(repairOrgRowMap, parentOrgYzjIdMap, orgFilter);
        }
    }

    /**
     * Loads the view-1 structure entries matched by filter and sets yzjparentorgid from the
     * parent's id in yzjOrgIdMap. An entry without a parent maps to 0 and is left without error. A
     * parent without a non-blank id flags the child's rows with the parent's name. An empty map
     * returns at once.
     */
    private void updateYzjParentOrgId(Map<Long, Set<DynamicObject>> repairOrgRowMap, Map<Long, String> yzjOrgIdMap, QFilter filter) {
        if (!yzjOrgIdMap.isEmpty()) {
            QFilter viewFilter = new QFilter("view", "=", 1L);
            QFilter[] structureFilters = new QFilter[]{filter, viewFilter};
            DynamicObject[] structureObjArr = BusinessDataServiceHelper.load("bos_org_structure", "org,parent,yzjparentorgid,modifier,modifytime", structureFilters);
            if (structureObjArr != null) {
                if (structureObjArr.length != 0) {
                    boolean updated = false;

                    for(DynamicObject structureObj : structureObjArr) {
                        structureObj.set("modifier", this.modifierId);
                        structureObj.set("modifytime", this.modifyTime);
                        DynamicObject parentObj = structureObj.getDynamicObject("parent");
                        // A missing parent is looked up as 0, which the maps built in this file
                        // never contain as a key.
                        long parentId = parentObj == null ? 0L : parentObj.getLong("id");
                        String parentYzjOrgId = yzjOrgIdMap.get(parentId);
                        if (StringUtils.isNotBlank(parentYzjOrgId)) {
                            structureObj.set("yzjparentorgid", parentYzjOrgId);
                            updated = true;
                        } else if (parentObj != null) {
                            Set<DynamicObject> rows = repairOrgRowMap.get(structureObj.getLong("org_id"));
                            this.feedbackError(rows, ResManager.getKDString("BosOrgFormplugin_19", "bos-org-formplugin", new Object[]{parentObj.getString("name")}));
                        }
                    }

                    // Saved only if at least one entry got an id. The modifier stamps set on the
                    // other entries are written along with it, and are dropped otherwise.
                    if (updated) {
                        SaveServiceHelper.save(structureObjArr);
                    }

                }
            }
        }
    }

    /**
     * Copies each flagged org's fyzjorgid into its view-1 structure entry. It runs after
     * repairYzjId, so ids stored there are the ones copied.
     */
    private void repairViewYzjId(EntityTraceSpan span, Map<DynamicObject, OrgHealthError> rowObjErrorMap) {
        Map<Long, Set<DynamicObject>> repairOrgRowMap = this.getRepairOrgRows(span, rowObjErrorMap, OrgHealthErrorType.ERROR_VIEW_YZJORGID);
        if (!repairOrgRowMap.isEmpty()) {
            QFilter filter = new QFilter("org", "in", repairOrgRowMap.keySet());
            QFilter viewFilter = new QFilter("view", "=", 1L);
            QFilter[] filters = new QFilter[]{filter, viewFilter};
            DynamicObject[] structureObjArr = BusinessDataServiceHelper.load("bos_org_structure", "id,yzjorgid,org.fyzjorgid,modifier,modifytime", filters);
            if (structureObjArr != null) {
                if (structureObjArr.length != 0) {
                    for(DynamicObject structureObj : structureObjArr) {
                        DynamicObject orgObj = structureObj.getDynamicObject("org");
                        if (orgObj != null) {
                            structureObj.set("modifier", this.modifierId);
                            structureObj.set("modifytime", this.modifyTime);
                            structureObj.set("yzjorgid", orgObj.get("fyzjorgid"));
                        }
                    }

                    SaveServiceHelper.save(structureObjArr);
                }
            }
        }
    }

    /**
     * Groups the rows of one error type by org id, because the yzj repairs work per org but report
     * per row. The key set is added to the trace span when the span is realtime.
     */
    private Map<Long, Set<DynamicObject>> getRepairOrgRows(EntityTraceSpan span, Map<DynamicObject, OrgHealthError> rowObjErrorMap, OrgHealthErrorType targetType) {
        Map<Long, Set<DynamicObject>> orgRowMap = new HashMap(rowObjErrorMap.size());
        Iterator<Entry<DynamicObject, OrgHealthError>> entryIterator = rowObjErrorMap.entrySet().iterator();

        while(entryIterator.hasNext()) {
            Entry<DynamicObject, OrgHealthError> entry = entryIterator.next();
            OrgHealthError healthError = entry.getValue();
            OrgHealthErrorType type = OrgHealthErrorType.get(healthError.getT());
            if (type == targetType) {
                DynamicObject rowObj = entry.getKey();
                long orgId = rowObj.getLong("org");
                orgRowMap.computeIfAbsent(orgId, (v) -> {
                    return new HashSet(rowObjErrorMap.size());
                }).add(rowObj);
            }
        }

        if (span.isRealtime()) {
            span.addLocaleTag(targetType.name(), orgRowMap.keySet());
        }

        return orgRowMap;
    }

    /**
     * Binds one parameter array per row of targetType: modifier, time and org id, plus K when
     * isAllView is false. Each statement runs as one batch over the same arrays, in the given
     * order. The first failure flags every row of the type with the batch-failure message and
     * skips the remaining statements. Statements that already ran are not reverted here.
     */
    private void repairBySQL(EntityTraceSpan span, Map<DynamicObject, OrgHealthError> rowObjErrorMap, OrgHealthErrorType targetType, String... sqls) {
        List<Object[]> paramsList = new ArrayList(rowObjErrorMap.size());
        Set<DynamicObject> rowObjs = new HashSet(rowObjErrorMap.size());
        Iterator<Entry<DynamicObject, OrgHealthError>> entryIterator = rowObjErrorMap.entrySet().iterator();

        while(entryIterator.hasNext()) {
            Entry<DynamicObject, OrgHealthError> entry = entryIterator.next();
            OrgHealthError healthError = entry.getValue();
            OrgHealthErrorType type = OrgHealthErrorType.get(healthError.getT());
            if (type == targetType) {
                DynamicObject rowObj = entry.getKey();
                rowObjs.add(rowObj);
                if (isAllView(healthError)) {
                    paramsList.add(new Object[]{this.modifierId, this.modifyTime, rowObj.getLong("org")});
                } else {
                    paramsList.add(new Object[]{this.modifierId, this.modifyTime, rowObj.getLong("org"), healthError.getK()});
                }
            }
        }

        if (span.isRealtime()) {
            span.addLocaleTag(targetType.name(), paramsList);
        }

        if (!paramsList.isEmpty()) {
            for(String sql : sqls) {
                if (!this.executeBatch(sql, paramsList)) {
                    this.feedbackError(rowObjs, ResManager.getKDString("BosOrgFormplugin_33", "bos-org-formplugin", new Object[0]));
                    return;
                }
            }

        }
    }

    /**
     * Every row not at "E" is marked "D" and grouped by org together with its parsed error, both
     * for the history records and for filling after.
     */
    private Map<Long, Map<DynamicObject, List<OrgHealthError>>> feedback(EntityTraceSpan span, Map<DynamicObject, OrgHealthError> rowObjErrorMap) {
        Map<Long, List<DynamicObject>> orgRowMap = new HashMap(this.rows.size());
        Map<Long, List<OrgHealthError>> orgErrorMap = new HashMap(this.rows.size());
        Iterator<Entry<DynamicObject, OrgHealthError>> entryIterator = rowObjErrorMap.entrySet().iterator();

        while(entryIterator.hasNext()) {
            Entry<DynamicObject, OrgHealthError> entry = entryIterator.next();
            DynamicObject rowObj = entry.getKey();
            if (!Objects.equals(rowObj.get("status"), "E")) {
                long orgId = rowObj.getLong("org");
                orgRowMap.computeIfAbsent(orgId, (v) -> {
                    return new ArrayList(this.rows.size());
                }).add(rowObj);
                // Rows that no step handled, or whose repair changed nothing, are also marked done
                // here.
                rowObj.set("status", "D");
                OrgHealthError healthError = entry.getValue();
                orgErrorMap.computeIfAbsent(orgId, (v) -> {
                    return new ArrayList(this.rows.size());
                }).add(healthError);
            }
        }

        Map<Long, Map<DynamicObject, List<OrgHealthError>>> orgObjErrorMap = this.feedback(orgRowMap, orgErrorMap);
        if (span.isRealtime()) {
            span.addLocaleTag("feedback-orgRowMap", orgRowMap);
            span.addLocaleTag("feedback-orgObjErrorMap", orgObjErrorMap);
        }

        return orgObjErrorMap;
    }

    /**
     * Reloads the orgs as bos_adminorg after the repairs and sets each row's after to the value
     * now stored, as read by getValue. It returns org id → {reloaded org → its errors}, which
     * saveOrgHistory turns into records. Orgs that do not load get no entry, and their rows keep
     * their previous after value.
     */
    private Map<Long, Map<DynamicObject, List<OrgHealthError>>> feedback(Map<Long, List<DynamicObject>> orgRowMap, Map<Long, List<OrgHealthError>> orgErrorMap) {
        if (orgRowMap.isEmpty()) {
            return new HashMap(0);
        } else {
            Set<Long> orgIds = orgRowMap.keySet();
            DynamicObject[] orgArr = BusinessDataServiceHelper.load(orgIds.toArray(new Object[0]), EntityMetadataCache.getDataEntityType("bos_adminorg"));
            if (orgArr != null) {
                if (orgArr.length != 0) {
                    // All non-blank biz property names are loaded once and shared by every row's
                    // value lookup.
                    Map<Long, DynamicObject> bizMap = this.queryBizMap();
                    Map<Long, Map<DynamicObject, List<OrgHealthError>>> orgObjErrorMap = new HashMap(this.rows.size());

                    for(DynamicObject orgObj : orgArr) {
                        long orgId = orgObj.getLong("id");
                        List<DynamicObject> rowObjList = orgRowMap.get(orgId);
                        if (rowObjList != null) {
                            orgObjErrorMap.computeIfAbsent(orgId, (v) -> {
                                return new HashMap(2);
                            }).put(orgObj, orgErrorMap.get(orgId));
                            Iterator<DynamicObject> rowIterator = rowObjList.iterator();

                            while(rowIterator.hasNext()) {
                                DynamicObject rowObj = rowIterator.next();
                                rowObj.set("after", this.getValue(orgObj, rowObj, bizMap));
                            }
                        }
                    }

                    return orgObjErrorMap;
                }
            }

            return new HashMap(0);
        }
    }

    /**
     * Parses the row key again as execute did. Returns null for a key that parses to null or has
     * an unknown type.
     */
    private Object getValue(DynamicObject orgObj, DynamicObject rowObj, Map<Long, DynamicObject> bizMap) {
        String errorJson = rowObj.getString("key");
        OrgHealthError healthError = SerializationUtils.fromJsonString(errorJson, OrgHealthError.class);
        if (healthError == null) {
            return null;
        } else {
            OrgHealthErrorType type = OrgHealthErrorType.get(healthError.getT());
            return type == null ? null : convertValue(healthError, type, orgObj, bizMap);
        }
    }

    /**
     * A null set is ignored. This happens when an org id has no rows in the caller's map.
     */
    private void feedbackError(Set<DynamicObject> rows, String error) {
        if (rows != null) {
            Iterator<DynamicObject> rowIterator = rows.iterator();

            while(rowIterator.hasNext()) {
                DynamicObject rowObj = rowIterator.next();
                this.feedbackError(rowObj, error);
            }

        }
    }

    /**
     * Marks one row as failed: status "E", the message in after, and its seq added to errorRows.
     */
    private void feedbackError(DynamicObject rowObj, String error) {
        rowObj.set("status", "E");
        rowObj.set("after", error);
        this.errorRows.add(rowObj.getInt("seq"));
    }

    /**
     * Collects every bos_org_biz entry with a non-blank propertyname, keyed by id. getValue uses
     * it to read the current value of a biz error's property.
     */
    private Map<Long, DynamicObject> queryBizMap() {
        Map<Object, DynamicObject> bizObjMap = BusinessDataServiceHelper.loadFromCache("bos_org_biz", "propertyname", null);
        Map<Long, DynamicObject> bizMap = new HashMap(bizObjMap.size());
        Iterator<Entry<Object, DynamicObject>> entryIterator = bizObjMap.entrySet().iterator();

        while(entryIterator.hasNext()) {
            Entry<Object, DynamicObject> entry = entryIterator.next();
            DynamicObject bizObj = entry.getValue();
            if (StringUtils.isNotBlank(bizObj.getString("propertyname"))) {
                bizMap.put(bizObj.getLong("id"), bizObj);
            }
        }

        return bizMap;
    }

    /**
     * Booleans become the localized text BosOrgFormplugin_47 for true and BosOrgFormplugin_48 for
     * false. Other values pass through unchanged.
     */
    protected static Object convertValue(OrgHealthError healthError, OrgHealthErrorType errorType, DynamicObject orgObj, Map<Long, DynamicObject> bizMap) {
        Object value = getValue(healthError, errorType, orgObj, bizMap);
        if (value instanceof Boolean) {
            value = (Boolean)value ? ResManager.getKDString("BosOrgFormplugin_47", "bos-org-formplugin", new Object[0]) : ResManager.getKDString("BosOrgFormplugin_48", "bos-org-formplugin", new Object[0]);
        }

        return value;
    }

    /**
     * ERROR_BIZ reads the property named by the biz entry whose id is K, or returns null if no
     * entry exists. Other types read errorType.getProperty: a plain name is read on the org, and a
     * name of the form 'a.b' reads b on the org's structure entry whose view id equals K. A null K
     * or no matching entry returns null.
     */
    private static Object getValue(OrgHealthError healthError, OrgHealthErrorType errorType, DynamicObject orgObj, Map<Long, DynamicObject> bizMap) {
        if (errorType == OrgHealthErrorType.ERROR_BIZ) {
            DynamicObject bizObj = bizMap.get(healthError.getK());
            if (bizObj == null) {
                return null;
            } else {
                String prop = bizObj.getString("propertyname");
                return orgObj.get(prop);
            }
        } else {
            // The property is split on a literal dot, and only the second segment is used.
            String[] properties = errorType.getProperty().split(SPLIT_STRUCTURE);
            if (properties.length == 1) {
                return getValue(healthError, orgObj, errorType.getProperty());
            } else {
                String structureProp = properties[1];
                DynamicObjectCollection structureObjCol = orgObj.getDynamicObjectCollection("structure");
                Iterator<DynamicObject> structureIterator = structureObjCol.iterator();

                DynamicObject structureObj;
                long viewId;
                do {
                    if (!structureIterator.hasNext()) {
                        return null;
                    }

                    structureObj = structureIterator.next();
                    viewId = structureObj.getLong("view_id");
                } while(healthError.getK() == null || healthError.getK() != viewId);

                return getValue(healthError, structureObj, structureProp);
            }
        }
    }

    /**
     * L selects a locale. When it is present, the property is read as a locale string and only
     * that language's value is returned.
     */
    private static Object getValue(OrgHealthError healthError, DynamicObject obj, String property) {
        if (healthError.getL() == null) {
            return obj.get(property);
        } else {
            ILocaleString localeString = obj.getLocaleString(property);
            return localeString == null ? null : localeString.get(healthError.getL());
        }
    }

    /**
     * Writes one bos_org_history record per repaired org. The org is copied with its id mapped to
     * org, and the JSON list of errors is stored in the bankaccount field, cut to that field's
     * maximum length by errorLengthLimit. Structure entries are reduced to the views the kept
     * errors refer to. Orgs with an empty error list are skipped, and nothing is saved when no
     * record was built.
     */
    protected static void saveOrgHistory(long masterId, String enable, Map<Long, Map<DynamicObject, List<OrgHealthError>>> orgObjErrorMap) {
        if (orgObjErrorMap != null) {
            if (!orgObjErrorMap.isEmpty()) {
                List<DynamicObject> orgHistoryList = new ArrayList(orgObjErrorMap.size());
                MainEntityType orgHistoryEntityType = EntityMetadataCache.getDataEntityType("bos_org_history");
                Map<String, String> transKeyMap = new HashMap(2);
                // Copy mapping: the source id goes into the history record's org field.
                transKeyMap.put("id", "org");
                Date dateTime = new Date();
                long userId = RequestContext.get().getCurrUserId();
                TextProp property = (TextProp)orgHistoryEntityType.getProperty("bankaccount");
                // The serialized error list must fit within this column's maximum length.
                int errorLengthLimit = property.getMaxLenth();
                Iterator<Entry<Long, Map<DynamicObject, List<OrgHealthError>>>> entryIterator = orgObjErrorMap.entrySet().iterator();

                while(entryIterator.hasNext()) {
                    Entry<Long, Map<DynamicObject, List<OrgHealthError>>> entry = entryIterator.next();
                    Map<DynamicObject, List<OrgHealthError>> orgErrorMap = entry.getValue();
                    Iterator<Entry<DynamicObject, List<OrgHealthError>>> orgIterator = orgErrorMap.entrySet().iterator();

                    while(orgIterator.hasNext()) {
                        Entry<DynamicObject, List<OrgHealthError>> oEntry = orgIterator.next();
                        List<OrgHealthError> healthErrorList = oEntry.getValue();
                        String errors = errorLengthLimit(healthErrorList, errorLengthLimit);
                        if (errors.length() != 0) {
                            DynamicObject orgObj = oEntry.getKey();
                            DynamicObject orgHistoryObj = new DynamicObject(orgHistoryEntityType);
                            orgHistoryList.add(orgHistoryObj);
                            DynamicObjectUtils.copy(orgObj, orgHistoryObj, transKeyMap);
                            orgHistoryObj.set("masterid", masterId);
                            orgHistoryObj.set("enable", enable);
                            orgHistoryObj.set("status", "C");
                            orgHistoryObj.set("bankaccount", errors);
                            orgHistoryObj.set("creator", userId);
                            orgHistoryObj.set("modifier", userId);
                            orgHistoryObj.set("createtime", dateTime);
                            orgHistoryObj.set("modifytime", dateTime);
                            DynamicObjectCollection structureCol = orgHistoryObj.getDynamicObjectCollection("structure");
                            // Uses the list after errorLengthLimit has shortened it, so views of
                            // dropped errors are not kept.
                            removeStructure(structureCol, healthErrorList);
                        }
                    }
                }

                if (!orgHistoryList.isEmpty()) {
                    SaveServiceHelper.save(orgHistoryList.toArray(new DynamicObject[orgHistoryList.size()]));
                }

            }
        }
    }

    /**
     * Keeps only structure entries whose view the errors mention, and renumbers seq from 1.
     * All-view errors keep views 1 and 15. A view-specific ERROR_BIZ adds nothing, because its K
     * is a biz id rather than a view id. Entries without a view are removed.
     */
    private static void removeStructure(DynamicObjectCollection structureCol, List<OrgHealthError> healthErrorList) {
        Set<Long> viewIds = new HashSet(structureCol.size());
        Iterator<OrgHealthError> errorIterator = healthErrorList.iterator();

        while(errorIterator.hasNext()) {
            OrgHealthError healthError = errorIterator.next();
            OrgHealthErrorType errorType = OrgHealthErrorType.get(healthError.getT());
            if (errorType != null) {
                if (isAllView(healthError)) {
                    viewIds.add(1L);
                    viewIds.add(15L);
                } else if (errorType != OrgHealthErrorType.ERROR_BIZ) {
                    viewIds.add(healthError.getK());
                }
            }
        }

        int seq = 1;
        Iterator<DynamicObject> it = structureCol.iterator();

        while(it.hasNext()) {
            DynamicObject structureObj = it.next();
            DynamicObject viewObj = structureObj.getDynamicObject("view");
            if (viewObj != null && viewIds.contains(viewObj.getLong("id"))) {
                structureObj.set("seq", seq++);
            } else {
                it.remove();
            }
        }

    }

    /**
     * Serializes the list and, while the JSON is too long, drops the last error and tries again;
     * the list passed in is shortened in place. Example: three errors of 60 characters each
     * serialize to 184 characters. With a limit of 150 the third is dropped, and the remaining 123
     * characters fit. An empty list yields "", which makes saveOrgHistory skip the org.
     */
    private static String errorLengthLimit(List<OrgHealthError> healthErrorList, int errorLengthLimit) {
        if (CollectionUtils.isEmpty(healthErrorList)) {
            return "";
        } else {
            String errors = SerializationUtils.toJsonString(healthErrorList);
            if (errors.length() <= errorLengthLimit) {
                return errors;
            } else {
                healthErrorList.remove(healthErrorList.size() - 1);
                return errorLengthLimit(healthErrorList, errorLengthLimit);
            }
        }
    }

    /**
     * A K of null or 0 means the error applies to every view. repairBySQL then binds no view
     * parameter, and removeStructure keeps views 1 and 15.
     */
    private static boolean isAllView(OrgHealthError healthError) {
        return healthError.getK() == null || healthError.getK() == 0L;
    }
}
