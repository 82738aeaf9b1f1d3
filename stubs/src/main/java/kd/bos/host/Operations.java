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
            plugin.initialize(Metadata.entity(entityName), operationKey, option, result);
            plugins.add(plugin);
        }
        plugins.forEach(plugin -> plugin.onPreparePropertys(new PreparePropertysEventArgs()));
        AddValidatorsEventArgs validatorArgs = new AddValidatorsEventArgs(dataEntities);
        for (String className : (List<String>) registration.getOrDefault("validators", Collections.emptyList())) {
            validatorArgs.addValidator(Host.instantiate(className));
        }
        plugins.forEach(plugin -> plugin.onAddValidators(validatorArgs));

        String type = (String) registration.getOrDefault("type", operationKey);
        List<DynamicObject> fresh = new ArrayList<>();
        if ("save".equals(type)) {
            // New objects get their ids before the checks, which key the batch by id.
            for (DynamicObject object : dataEntities) {
                if ((Long) object.getPkValue() == 0L) {
                    object.set("id", Store.genLongId());
                    fresh.add(object);
                }
            }
        }
        // Every validator sees the whole batch; a validator may report through another's handler,
        // so the errors are collected once all have run.
        ExtendedDataEntity[] extended = new ExtendedDataEntity[dataEntities.length];
        for (int i = 0; i < extended.length; i++) {
            extended[i] = new ExtendedDataEntity(dataEntities[i], i, 0);
        }
        for (AbstractValidator validator : validatorArgs.getValidators()) {
            validator.initialize(entityName, operationKey, option, extended);
            validator.validate();
        }
        Set<Object> failed = new HashSet<>();
        for (AbstractValidator validator : validatorArgs.getValidators()) {
            if (!validator.getValidateResult().getAllErrorInfo().isEmpty()) {
                result.getValidateResult().addValidateError(validator.getValidateResult());
                for (OperateErrorInfo error : validator.getValidateResult().getAllErrorInfo()) {
                    failed.add(error.getPkValue());
                }
            }
        }
        List<DynamicObject> batch = new ArrayList<>(List.of(dataEntities));
        batch.removeIf(object -> failed.contains(object.getPkValue()));
        // A new object the checks refused is not stored and keeps no id.
        fresh.stream().filter(object -> failed.contains(object.getPkValue())).forEach(object -> object.set("id", 0L));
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
            for (DynamicObject object : objects) {
                // Only the types save, enable, disable and delete touch the store here. Any other
                // type, such as a status change like submit or audit on the platform, writes
                // nothing, yet each object's pk is still added to the success ids.
                if ("save".equals(type)) {
                    Store.save(object);
                } else if ("enable".equals(type) || "disable".equals(type)) {
                    object.set("enable", "enable".equals(type));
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
