/*
 * Starts or stops resource plans after ResourcePlanStartValidator has run: the start key sets work
 * status A, and any other key sets C. Each entity is updated one at a time, and the same entities
 * are then set back as the operation's data.
 */
package kd.mmc.mrp.opplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ResourcePlanStartop extends AbstractOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// Loads the status fields so they can be read and changed here.
		e.getFieldKeys().add("workstatus");
		e.getFieldKeys().add("billstatus");
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		e.addValidator(new ResourcePlanStartValidator());
	}

	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		// 校验已通过的更新工作状态
		String sOperation = e.getOperationKey();
		List<DynamicObject> successObjs = new ArrayList<DynamicObject>(100);

		for (DynamicObject obj : e.getDataEntities())
		{
			if ("start".equalsIgnoreCase(sOperation)){
				obj.set("workstatus", "A");
			}else{
				obj.set("workstatus", "C");
			}
			SaveServiceHelper.update(new DynamicObject[] {obj});
			successObjs.add(obj);
		}

		e.setDataEntities(successObjs.toArray(new DynamicObject[0]));
	}
}
