/*
 * Refuses a collaborative plan order whose demand quantity is not above zero before
 * CollaboPlanOrderSaveOp resets its transfer quantities.
 */
package kd.mmc.mrp.opplugin.planexecute;

import java.math.BigDecimal;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class CollaboPlanOrderValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity entity : getDataEntities()) {
            if (entity.getDataEntity().getBigDecimal("demandqty").compareTo(BigDecimal.ZERO) <= 0) {
                String msg = ResManager.loadKDString("协同计划订单“%s”的需求数量必须大于0。", "CollaboPlanOrderValidator_1", "mmc-mrp-opplugin");
                addErrorMessage(entity, String.format(msg, entity.getDataEntity().getString("billno")));
            }
        }
    }
}
