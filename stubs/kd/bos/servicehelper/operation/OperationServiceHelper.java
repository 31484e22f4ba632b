/*
 * Stand-in for the host platform: runs an operation as the host does. The plug-ins registered for
 * the entity and operation key get onPreparePropertys and onAddValidators; each validator checks
 * the entities that passed so far; beginOperationTransaction gets those that passed; then the
 * built-in part (save stores the entities; submit and audit also set the status field to B and C);
 * then afterExecuteOperationTransaction. Saved entities get their ids before the transaction. A failure puts the store back as it was.
 */
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class OperationServiceHelper {
    private static final Map<String, Set<Class<? extends AbstractOperationServicePlugIn>>> PLUGINS = new HashMap<>();
    private static int depth;

    /** Host side: registers an operation plug-in for an entity and operation key. */
    public static void register(String entity, String operationKey, Class<? extends AbstractOperationServicePlugIn> plugin) {
        PLUGINS.computeIfAbsent(entity + "/" + operationKey, k -> new LinkedHashSet<>()).add(plugin);
    }

    public static OperationResult executeOperate(String operationKey, String entity, Object[] ids, OperateOption option) {
        return executeOperate(operationKey, entity,
                BusinessDataServiceHelper.load(ids, EntityMetadataCache.getDataEntityType(entity)), option);
    }

    public static OperationResult executeOperate(String operationKey, String entity, DynamicObject[] dataEntities,
            OperateOption option) {
        // Only the outermost call (depth 0) copies the in-memory tables and puts them back when a
        // failure escapes; this stands in for the platform's database transaction.
        Map<String, List<DynamicObject>> before = depth++ == 0 ? DB.copyTables() : null;
        try {
            return run(operationKey, entity, dataEntities);
        } catch (RuntimeException | Error e) {
            if (before != null) {
                DB.TABLES.clear();
                DB.TABLES.putAll(before);
            }
            throw e;
        } finally {
            depth--;
        }
    }

    private static OperationResult run(String operationKey, String entity, DynamicObject[] dataEntities) {
        List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
        // Plug-ins come only from the register calls made on this stub, not from the platform's
        // operation metadata.
        for (Class<? extends AbstractOperationServicePlugIn> type : PLUGINS.getOrDefault(entity + "/" + operationKey,
                new LinkedHashSet<>())) {
            try {
                plugins.add(type.newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
        AddValidatorsEventArgs validators = new AddValidatorsEventArgs();
        for (AbstractOperationServicePlugIn plugin : plugins) {
            plugin.onPreparePropertys(prepare);
            plugin.onAddValidators(validators);
        }
        OperationResult result = new OperationResult();
        List<DynamicObject> passed = new ArrayList<>(Arrays.asList(dataEntities));
        for (AbstractValidator validator : validators.getValidators()) {
            ExtendedDataEntity[] checked = passed.stream().map(ExtendedDataEntity::new).toArray(ExtendedDataEntity[]::new);
            validator.initialize(operationKey, checked);
            validator.validate();
            validator.getErrors().forEach((refused, messages) -> {
                passed.remove(refused.getDataEntity());
                result.getAllErrorInfo().addAll(messages);
            });
        }
        result.setSuccess(result.getAllErrorInfo().isEmpty());
        if (!result.isSuccess()) {
            result.setMessage(String.format("%d of %d data entities refused.", dataEntities.length - passed.size(),
                    dataEntities.length));
        }
        if (passed.isEmpty()) {
            return result;
        }
        boolean stores = "save".equals(operationKey) || "submit".equals(operationKey) || "audit".equals(operationKey);
        if (stores) {
            passed.forEach(SaveServiceHelper::giveIds);
        }
        BeginOperationTransactionArgs begin = new BeginOperationTransactionArgs(operationKey,
                passed.toArray(new DynamicObject[0]));
        for (AbstractOperationServicePlugIn plugin : plugins) {
            plugin.beginOperationTransaction(begin);
        }
        DynamicObject[] done = begin.getDataEntities();
        if ("submit".equals(operationKey) || "audit".equals(operationKey)) {
            for (DynamicObject data : done) {
                data.set(data.getValues().containsKey("status") ? "status" : "billstatus",
                        "submit".equals(operationKey) ? "B" : "C");
            }
        }
        if (stores) {
            SaveServiceHelper.save(done);
        }
        AfterOperationArgs after = new AfterOperationArgs(operationKey, done);
        for (AbstractOperationServicePlugIn plugin : plugins) {
            plugin.afterExecuteOperationTransaction(after);
        }
        return result;
    }
}
