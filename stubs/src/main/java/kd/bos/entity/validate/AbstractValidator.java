/*
 * Stand-in for the host platform's operation validator: the host hands it the batch, the entity,
 * the operation key and the option, then calls validate(); errors go to its ValidateResult.
 */
package kd.bos.entity.validate;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.ValidateResult;

public abstract class AbstractValidator {
    protected ExtendedDataEntity[] dataEntities;
    private String entityKey;
    private String operateKey;
    private OperateOption option;
    private final ValidateResult validateResult = new ValidateResult();

    public abstract void validate();

    public void initialize(String entityKey, String operateKey, OperateOption option, ExtendedDataEntity[] dataEntities) {
        this.entityKey = entityKey;
        this.operateKey = operateKey;
        this.option = option;
        this.dataEntities = dataEntities;
    }

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public OperateOption getOption() {
        return option;
    }

    public ValidateResult getValidateResult() {
        return validateResult;
    }

    protected void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        validateResult.addErrorInfo(new OperateErrorInfo(message, dataEntity.getBillPkId()));
    }
}
