/*
 * Stand-in for the host platform's operation service: runs an entity's operation through the
 * registered operation plugins and validators.
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Operations;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class OperationServiceHelper {
    public static OperationResult executeOperate(String operationKey, String entityName, DynamicObject[] dataEntities, OperateOption option) {
        return Operations.execute(operationKey, entityName, dataEntities, option);
    }

    public static OperationResult executeOperate(String operationKey, String entityName, Object[] pks, OperateOption option) {
        return Operations.execute(operationKey, entityName, BusinessDataServiceHelper.load(pks, entityName), option);
    }
}
