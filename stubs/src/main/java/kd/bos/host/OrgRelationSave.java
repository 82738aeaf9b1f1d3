/*
 * Part of the host stand-in: the platform's own save of org relations (registered on
 * bos_org_orgrelation and bos_org_orgrelation_dept in their entity files). A relation saved as
 * the default to-org of its from-org, or as the default from-org of its to-org, takes that flag
 * from the other relations of the same org and relation type.
 */
package kd.bos.host;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class OrgRelationSave extends AbstractOperationServicePlugIn {
    /** Each default flag with the org field whose relations have one default. */
    private static final Map<String, String> DEFAULT_OF = Map.of("isdefaulttoorg", "fromorg", "isdefaultfromorg", "toorg");

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        for (DynamicObject relation : e.getDataEntities()) {
            DEFAULT_OF.forEach((flag, orgField) -> {
                if (!relation.getBoolean(flag)) {
                    return;
                }
                DynamicObject[] earlier = BusinessDataServiceHelper.load(getBillEntityType().getName(), "id," + flag, new QFilter[] {
                    new QFilter(orgField, "=", relation.getDynamicObject(orgField).getPkValue()),
                    new QFilter("typerelation", "=", relation.getDynamicObject("typerelation").getPkValue()),
                    new QFilter(flag, "=", Boolean.TRUE), new QFilter("id", "!=", relation.getPkValue())});
                for (DynamicObject other : earlier) {
                    other.set(flag, Boolean.FALSE);
                }
                SaveServiceHelper.save(earlier);
            });
        }
    }
}
