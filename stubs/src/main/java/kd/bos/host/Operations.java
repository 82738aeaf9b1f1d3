/*
 * Part of the host stand-in: runs an operation of an entity with the operation plugins and
 * validators registered in its entity file, in the platform's order.
 */
package kd.bos.host;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;

public final class Operations {
    private Operations() {
    }

    @SuppressWarnings("unchecked")
    public static OperationResult execute(String operationKey, String entityName, DynamicObject[] dataEntities, OperateOption option) {
        Map<String, Object> registration = Metadata.operation(entityName, operationKey);
        if (registration == null) {
            registration = Collections.emptyMap();
        }
        OperationResult result = new OperationResult();
        List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
        for (String className : (List<String>) registration.getOrDefault("plugins", Collections.emptyList())) {
            AbstractOperationServicePlugIn plugin = Host.instantiate(className);
            plugin.initialize(option, result);
            plugins.add(plugin);
        }
        plugins.forEach(plugin -> plugin.onPreparePropertys(new PreparePropertysEventArgs()));
        AddValidatorsEventArgs validatorArgs = new AddValidatorsEventArgs();
        for (String className : (List<String>) registration.getOrDefault("validators", Collections.emptyList())) {
            validatorArgs.addValidator(Host.instantiate(className));
        }
        plugins.forEach(plugin -> plugin.onAddValidators(validatorArgs));

        List<DynamicObject> batch = new ArrayList<>(List.of(dataEntities));
        for (AbstractValidator validator : validatorArgs.getValidators()) {
            ExtendedDataEntity[] extended = new ExtendedDataEntity[batch.size()];
            for (int i = 0; i < extended.length; i++) {
                extended[i] = new ExtendedDataEntity(batch.get(i), i, 0);
            }
            validator.initialize(entityName, operationKey, option, extended);
            validator.validate();
            if (!validator.getValidateResult().getAllErrorInfo().isEmpty()) {
                result.getValidateResult().addValidateError(validator.getValidateResult());
                Set<Object> failed = new HashSet<>();
                for (OperateErrorInfo error : validator.getValidateResult().getAllErrorInfo()) {
                    failed.add(error.getPkValue());
                }
                batch.removeIf(object -> failed.contains(object.getPkValue()));
            }
        }
        if (result.getValidateResult().getErrorCount() > 0) {
            result.setSuccess(false);
        }
        if (batch.isEmpty()) {
            return result;
        }
        DynamicObject[] objects = batch.toArray(new DynamicObject[0]);
        BeforeOperationArgs beforeArgs = new BeforeOperationArgs(operationKey, objects);
        plugins.forEach(plugin -> plugin.beforeExecuteOperationTransaction(beforeArgs));
        if (beforeArgs.isCancel()) {
            result.setSuccess(false);
            return result;
        }
        Connection connection = Store.connection();
        try {
            connection.setAutoCommit(false);
            plugins.forEach(plugin -> plugin.beginOperationTransaction(new BeginOperationTransactionArgs(operationKey, objects)));
            String type = (String) registration.getOrDefault("type", operationKey);
            for (DynamicObject object : objects) {
                if ("save".equals(type)) {
                    Store.save(object);
                } else if ("delete".equals(type)) {
                    Store.delete(object.getDataEntityType(), (Long) object.getPkValue());
                }
                result.getSuccessPkIds().add(object.getPkValue());
            }
            plugins.forEach(plugin -> plugin.endOperationTransaction(new EndOperationTransactionArgs(operationKey, objects)));
            connection.commit();
        } catch (SQLException | RuntimeException e) {
            try {
                connection.rollback();
            } catch (SQLException rollbackFailure) {
                e.addSuppressed(rollbackFailure);
            }
            throw e instanceof RuntimeException ? (RuntimeException) e : new IllegalStateException(e);
        } finally {
            try {
                connection.setAutoCommit(true);
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
        }
        plugins.forEach(plugin -> plugin.afterExecuteOperationTransaction(new AfterOperationArgs(operationKey, objects)));
        return result;
    }
}
