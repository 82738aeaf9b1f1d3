/*
 * Backs the form that edits one organization: it binds the parent organization and the
 * organization pattern, limits what their pickers offer, and hands the result back to the opening
 * tree page on close. afterBindData binds the parent through bindParentData, reads the per-view
 * structure rows, caches the default non-leaf views, then clears the dirty flag. A pattern change
 * on a saved business org may ask for confirmation, and confirmCallBack puts back the stored
 * pattern when the answer is not Yes. A successful save marks the page cache so beforeClosed sends
 * back a TreeNode instead of a plain close notice.
 */
package kd.bos.org;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.OrgEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.org.model.OrgParam;
import kd.bos.org.service.common.OrgParamValidator;
import kd.bos.org.utils.OrgUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

// 组织管理的form插件基类
public class OrgFormPlugin extends AbstractFormPlugin {

    private static final String TOOL_BARNAME = "tbmain";

    /**
     * 获取本form对应的基础资料视图类型
     * @return 视图类型
     */
    public String getOrgViewType() {
        // Subclasses override this. The returned number selects the matching row in the
        // "structure" entries for the parent lookup and is passed as the view to the parent
        // picker.
        return "15";
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners(TOOL_BARNAME);//给工具栏加监听事件
        // Either lookup control may be absent from a given form layout, so each listener is added
        // only when the control is found.
        OrgEdit parentOrg = getControl("parent");//上级组织
        if (parentOrg != null) {
            parentOrg.addBeforeF7SelectListener(beforeF7SelectEvent -> {
                FormShowParameter formShowParameter = beforeF7SelectEvent.getFormShowParameter();
                formShowParameter.setCustomParam("isOrgBaseAdmin", Boolean.TRUE);
                String orgViewType = getOrgViewType();
                formShowParameter.setCustomParam("orgFuncId", orgViewType);
                formShowParameter.setCustomParam("orgViewSchemeNumber", orgViewType);//设置上级组织查询界面的默认视图

                // The view number is set both on the edit control and on its OrgProp, so the F7
                // list is scoped to the same view as the custom params.
                OrgEdit parentOrgEdit = (OrgEdit)beforeF7SelectEvent.getSource();
                parentOrgEdit.setOrgFunc(orgViewType);//指定视图
                OrgProp orgProp = (OrgProp)beforeF7SelectEvent.getProperty();
                orgProp.setOrgFunc(orgViewType);//指定视图
            });
        }

        //过滤组织架构
        BasedataEdit orgPattern = getControl("orgpattern");
        if (orgPattern != null) {
            orgPattern.addBeforeF7SelectListener(event -> {
                ListShowParameter listShowParameter = (ListShowParameter) event.getFormShowParameter();
                // The cast assumes the pattern picker opens as a list. filterOrgPatternForGalaxy
                // adds its filter only when OrgUnitServiceHelper.isGalaxyUltimate() is true.
                filterOrgPatternForGalaxy(listShowParameter);
            });
        }

    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        bindOtherData();
        if (OrgUnitServiceHelper.isGalaxyUltimate()) {
            isSetOrgPatternForGalaxy(getModel().getDataEntity());

        }

        // 绑定上级组织会触发dataChanged，此处重置
        IDataModel dataModel = getView().getModel();
        // Setting the parent in bindParentData marks the model as changed. Resetting the flag here
        // keeps a freshly opened form clean, which beforeClosed relies on when it checks
        // getDataChanged.
        dataModel.setDataChanged(false);
    }

    // 组织架构变更事件
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String proName = e.getProperty().getName();
        if ("orgpattern".equals(proName)) {
            // Only the first entry of the change set is read, and its new value may be null when
            // the pattern is cleared.
            ChangeData changeData = e.getChangeSet()[0];
            DynamicObject newPattern = (DynamicObject) changeData.getNewValue();
            patternChanged(newPattern);
            corporationChanged(newPattern);
        }

    }

    //组织架构变动事件，子类实现
    protected void patternChanged(DynamicObject patternObj) {
        // 子类实现此方法可定制组织架构变更事件
    }

    //处理公司架构变更
    private void corporationChanged(DynamicObject newPattern) {

        // Confirmation applies only to records already saved (fromDatabase) with isbizorg set. New
        // records and non-business orgs change their pattern silently.
        DynamicObject dataEntity = this.getModel().getDataEntity();
        boolean isFromDatabase = dataEntity.getDataEntityState().getFromDatabase();
        //三个条件1是已保存 2属于业务组织 3非公司体系
        if (isFromDatabase && dataEntity.getBoolean("isbizorg")) {
            if (OrgUtils.isCorporationPattern(newPattern)) {
                return;
            }
            // The query reads the persisted row, not the edited model. It asks whether the stored
            // pattern type is "1" or "2", which means the confirm shows only when moving away from
            // such a pattern to one that OrgUtils.isCorporationPattern rejects.
            QFilter idFilter = new QFilter("id", "=", dataEntity.getPkValue());
            QFilter patternFilter = new QFilter("orgpattern.patterntype", "in", new String[]{"1", "2"});

            QFilter[] filters = {idFilter, patternFilter};
            if (QueryServiceHelper.exists("bos_org", filters)) {
                // The callback id "patterntype" is the key that confirmCallBack matches on.
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("patterntype", this);
                //业务组织的组织架构从公司修改为非公司时需确认
                this.getView().showConfirm(ResManager.getKDString("BosOrgFormplugin_49", "bos-org-formplugin", new Object[0]),
                        MessageBoxOptions.OKCancel, confirmCallBacks);
            }


        }
    }

    // 组织架构变更后回调
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        String callBackId = event.getCallBackId();
        // Any result other than Yes counts as a refusal. The stored orgpattern is reloaded from
        // cache by primary key and written back into the model, which undoes the user's choice.
        if ("patterntype".equals(callBackId) && event.getResult() != MessageBoxResult.Yes) {
            DynamicObject orgObj = BusinessDataServiceHelper.loadSingleFromCache(
                    this.getModel().getDataEntity().getPkValue(),
                    "bos_org", "orgpattern");
            this.getModel().setValue("orgpattern", orgObj.get("orgpattern"));
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        //保存时要求同步管理员组织
        if (args.getSource() instanceof Save) {
            Save save = (Save) args.getSource();
            // The flag goes in as the string "true" on the Save operation's option variables, so
            // every save from this form carries it.
            save.getOption().setVariableValue("isSyncAdminOrgRequired", Boolean.TRUE.toString());
        }

    }

    // 表单保存完毕后的通知
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs eventArgs) {
        super.afterDoOperation(eventArgs);
        if (eventArgs.getSource() instanceof Save) {
            OperationResult operationResult = eventArgs.getOperationResult();
            // A failed or missing result leaves the cache, the panel and the save marker
            // untouched.
            if (operationResult == null || !operationResult.isSuccess()) {
                return;
            }

            // 解析上下级组织缓存
            getParentAndCacheView(null);

            //刷新内容面板
            this.getView().updateView("conentpanel");

            //用于返回父页面时判断当前页是否是保存返回的页面
            // beforeClosed reads this marker. Once a save succeeds, closing always returns a
            // TreeNode, even if the model is clean.
            this.getPageCache().put("returnOperationToParent", "save");
        }

    }

    // 过滤组织架构给星瀚使用
    private void filterOrgPatternForGalaxy(ListShowParameter listShowParameter) {

        if (!OrgUnitServiceHelper.isGalaxyUltimate()) return;

        DynamicObject dataEntity = this.getModel().getDataEntity();
        long orgId = dataEntity.getLong("id");
        QFilter filter;
        // For a root org under view id 15, only patterns 7 and 8 are offered. Every other org gets
        // the opposite filter.
        if (OrgUnitServiceHelper.isRootOrg(15L, orgId)) {//根组织只能选择指定架构
            filter = new QFilter("id", "in", new Long[]{7L, 8L});
        } else {//非根组织排除指定架构
            filter = new QFilter("id", "not in", new Long[]{7L, 8L});

            DynamicObject parentObj = dataEntity.getDynamicObject("parent");
            //上级组织不是根组织时，不可以选择公司架构
            if (dataEntity.getBoolean("isbizorg")) {
                boolean includeCorporate;
                // A corporate pattern can be offered only when the business org sits directly
                // under a root, or has no parent, and checkCorporateLimitCountOfGalaxy passes for
                // this org id. A deeper org, for example one whose parent is not a root, always
                // gets patterntype "1" excluded.
                if (parentObj == null || OrgUnitServiceHelper.isRootOrg(15L,
                        parentObj.getLong("id"))) {
                    OrgParam orgParam = new OrgParam();
                    orgParam.setId(orgId);
                    includeCorporate = OrgParamValidator.checkCorporateLimitCountOfGalaxy(orgParam);
                } else {
                    includeCorporate = false;
                }

                if (!includeCorporate) {
                    filter = filter.and(new QFilter("patterntype", "!=", "1"));//不包含公司
                }
            }
        }
        // The filter is appended to the list's existing QFilters rather than replacing them.
        listShowParameter.getListFilterParameter().getQFilters().add(filter);
    }

    // 绑定上级组织并控制其可编辑性
    private void bindOtherData() {
        DynamicObject orgObj = this.getModel().getDataEntity();
        long orgID = orgObj.getLong("id");
        boolean fromDatabase = orgObj.getDataEntityState().getFromDatabase();

        // 绑定上级组织
        bindParentData(fromDatabase);

        //控制单多租户的上级组织
        if (!OrgUnitServiceHelper.getOrgConfig().isMultiRoot()) { //单
            if (OrgUnitServiceHelper.getRootOrgId() == orgID) {
                this.getView().setEnable(Boolean.FALSE, "parent");
            } else {//非根组织上级组织必录
                OrgEdit parentOrgEdit = this.getControl("parent");
                // The "parent" control is assumed to exist here, unlike in registerListener, where
                // it is null-checked.
                parentOrgEdit.setMustInput(true);
            }
        }
    }

    //给子类用的
    protected boolean isSetOrgPatternForGalaxy(DynamicObject dataEntity) {
        return true;
    }

    // 绑定上级组织信息
    private void bindParentData(boolean fromDatabase) {
        Object parentId = null;
        if (fromDatabase) {
            String orgFuncID = getOrgViewType();
            // For a saved org the parent comes from the structure row whose view number equals
            // getOrgViewType(). If that row has no viewparent the result is 0L. If no row matches
            // it stays null and nothing is set.
            parentId = getParentAndCacheView(orgFuncID);

        } else {//新建的情况
            // A new org takes its parent from the "parent" custom param passed by the opening
            // page.
            parentId = getView().getFormShowParameter().getCustomParam("parent");
        }
        if (parentId != null)
            getModel().setValue("parent", parentId); // 设置上级组织

    }

    // 缓存组织关联的各个视图信息
    private Object getParentAndCacheView(String viewNumber) {
        Object parentId = null;
        DynamicObjectCollection structureObjCol = this.getModel().getDataEntity().getDynamicObjectCollection("structure");
        // A TreeMap keeps the cached views sorted by view number, so the serialized JSON comes out
        // in a stable order.
        Map<String, String> checkedParentViewMap = new TreeMap<>();

        for (DynamicObject structureObj : structureObjCol) {

            DynamicObject viewObj = structureObj.getDynamicObject("view");
            if (viewObj == null) continue;
            String currentViewNumber = viewObj.getString("number"); // 获取基础资料视图编码

            // 当前视图
            if (viewNumber != null && viewNumber.equals(currentViewNumber)) {
                // Only the first matching row supplies the parent. Later duplicates still run the
                // freeze check.
                if (parentId == null) {
                    DynamicObject parentObj = structureObj.getDynamicObject("viewparent");
                    parentId = parentObj == null ? 0L : parentObj.getPkValue();
                }

                // 判断当前视图是否已冻结
                if (structureObj.getBoolean("isfreeze")) {
                    // A frozen row for the current view makes the form read-only: the content
                    // panel is disabled and the save button hidden.
                    this.getView().setEnable(Boolean.FALSE, "conentpanel");
                    this.getView().setVisible(Boolean.FALSE, "bar_save");
                }
            }

            long viewId = viewObj.getLong("id");//视图id
            //跳过15、16视图、非默认视图及叶子节点
            if (15L == viewId
                    || 16L == viewId
                    || !viewObj.getBoolean("isdefault")
                    || structureObj.getBoolean("isleaf")) continue;

            DynamicObject bizObj = viewObj.getDynamicObject("treetypeid"); // 基础资料树类型
            if (bizObj != null)
                checkedParentViewMap.put(currentViewNumber, bizObj.getString("fname"));
        }

        // 序列化缓存的视图信息
        this.getPageCache().put("originalCheckedParentView", SerializationUtils.toJsonString(checkedParentViewMap));
        return parentId;
    }

    // 关闭form页面时向父页面返回数据
    @Override
    public void beforeClosed(BeforeClosedEvent e) {

        String pkid = "0";
        Object pk = this.getModel().getDataEntity().getPkValue();
        if (pk != null) {
            pkid = pk.toString();
        }
        // 关闭操作的控制
        boolean isCloseOperation = false;
        // A close notice is sent when the model is unchanged or the pk is "0", and no save
        // happened on this page. Example: a new record closed without saving has pk "0", so the
        // parent gets {"operation":"tblclose"}. A saved org edited but not saved has dataChanged
        // true and a non-zero pk, so it takes the TreeNode path.
        if (!this.getModel().getDataChanged() || "0".equals(pkid)) {
            String returnOperation = this.getPageCache().get("returnOperationToParent");
            if (!"save".equals(returnOperation)) {
                isCloseOperation = true;
            }
        }

        if (isCloseOperation) {
            Map<String, Object> returnData = new HashMap<>();
            returnData.put("operation", "tblclose");
            this.getView().returnDataToParent(returnData);
        } else {
            generateReturnData(pkid);
        }
    }

    // 组装返回父页面的数据
    private void generateReturnData(String orgId) {
        // 构建用于更新树节点的对象
        Map<String, Object> returnData = new HashMap<String, Object>();

        //未选择上级组织时作为根节点
        DynamicObject parentObj = (DynamicObject) this.getModel().getValue("parent");

        String parentId = "0";
        if (parentObj != null) {
            parentId = parentObj.getPkValue().toString();
        }

        boolean isLeaf = true;
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        if (formShowParameter.getCustomParam("isleaf") != null) {
            // The "isleaf" param, when present, must be a Boolean. When it is absent the node
            // counts as a leaf.
            isLeaf = (Boolean) formShowParameter.getCustomParam("isleaf");
        }

        if ("0".equals(parentId))
            parentId = "";

        //节点的ID、上级节点id、节点名称，用于支持增删查改
        DynamicObject orgObj = this.getModel().getDataEntity();
        String name = orgObj.getString("name");
        name = OrgUnitServiceHelper.formatOrgTreeNodeName(orgObj.getString("number"), name);
        // The node carries the org id, its parent id, a display name built from number and name,
        // and the negation of isLeaf.
        TreeNode treeNode = new TreeNode(parentId, orgId, name, !isLeaf);
        returnData.put("TreeNode", treeNode);

        this.getView().returnDataToParent(returnData);
    }
}
