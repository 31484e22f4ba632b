/*
 * Links each benchmark result to its existing benchmark master record and records the original
 * benchmark material once. For each record, it queries mpdm_benchmark as visible to the
 * requirement org, by replace plan, material master and inter-assist org. On a match, it stores
 * that benchmark's id and, only while oldbenchmark is still empty, the benchmark's current
 * material id. Records with no match keep their values, and all records are saved together.
 */
package kd.mmc.mrp.opplugin.benchmark;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class BenchmarkResultUpdateOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("material");
        e.getFieldKeys().add("replaceplan");
        e.getFieldKeys().add("reqorg");
        e.getFieldKeys().add("oldbenchmark");
        e.getFieldKeys().add("existbenchmark");
        e.getFieldKeys().add("benchmark");
        e.getFieldKeys().add("interassistorg");


        super.onPreparePropertys(e);
    }


    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        for(DynamicObject dynamicObject : dataEntities){
            QFilter filter = new QFilter("replaceplanno", "=", dynamicObject.getLong("replaceplan.id"));
            filter.and("replacematerial.masterid.id", "=", dynamicObject.getLong("material.id"));
            filter.and("interassistorg", "=", dynamicObject.getLong("interassistorg.id"));

            DynamicObjectCollection collection = queryBaseData(dynamicObject, filter);
            if (collection != null && collection.size() > 0){
                DynamicObject row = collection.get(0);
                // Reference fields are set by id, and only the first returned row is used when
                // several benchmarks match.
                dynamicObject.set("benchmark", row.getLong("id"));
                // The null guard keeps the first value recorded, so a later run does not overwrite
                // the original material after the benchmark has changed.
                if (dynamicObject.get("oldbenchmark") == null) {
                    dynamicObject.set("oldbenchmark", row.getLong("benchmarkmaterial.id"));
                }
            }
        }
        SaveServiceHelper.save(dataEntities);
    }


    private static DynamicObjectCollection queryBaseData(DynamicObject dynamicObject, QFilter filter) {
        return BaseDataServiceHelper.queryBaseData(
                "mpdm_benchmark", dynamicObject.getLong("reqorg.id"), filter, "id,number,benchmarkmaterial.id");
    }
}
