/*
 * Applies an audited plan-order change bill to its plan order. Each change value that the bill
 * holds replaces the plan order field that it changes: changeqty the orderqty, changedate the
 * availabledate, changtracknumber the tracknumber and changsupplier the supplier. An empty change
 * value leaves its field as it is. The bill's log is then marked executed (changestatus B), after
 * which saving the bill no longer rebuilds its logs.
 */
package kd.mmc.mrp.business.helper;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;

public class XPlanOrderChangehelper {

    /** The change values of a bill, each beside the plan order field it changes. */
    static final String[] CHANGE_FIELDS = {"changeqty", "changedate", "changtracknumber", "changsupplier"};
    static final String[] PLAN_ORDER_FIELDS = {"orderqty", "availabledate", "tracknumber", "supplier"};

    /**
     * A bill whose plan order or log is null is passed over, so a change is applied and marked
     * executed together or not at all.
     */
    public static void dealChangePlanOrder(DynamicObject bill, DynamicObject planOrder, DynamicObject log,
            Map<Long, DynamicObject> planOrderMap, MainEntityType planorderType) {
        if (planOrder == null || log == null) {
            return;
        }
        for (int i = 0; i < CHANGE_FIELDS.length; i++) {
            Object value = bill.get(CHANGE_FIELDS[i]);
            if (value != null && !"".equals(value)) {
                planOrder.set(PLAN_ORDER_FIELDS[i], value);
            }
        }
        log.set("changestatus", "B");
    }
}
