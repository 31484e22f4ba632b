/*
 * Checks resource plans before ResourcePlanStartop starts or stops them. Start takes an audited
 * plan (billstatus C) that is neither started (workstatus A) nor locked (B); any other key stops
 * and takes a started plan. A refused plan gets an error and is left out of the operation.
 */
package kd.mmc.mrp.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class ResourcePlanStartValidator extends AbstractValidator {

	@Override
	public void validate() {
		boolean start = "start".equalsIgnoreCase(getOperateKey());
		for (ExtendedDataEntity entity : getDataEntities()) {
			DynamicObject plan = entity.getDataEntity();
			String workStatus = plan.getString("workstatus");
			String msg = null;
			if (start && !"C".equals(plan.getString("billstatus"))) {
				msg = ResManager.loadKDString("资源计划“%s”未审核，不能启用。", "ResourcePlanStartValidator_1", "mmc-mrp-opplugin");
			} else if (start && "A".equals(workStatus)) {
				msg = ResManager.loadKDString("资源计划“%s”已启用。", "ResourcePlanStartValidator_2", "mmc-mrp-opplugin");
			} else if (start && "B".equals(workStatus)) {
				msg = ResManager.loadKDString("资源计划“%s”已锁定，不能启用。", "ResourcePlanStartValidator_3", "mmc-mrp-opplugin");
			} else if (!start && !"A".equals(workStatus)) {
				msg = ResManager.loadKDString("资源计划“%s”未启用，不能停用。", "ResourcePlanStartValidator_4", "mmc-mrp-opplugin");
			}
			if (msg != null) {
				addErrorMessage(entity, String.format(msg, plan.getString("billno")));
			}
		}
	}
}
