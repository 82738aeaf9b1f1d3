/*
 * Stand-in for the host platform's operation plugin base: the host calls its events in the
 * platform's order (kd.bos.host.Operations).
 */
package kd.bos.entity.plugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;

public abstract class AbstractOperationServicePlugIn {
    private MainEntityType billEntityType;
    private String operationKey;
    private OperateOption option;
    private OperationResult operationResult;

    public void initialize(MainEntityType billEntityType, String operationKey, OperateOption option, OperationResult operationResult) {
        this.billEntityType = billEntityType;
        this.operationKey = operationKey;
        this.option = option;
        this.operationResult = operationResult;
    }

    public MainEntityType getBillEntityType() {
        return billEntityType;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public OperateOption getOption() {
        return option;
    }

    public OperationResult getOperationResult() {
        return operationResult;
    }

    public void onPreparePropertys(PreparePropertysEventArgs e) {
    }

    public void onAddValidators(AddValidatorsEventArgs e) {
    }

    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
    }

    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    }

    public void endOperationTransaction(EndOperationTransactionArgs e) {
    }

    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
    }
}
