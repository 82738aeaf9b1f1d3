/*
 * Wires the organization save operation to the shared orgOpContext. It registers three validators
 * that all receive that context. At transaction start it runs a property-change service over the
 * saved entities, which fills a new changedDataMap. After the transaction it passes the same map
 * to the after-transaction service, so beginOperationTransaction must run first.
 */
package kd.bos.org.opplugin.save;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.org.opplugin.AbstractOrgOpPlugin;

public class OrgSaveOpServicePlugin extends AbstractOrgOpPlugin {

    /**
     * 添加保存操作的校验器
     */
    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new OrgSaveOpValidator(orgOpContext));
        e.addValidator(new OrgSaveOpBizValidator(orgOpContext));
        e.addValidator(new OrgSaveOpSyncYunzhijiaValidator(orgOpContext));
    }


    private Map<String, Object> changedDataMap;

    /**
     * 在事务开始时执行
     */
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // A fresh map for each operation keeps changes recorded by an earlier save out of this
        // one.
        changedDataMap = new HashMap<String, Object>(8);
        
        // 保存的属性级的变更检查，如果检测到有属性变更，则记录
        final OrgSaveOpPropertyChangeService propertyChangeService = new OrgSaveOpPropertyChangeService(orgOpContext, e.getDataEntities(), changedDataMap);
        propertyChangeService.execute();
    }

    /**
     * 在事务执行之后处理
     */
    protected void afterOrgExecuteOperationTransaction(AfterOperationArgs e) {
        
        final OrgSaveOpServiceAfterTrans afterTrans = new OrgSaveOpServiceAfterTrans(orgOpContext, e.getDataEntities(), changedDataMap);
        afterTrans.execute();
        
    }
}
