/*
 * Refuses a plan-order change bill that names no source plan order (sourceid) or no change type
 * (changetype), before it is saved or audited.
 */
package kd.mmc.mrp.opplugin.planexecute;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class XPlanOrderChangeValidator extends AbstractValidator {

  @Override
  public void validate() {
    for (ExtendedDataEntity entity : getDataEntities()) {
      DynamicObject bill = entity.getDataEntity();
      if (bill.getLong("sourceid") == 0L) {
        String msg = ResManager.loadKDString("变更单“%s”未指定来源计划订单。", "XPlanOrderChangeValidator_1", "mmc-mrp-opplugin");
        addErrorMessage(entity, String.format(msg, bill.getString("billno")));
      }
      if (StringUtils.isBlank(bill.getString("changetype"))) {
        String msg = ResManager.loadKDString("变更单“%s”未指定变更类型。", "XPlanOrderChangeValidator_2", "mmc-mrp-opplugin");
        addErrorMessage(entity, String.format(msg, bill.getString("billno")));
      }
    }
  }
}
