/*
 * On saving collaborative plan orders, registers a validator and, inside the transaction, resets
 * each bill's transfer bookkeeping: transferred quantity goes to zero and residual transfer
 * quantity to the full demand quantity.
 */
package kd.mmc.mrp.opplugin.planexecute;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

/**
 * 协同计划订单保存插件
 *
 */
public class CollaboPlanOrderSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // These fields must be loaded, because beginOperationTransaction reads demandqty and
        // writes the two transfer quantities.
        e.getFieldKeys().add("auxproperty");
        e.getFieldKeys().add("demandqty");
        e.getFieldKeys().add("transferqty");
        e.getFieldKeys().add("residualtransferqty");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new CollaboPlanOrderValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        for (DynamicObject bill : e.getDataEntities()){
            BigDecimal demandQty = bill.getBigDecimal("demandqty");

            // Runs on every save, so any earlier transfer figures on the bill are overwritten.
            // Example: a demand of 50 gives transferred 0 and residual 50.
            bill.set("transferqty", BigDecimal.ZERO);
            bill.set("residualtransferqty", demandQty);
        }
    }



}
