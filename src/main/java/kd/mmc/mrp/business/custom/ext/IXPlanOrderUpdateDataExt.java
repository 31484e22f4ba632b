/*
 * Extension point MRP_XPLANORDER_UPDATE_DATA: after the audit of plan-order change bills has
 * applied every change, the host hands the changed plan orders, by id, to its implementation, which
 * may change them further before they are saved.
 */
package kd.mmc.mrp.business.custom.ext;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public interface IXPlanOrderUpdateDataExt {

    void updatePlanorders(Map<Long, DynamicObject> planOrderMap);
}
