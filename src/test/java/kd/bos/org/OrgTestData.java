package kd.bos.org;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.yzj.config.YzjConfigServiceHelper;
import kd.bos.yzj.model.YzjConfig;

/** Rows the tests make through the host's save helper. */
public final class OrgTestData {
    public static final long ROOT_ORG_ID = 100000L;

    private OrgTestData() {
    }

    public static DynamicObject orgType(String number, String propertyName, boolean enable, boolean visiable, String category,
            boolean basemaintain) {
        DynamicObject biz = BusinessDataServiceHelper.newDynamicObject("bos_org_biz");
        biz.set("fnumber", number);
        biz.set("fname", "type " + number);
        biz.set("propertyname", propertyName);
        biz.set("enable", enable);
        biz.set("visiable", visiable);
        biz.set("category", category);
        biz.set("basemaintain", basemaintain);
        SaveServiceHelper.save(new DynamicObject[] {biz});
        return biz;
    }

    public static DynamicObject view(String number, DynamicObject orgType, boolean enable, boolean isdefault) {
        DynamicObject view = BusinessDataServiceHelper.newDynamicObject("bos_org_viewschema");
        view.set("number", number);
        view.set("name", "view " + number);
        view.set("treetype", orgType.getString("fnumber"));
        view.set("treetypeid", orgType);
        view.set("enable", enable);
        view.set("isdefault", isdefault);
        SaveServiceHelper.save(new DynamicObject[] {view});
        return view;
    }

    /** An organization placed in the view under the parent (0 for a root). */
    public static DynamicObject org(String number, DynamicObject view, long parentId) {
        DynamicObject org = BusinessDataServiceHelper.newDynamicObject("bos_org");
        org.set("number", number);
        org.set("name", "org " + number);
        org.set("enable", true);
        DynamicObject row = org.getDynamicObjectCollection("structure").addNew();
        row.set("view", view);
        row.set("viewparent", parentId == 0L ? null : BusinessDataServiceHelper.loadSingle(parentId, "bos_org"));
        row.set("longnumber", number);
        SaveServiceHelper.save(new DynamicObject[] {org});
        return org;
    }

    /**
     * A new, unsaved organization of pattern 4 (not a corporation) with a structure row under the
     * parent (0 for none) in each view.
     */
    public static DynamicObject newOrg(String number, long parentId, long... viewIds) {
        DynamicObject org = BusinessDataServiceHelper.newDynamicObject("bos_org");
        org.set("number", number);
        org.set("name", "org " + number);
        org.set("orgpattern", BusinessDataServiceHelper.loadSingle(4L, "bos_org_pattern"));
        for (long viewId : viewIds) {
            DynamicObject row = org.getDynamicObjectCollection("structure").addNew();
            row.set("view", BusinessDataServiceHelper.loadSingle(viewId, "bos_org_viewschema"));
            row.set("viewparent", BusinessDataServiceHelper.loadSingle(parentId, "bos_org"));
        }
        return org;
    }

    /** Runs the save operation of bos_org as the host does. */
    public static OperationResult save(DynamicObject... orgs) {
        return OperationServiceHelper.executeOperate("save", "bos_org", orgs, OperateOption.create());
    }

    /** The stored structure row of an org in a view. */
    public static DynamicObject row(Object orgId, long viewId) {
        return BusinessDataServiceHelper.loadSingle("bos_org_structure", "*",
                new QFilter[] {new QFilter("org", "=", orgId), new QFilter("view", "=", viewId)});
    }

    /** Turns the directory sync on in mode 3, where changes made here go to the directory. */
    public static void enableDirectory() {
        YzjConfig config = new YzjConfig();
        config.setEnable(true);
        config.setSyncMode(3);
        YzjConfigServiceHelper.setParameterConfig(config);
    }

    /** The messages of an operation result, in order. */
    public static java.util.List<String> messages(OperationResult result) {
        java.util.List<String> messages = new java.util.ArrayList<>();
        result.getAllErrorOrValidateInfo().forEach(info -> messages.add(info.getMessage()));
        return messages;
    }
}
