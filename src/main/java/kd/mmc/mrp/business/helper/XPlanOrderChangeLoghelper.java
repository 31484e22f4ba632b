/*
 * Builds the change logs of plan-order change bills (mrp_xplanorderlog). A log names its bill
 * (xbillid) and its status (changestatus: A written, B executed), copies the bill's details and
 * change values, and holds the plan order's own values of the changed fields from before the
 * change, so that it shows old and new.
 */
package kd.mmc.mrp.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class XPlanOrderChangeLoghelper {

    /** The bill's details that a log copies, beside its change values. */
    private static final String[] BILL_FIELDS = {"sourceid", "sourceno", "changetype", "reason", "issysgen",
            "proorpurorg", "org", "creator", "createtime", "modifier", "modifytime"};

    public static DynamicObject makeUpXPlanorderChangeLog(String status, DynamicObject bill, DynamicObject planOrder) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("mrp_xplanorderlog");
        log.set("xbillid", bill.getLong("id"));
        log.set("changestatus", status);
        for (String field : BILL_FIELDS) {
            log.set(field, bill.get(field));
        }
        for (int i = 0; i < XPlanOrderChangehelper.CHANGE_FIELDS.length; i++) {
            log.set(XPlanOrderChangehelper.CHANGE_FIELDS[i], bill.get(XPlanOrderChangehelper.CHANGE_FIELDS[i]));
            if (planOrder != null) {
                String field = XPlanOrderChangehelper.PLAN_ORDER_FIELDS[i];
                log.set(field, planOrder.get(field));
            }
        }
        return log;
    }

    public static String getSelectXPlanOrderRLogFields() {
        return "id,xbillid,changestatus," + String.join(",", BILL_FIELDS) + ","
                + String.join(",", XPlanOrderChangehelper.CHANGE_FIELDS) + ","
                + String.join(",", XPlanOrderChangehelper.PLAN_ORDER_FIELDS);
    }
}
