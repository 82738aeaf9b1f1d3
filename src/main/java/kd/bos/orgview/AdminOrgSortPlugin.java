/*
 * Lets a user reorder the child organizations under one parent in the admin structure view and
 * save the new sort codes. On new data the entry grid is filled from bos_org_structure, and the
 * original sort codes and freeze flags are kept as JSON in the page cache. Toolbar items rebuild
 * the grid with the selected rows moved as one block. The save button recomputes each row's code
 * from its position, writes only the changed rows and sends the codes of unfrozen orgs to the Yzj
 * org service. It then marks the page cache as changed and closes, so beforeClosed can tell the
 * parent whether anything was saved.
 */
package kd.bos.orgview;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.utils.msg.BaseMessage;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.org.utils.OrgViewUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.yzj.interfaces.IYzjOrgService;
import kd.bos.yzj.model.org.YzjOrgParam;
import kd.bos.yzj.service.YzjServiceFactory;

/**
 * 我的行政组织排序编辑插件
 *
 */
@Deprecated
public class AdminOrgSortPlugin extends AbstractFormPlugin {

    /**
     * 图片列字段值：冻结
     */
    private static final String IMG_IS_FREEZE = "/icons/pc/state/already_processed.png";

    /**
     * 页面缓存：组织id与冻结状态的映射
     */
    private static final String CACHE_KEY_FREEZE = "freeze_org";


    @Override
    public void initialize() {
        // btnsave drives save() through click; the toolbar items drive the row moves through
        // itemClick.
        this.addClickListeners("btnsave");
        this.addItemClickListeners("toolbar");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Map<String, Object> paramMap = getView().getFormShowParameter().getCustomParams();
        // Without custom params the grid stays empty and neither page cache entry is written.
        if (paramMap != null) {
            this.initOrgEntryEntity(paramMap);
        }
    }

    /**
     * 组织分录的组织、级别、冻结、排序码赋值
     * @param paramMap 前端传入参数
     */
    private void initOrgEntryEntity(Map<String, Object> paramMap) {
        QFilter[] filters = this.getOrgFilters(paramMap);
        String selectFields = "id,org.id org,level,isfreeze,sortnumber";
        String orderBys = "level,sortnumber,longnumber";
        // 先按级别排序，在按排序码排序，在按组织长编码排序
        // 例如：
        //组织1：1级，0002
        //组织2：1级，0001
        //组织3：2级，0005
        //组织4：2级，0001
        //组织5：2级，0006
        //结果为：
        //组织2：1级，0001
        //组织1：1级，0002
        //组织4：2级，0001
        //组织3：2级，0005
        //组织5：2级，0006
        try (DataSet ds = QueryServiceHelper.queryDataSet("kd.bos.orgview.AdminOrgSortPlugin.initOrgEntryEntity",
                "bos_org_structure", selectFields, filters, orderBys)) {
            IDataModel model = this.getModel();
            int rowIndex = 0;
            Map<String, String> sortcodeMap = new HashMap<>();
            Map<String, Boolean> freezeMap = new HashMap<>(16);
            for (Row orgObj : ds) {
                model.createNewEntryRow("entryentity");
                String orgId = orgObj.getString("org");
                // Both the entry id and org fields receive the org id, not the structure row id,
                // so later code reads org ids from either field.
                model.setValue("id", orgId, rowIndex);
                model.setValue("org", orgId, rowIndex);
                model.setValue("level", orgObj.getInteger("level"), rowIndex);
                Boolean isFreeze = orgObj.getBoolean("isfreeze");
                // Only frozen orgs get the icon; for unfrozen rows the column stays empty.
                if (isFreeze) {
                    model.setValue("isfreeze", IMG_IS_FREEZE, rowIndex);
                }
                // sortcodeMap keeps the codes as loaded, keyed by org id string; findChangedRecord
                // later compares the recomputed codes against it.
                sortcodeMap.put(orgId, orgObj.getString("sortnumber"));
                freezeMap.put(orgId, isFreeze);
                rowIndex++;
            }
            // Both cache entries are replaced on every load, so a reload also replaces the
            // baseline that changes are measured against.
            this.getPageCache().put("sortnumber", SerializationUtils.toJsonString(sortcodeMap));
            this.getPageCache().put(CACHE_KEY_FREEZE, SerializationUtils.toJsonString(freezeMap));
        }
    }

    /**
     * 获取组织过滤条件
     * @param paramMap 前端传入参数
     * @return 组织过滤条件
     */
    private QFilter[] getOrgFilters(Map<String, Object> paramMap) {
        // A blank or missing parent param means the query looks for children of parent 0.
        Long parentId = 0L;
        Object parentIdParam = paramMap.get("parent");
        if (StringUtils.isNotBlank(parentIdParam)) {
            parentId = Long.valueOf(parentIdParam.toString());
        }
        QFilter viewFilter = OrgViewUtils.getOrgViewFilter("01");
        QFilter orgFilter = new QFilter("parent", "=", parentId);
        Object value = this.getModel().getValue("isshowdisabled");
        // With isshowdisabled off, frozen orgs are filtered out, so they never appear in the grid
        // and never get new codes.
        if (!Boolean.parseBoolean(value.toString())) {
            QFilter freezeFilter = new QFilter("isfreeze", "=", false);
            return new QFilter[]{viewFilter, orgFilter, freezeFilter};
        }
        return new QFilter[]{viewFilter, orgFilter};
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        // The key is lowercased before matching, so the button key is compared without regard to
        // case.
        String itemkey = control.getKey().toLowerCase();
        switch (itemkey) {
            case "btnsave":
                this.save();
                break;
            default:
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        String isChangedCache = this.getPageCache().get("ischanged");
        // The flag is only set by save() after at least one code changed, so the parent gets null
        // or a map with ischanged set to true.
        if (StringUtils.isBlank(isChangedCache)) {
            getView().returnDataToParent(null);
        } else {
            Map<String, Object> returnData = new HashMap<>(1);
            returnData.put("ischanged", Boolean.TRUE);
            getView().returnDataToParent(returnData);
        }
    }

    /**
     * <pre>
     * 保存修改过的行政组织排序码：
     * 重新遍历所有的行政组织，对比原排序码
     * 1，如果排序码有变化：需要修改多处地方。
     * 2，如果排序码都不变：提示后返回。
     * </pre>
     */
    private void save() {
        Map<String, String> oldSortcodeMap = new HashMap<>();
        String oldSortcodeMapCache = this.getPageCache().get("sortnumber");
        if (StringUtils.isNotBlank(oldSortcodeMapCache)) {
            // findChangedRecord overwrites entries of this map in place, so afterwards it holds
            // the new codes for changed orgs and the old codes for the rest.
            oldSortcodeMap = (Map<String, String>) SerializationUtils.fromJsonString(
                    oldSortcodeMapCache, Map.class);
        }
        List<Long> resortOrgList = new ArrayList<>();
        this.findChangedRecord(oldSortcodeMap, resortOrgList);

        // When no row changed, a tip is shown and the form stays open.
        if (resortOrgList.isEmpty()) {
            getView().showTipNotification(ResManager.getKDString("AdminOrgSortPlugin_0",
                    "bos-org-formplugin", new Object[]{}));
            return;
        }
        this.getPageCache().put("ischanged", "true");
        // The cache is refreshed with the updated codes before the database write.
        this.getPageCache().put("sortnumber", SerializationUtils.toJsonString(oldSortcodeMap));
        // 根据id，更新云之家的组织权重
        List<YzjOrgParam> orgModelList = this.save(oldSortcodeMap, resortOrgList);
        this.updateYunzhijiaOrgWeight(orgModelList);
        this.getModel().setDataChanged(false);
        this.getView().close();
    }

    /**
     * 保存修改过的行政组织排序码
     *
     * @param oldSortcodeMap  修改后的排序码集合
     * @param resortOrgList   改变了排序码的组织id集合
     * @return 云之家组织集合
     */
    private List<YzjOrgParam> save(Map<String, String> oldSortcodeMap, List<Long> resortOrgList) {
        String selectProperties = "id,org,parent,yzjorgid,level,isleaf,isfreeze,"
                + "sortcode,sortnumber,modifier,modifytime";
        QFilter viewFilter = OrgViewUtils.getOrgViewFilter("01");
        // Only orgs whose code changed are loaded, so unchanged rows are never saved or sent on.
        QFilter orgFilter = new QFilter("org", "in", resortOrgList);
        QFilter[] filters = new QFilter[]{viewFilter, orgFilter};

        DynamicObject[] orgArr = BusinessDataServiceHelper.load("bos_org_structure",
                selectProperties, filters);
        // When nothing loads, nothing is saved or logged, and an empty list is still passed to the
        // Yzj update.
        if (orgArr == null || orgArr.length == 0) {
            return new ArrayList<>();
        }

        List<YzjOrgParam> orgModelList = new ArrayList<>(orgArr.length);
        // Ends up as the name of the parent of the last loaded row that has one; the log message
        // is formatted with it.
        String parentOrgName = "";
        long currUserId = RequestContext.get().getCurrUserId();
        Date currTime = new Date();
        for (DynamicObject orgStructure : orgArr) {
            DynamicObject org = orgStructure.getDynamicObject("org");
            if (org == null) {
                continue;
            }

            DynamicObject parent = orgStructure.getDynamicObject("parent");
            if (parent != null) {
                parentOrgName = parent.getString("name");
            }

            // The key is the org id string that findChangedRecord stored; sortcode gets the
            // string, and sortnumber gets the same value parsed as an int.
            String newSortCode = oldSortcodeMap.get(org.getString("id"));
            orgStructure.set("sortcode", newSortCode);
            orgStructure.set("sortnumber", Integer.valueOf(newSortCode));
            orgStructure.set("modifier", currUserId);
            orgStructure.set("modifytime", currTime);
            // Frozen orgs are saved with their new code but are not sent to the Yzj service.
            if (!orgStructure.getBoolean("isfreeze")) {
                YzjOrgParam yzjOrg = new YzjOrgParam();
                yzjOrg.setYzjOrgId(orgStructure.getString("yzjorgid"));
                yzjOrg.setSortCode(newSortCode);
                orgModelList.add(yzjOrg);
            }
        }

        // A single batch save covers all loaded rows, followed by one log entry.
        SaveServiceHelper.save(orgArr);
        LogServiceHelper.addLog(this.getView(),
                ResManager.getKDString("AdminOrgSortPlugin_1", "bos-org-formplugin", new Object[0]),
                String.format(ResManager.getKDString("AdminOrgSortPlugin_2", "bos-org-formplugin", new Object[0]),
                parentOrgName));
        return orgModelList;
    }

    /**
     *
     * 找出修改的行：
     * 按分录顺序重新计算排序码，与原排序码不同的行即为修改的行。
     *
     * @param oldSortcodeMap 原始排序码集合
     * @param  resortOrgList 改变了排序码的组织id集合
     */
    private void findChangedRecord(Map<String, String> oldSortcodeMap, List<Long> resortOrgList) {
        // The position counter starts at 1 and advances only for rows that have an org, so rows
        // without an org take no slot.
        int sortCode = 1;
        DynamicObjectCollection orgCol = this.getModel().getEntryEntity("entryentity");
        for (DynamicObject orgRow : orgCol) {
            DynamicObject orgObj = orgRow.getDynamicObject("org");
            if (orgObj == null) {
                continue;
            }
            String orgId = orgObj.getString("id");
            int level = orgRow.getInt("level");
            // The new code is derived from the row's level and its position; for example, the
            // third org row passes sortCode 3.
            String newSortCode = Integer.toString(OrgViewUtils.getOrgSortCode(level, sortCode++));
            String oldSortCode = oldSortcodeMap.get(orgId);
            // An org missing from the map gives a null old code and is always treated as changed.
            if (newSortCode.equals(oldSortCode)) {
                continue;
            }
            resortOrgList.add(orgObj.getLong("id"));
            oldSortcodeMap.put(orgId, newSortCode);
        }
    }

    /**
     * 更新云之家组织权重
     *
     * @param orgModelList 云之家组织集合
     */
    private void updateYunzhijiaOrgWeight(List<YzjOrgParam> orgModelList) {
        // Called after the batch save, with only the unfrozen orgs' new codes.
        IYzjOrgService orgService = YzjServiceFactory.getOrgService();
        orgService.updateWeightById(orgModelList);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        EntryGrid entryGrid = this.getControl("entryentity");
        int[] selectRows = entryGrid.getEntryState().getSelectedRows();
        // With nothing selected, a message is shown and no move happens.
        if (selectRows == null || selectRows.length == 0) {
            getView().showTipNotification(BaseMessage.getMessage("M00020"));
            return;
        }
        this.getView().showLoading(new LocaleString(ResManager.getKDString("AdminOrgSortPlugin_3",
                "bos-org-formplugin", new Object[0])));
        int rowCount = this.getModel().getEntryEntity("entryentity").size();
        String itemKey = evt.getItemKey().toLowerCase();
        switch (itemKey) {
            // Top: the selected block lands on rows 0 to n-1.
            case "tbl_top":
                int startIndex = 0;
                this.sort(entryGrid, selectRows, startIndex);
                break;
            case "tbl_up":
                // 避免索引小于0
                startIndex = selectRows[0] == 0 ? 0 : selectRows[0] - 1;
                this.sort(entryGrid, selectRows, startIndex);
                break;
            case "tbl_down":
                startIndex = selectRows[0] + 1;
                // Clamps the start so the block fits: with 5 rows and selection [3,4], start 4
                // would overflow, so it becomes 3.
                if (startIndex + selectRows.length >= rowCount) {
                    startIndex = rowCount - selectRows.length;
                }
                this.sort(entryGrid, selectRows, startIndex);
                break;
            case "tbl_bottom":
                // Bottom: with 5 rows and 2 selected, the block starts at row 3.
                startIndex = rowCount - selectRows.length;
                this.sort(entryGrid, selectRows, startIndex);
                break;
            default:
        }
        this.getView().hideLoading();
    }

    /**
     * 行政组织分录排序
     * 1，先将选中的行放入临时分组
     * 2，重新生成行政组织分录数据
     * 3，选中修改后所有新的分录行
     *
     * @param entryGrid 组织分录对象
     * @param selectRows 选中行索引
     * @param startIndex 选中行需要移动的目标行
     */
    private void sort(EntryGrid entryGrid, int[] selectRows, int startIndex) {
        // The rows are copied before deleteEntryData clears the entry, because the rebuild reads
        // only from this copy.
        List<DynamicObject> tempOrgList = new ArrayList<>(
                this.getModel().getEntryEntity("entryentity"));
        int tempOrgCount = tempOrgList.size();

        IDataModel model = this.getModel();
        model.deleteEntryData("entryentity");

        List<DynamicObject> selectList = new ArrayList<>(selectRows.length);
        Map<Integer, Integer> selectIndexMap = new HashMap<>(selectRows.length);
        // Selected rows, even non-adjacent ones, are placed as one contiguous block from
        // startIndex to endIndex-1 and keep their selection order.
        int endIndex = startIndex + selectRows.length;
        for (int index : selectRows) {
            selectList.add(tempOrgList.get(index));
            selectIndexMap.put(index, index);
        }

        // 行政组织的冻结状态
        Map<String, Boolean> freezeOrgMap = this.getFreezeOrgMapFromPageCache();
        //定义临时索引：未选中行在原分录中的位置
        int tempIndex = 0;
        int[] newSelectArr = new int[selectRows.length];
        int selectIndex = 0;
        // Trace with 5 rows, selection [1,3] and start 0: positions 0 and 1 take rows 1 and 3,
        // position 2 takes row 0, position 3 skips 1 to take row 2, and position 4 skips 3 to take
        // row 4, giving 1,3,0,2,4.
        for (int index = 0; index < tempOrgCount; index++) {
            model.createNewEntryRow("entryentity");
            DynamicObject org = null;
            if (index >= startIndex && index < endIndex) {
                org = selectList.get(selectIndex);
                newSelectArr[selectIndex++] = index;
            } else {
                // findNextRow skips selected indices, and tempIndex only moves forward, so each
                // unselected row is used once and in its original order.
                tempIndex = this.findNextRow(selectIndexMap, tempIndex);
                org = tempOrgList.get(tempIndex);
                tempIndex++;
            }
            Long orgId = org.getLong("id");
            model.setValue("id", orgId, index);
            // Only id, org, level and the freeze icon are rewritten; sort codes are not, because
            // save recomputes them from position.
            model.setValue("org", org.getLong("id"), index);
            model.setValue("level", org.getInt("level"), index);
            // The freeze flag is looked up in the cache by org id string, since the column only
            // holds the icon.
            Boolean isFreeze = freezeOrgMap.get(orgId.toString());
            if (isFreeze) {
                model.setValue("isfreeze", IMG_IS_FREEZE, index);
            }
        }
        // The moved rows stay selected, with focus on the first, so repeated up or down clicks
        // keep moving the same block.
        entryGrid.selectRows(newSelectArr, newSelectArr[0]);
    }

    /**
     * 从缓存中获取冻结的行政组织
     * @return 返回所有的冻结的行政组织的map集合
     */
    private Map<String, Boolean> getFreezeOrgMapFromPageCache() {
        String freezeOrganizations = this.getPageCache().get(CACHE_KEY_FREEZE);
        // With no cache entry an empty map is returned.
        if (StringUtils.isBlank(freezeOrganizations)) {
            return Collections.emptyMap();
        }
        return (Map<String, Boolean>) SerializationUtils.fromJsonString(freezeOrganizations, Map.class);
    }

    /**
     * 找出下一个不在需要移动组里面的行索引。
     *
     * @param selectIndexMap 需要移动的行索引。
     * @param index 上一步非移动的选择行
     * @return 下一个非移动的选择行
     */
    private int findNextRow(Map<Integer, Integer> selectIndexMap, int index) {
        // Each selected index is removed from the map when it is skipped, and the recursion goes
        // one level deeper per consecutive selected index.
        if (selectIndexMap.containsKey(index)) {
            selectIndexMap.remove(index);
            index++;
            return this.findNextRow(selectIndexMap, index);
        }
        return index;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        // Only the isshowdisabled toggle is handled: it clears the grid and reloads it with the
        // new filter, which also resets both caches and drops any unsaved reordering.
        if (!"isshowdisabled".equals(propertyName)) {
            return;
        }
        Map<String, Object> paramMap = this.getView().getFormShowParameter().getCustomParams();
        if (paramMap != null) {
            IDataModel model = this.getModel();
            model.deleteEntryData("entryentity");
            this.initOrgEntryEntity(paramMap);
        }
    }
}
