/*
 * Example: starts the host stand-in with the shipped metadata and preset data, opens the org type
 * list, then deletes two org types through their delete operation (one is refused: an org sits under
 * the root in its view) and prints what came back.
 */
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Host;
import kd.bos.mvc.list.ListView;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class OrgTypeExample {
    public static void main(String[] args) {
        Host.start();

        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("bos_org_biz");
        ListView list = (ListView) Host.open(parameter);
        System.out.println("toolbar item tblnew visible: " + list.getVisible("tblnew"));
        for (DynamicObject row : list.getListRows()) {
            System.out.println("org type " + row.getString("fnumber") + " " + row.getString("fname"));
        }

        DynamicObject type = BusinessDataServiceHelper.newDynamicObject("bos_org_biz");
        type.set("fnumber", "90");
        type.set("fname", "Example type");
        DynamicObject org = BusinessDataServiceHelper.newDynamicObject("bos_org");
        org.set("number", "EX");
        org.set("name", "Example org");
        DynamicObject structure = org.getDynamicObjectCollection("structure").addNew();
        structure.set("view", BusinessDataServiceHelper.loadSingle(15L, "bos_org_viewschema"));
        structure.set("viewparent", BusinessDataServiceHelper.loadSingle(100000L, "bos_org"));
        SaveServiceHelper.save(new DynamicObject[] {type, org});
        OperationResult result = OperationServiceHelper.executeOperate("delete", "bos_org_biz",
                new Object[] {type.getPkValue(), 15L}, OperateOption.create());
        System.out.println("delete succeeded: " + result.isSuccess() + ", deleted: " + result.getSuccessPkIds());
        result.getAllErrorOrValidateInfo().forEach(error -> System.out.println("refused " + error));
    }
}
