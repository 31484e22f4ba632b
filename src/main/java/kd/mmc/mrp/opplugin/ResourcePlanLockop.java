/*
 * Locks or unlocks resource plans after ResourcePlanLockValidator has run. The lock key sets work
 * status B and stamps the close date and current user. Any other key sets status C and clears
 * both.
 */
package kd.mmc.mrp.opplugin;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ResourcePlanLockop extends AbstractOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// These fields are requested so they are loaded on the entities that the transaction
		// changes.
		e.getFieldKeys().add("workstatus");
		e.getFieldKeys().add("billstatus");
		e.getFieldKeys().add("closedate");
		e.getFieldKeys().add("closeor");
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		e.addValidator(new ResourcePlanLockValidator());
	}

	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		// 校验已通过的进行锁定
		String sOperation = e.getOperationKey();
		List<DynamicObject> successObjs = new ArrayList<DynamicObject>(100);

		for (DynamicObject obj : e.getDataEntities())
		{
			if ("lock".equalsIgnoreCase(sOperation)){
				obj.set("workstatus", "B");
				obj.set("closedate", new Date());
				obj.set("closeor", RequestContext.get().getCurrUserId());
			}else{
				obj.set("workstatus", "C");
				obj.set("closedate", null);
				obj.set("closeor", 0);
			}

			// Each entity is written on its own before being collected. The same entities are then
			// handed back as the operation's data.
			SaveServiceHelper.update(new DynamicObject[] {obj});
			successObjs.add(obj);
		}

		e.setDataEntities(successObjs.toArray(new DynamicObject[0]));
	}
}
