/*
 * Sets the processed flag on every benchmark result record in the operation and saves them inside
 * the operation's transaction. onPreparePropertys adds processed to the loaded fields so that
 * beginOperationTransaction has the field to write.
 */
package kd.mmc.mrp.opplugin.benchmark;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mrp.opplugin.benchmark.validator.BenchmarkResultValidator;

public class BenchmarkResultConfirmOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("processed");
        super.onPreparePropertys(e);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // A confirmed benchmark must be in its material's BOM detail.
        e.addValidator(new BenchmarkResultValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject data : dataEntities) {
            data.set("processed", true);
        }
        // One batch save persists the flags for all records; the loop alone only changes them in
        // memory.
        SaveServiceHelper.save(dataEntities);
    }
}
