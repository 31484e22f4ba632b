/*
 * Checks resource plans before ResourcePlanLockop locks or unlocks them. Lock takes an audited plan
 * (billstatus C) that is not locked yet (workstatus B); any other key unlocks and takes a locked
 * plan. A refused plan gets an error and is left out of the operation.
 */
package kd.mmc.mrp.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class ResourcePlanLockValidator extends AbstractValidator {

	@Override
	public void validate() {
		boolean lock = "lock".equalsIgnoreCase(getOperateKey());
		for (ExtendedDataEntity entity : getDataEntities()) {
			DynamicObject plan = entity.getDataEntity();
			String workStatus = plan.getString("workstatus");
			String msg = null;
			if (lock && !"C".equals(plan.getString("billstatus"))) {
				msg = ResManager.loadKDString("资源计划“%s”未审核，不能锁定。", "ResourcePlanLockValidator_1", "mmc-mrp-opplugin");
			} else if (lock && "B".equals(workStatus)) {
				msg = ResManager.loadKDString("资源计划“%s”已锁定。", "ResourcePlanLockValidator_2", "mmc-mrp-opplugin");
			} else if (!lock && !"B".equals(workStatus)) {
				msg = ResManager.loadKDString("资源计划“%s”未锁定，不能解锁。", "ResourcePlanLockValidator_3", "mmc-mrp-opplugin");
			}
			if (msg != null) {
				addErrorMessage(entity, String.format(msg, plan.getString("billno")));
			}
		}
	}
}
