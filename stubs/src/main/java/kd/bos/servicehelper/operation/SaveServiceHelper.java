/*
 * Stand-in for the host platform's save helper: writes data objects straight to the store.
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Store;

public class SaveServiceHelper {
    public static Object[] save(DynamicObject[] dataEntities) {
        Object[] pks = new Object[dataEntities.length];
        for (int i = 0; i < dataEntities.length; i++) {
            Store.save(dataEntities[i]);
            pks[i] = dataEntities[i].getPkValue();
        }
        return pks;
    }

    public static void update(DynamicObject[] dataEntities) {
        save(dataEntities);
    }

    public static OperationResult saveOperate(String entityName, DynamicObject[] dataEntities, OperateOption option) {
        return OperationServiceHelper.executeOperate("save", entityName, dataEntities, option);
    }
}
