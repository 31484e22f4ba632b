/*
 * Tests the collaborative plan-order save and the plan-order change save and audit on their data
 * files. Each test loads afresh, runs one plug-in and reads the resulting records and logs.
 * RecordingExt catches the plan orders that the audit hands to the extension point.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.mmc.mrp.business.custom.ext.IXPlanOrderUpdateDataExt;

public class PlanOrderTest {

    /** Registered in META-INF/services: keeps the plan orders that the audit hands on. */
    public static class RecordingExt implements IXPlanOrderUpdateDataExt {
        /**
         * Static, so it holds the map from the last call and keeps it across tests.
         */
        static Map<Long, DynamicObject> received;

        @Override
        public void updatePlanorders(Map<Long, DynamicObject> planOrderMap) {
            received = planOrderMap;
        }
    }

    /**
     * Writes each log as its xbillid followed by its changestatus; for example, bill 801 with
     * status A gives "801A".
     */
    private static List<String> logs() {
        return DB.table("mrp_xplanorderlog").stream()
                .map(log -> log.getLong("xbillid") + log.getString("changestatus")).collect(Collectors.toList());
    }

    @Test
    public void collaborativeSaveResetsTheTransferQuantities() throws Exception {
        Jobs.load("collaboplanorder.json");
        Object errors = Jobs.run("planexecute.CollaboPlanOrderSaveOp", "mrp_collaboplanorder", "save").get("errors");
        DynamicObject order = Jobs.record("mrp_collaboplanorder", 1);
        assertEquals(0, order.getBigDecimal("transferqty").signum());
        assertEquals(new BigDecimal(50), order.getBigDecimal("residualtransferqty"));
        assertEquals(Arrays.asList("协同计划订单“CP-3”的需求数量必须大于0。"), errors);
        // CP-3 is refused, so record 3 keeps its transferqty of 3.
        assertEquals(3L, Jobs.record("mrp_collaboplanorder", 3).getLong("transferqty"));
    }

    @Test
    public void changeSaveReplacesTheLogs() throws Exception {
        Jobs.load("xplanorder.json");
        Object errors = Jobs.run("planexecute.XPlanOrderChangeSaveOp", "mrp_xplanorderchange", "save").get("errors");
        assertEquals(Arrays.asList("801A", "802A"), logs());
        // Log 9001 is gone after the save, replaced by the new logs.
        assertNull(Jobs.record("mrp_xplanorderlog", 9001));
        DynamicObject log = DB.table("mrp_xplanorderlog").get(0);
        assertEquals(120L, log.getLong("changeqty"));
        assertEquals(100L, log.getLong("orderqty"));
        assertEquals(Arrays.asList("变更单“XC-803”未指定来源计划订单。", "变更单“XC-803”未指定变更类型。"), errors);
    }

    @Test
    public void anExecutedLogStopsTheWholeSave() throws Exception {
        Jobs.load("xplanorder.json");
        // Marks the log at index 1 as executed before the save runs.
        DB.table("mrp_xplanorderlog").get(1).set("changestatus", "B");
        Jobs.run("planexecute.XPlanOrderChangeSaveOp", "mrp_xplanorderchange", "save");
        // Besides the log marked B, the log at index 0 and log 9001, with its changeqty of 110,
        // stay as they were.
        assertEquals(Arrays.asList("801A", "802B"), logs());
        assertEquals(110L, Jobs.record("mrp_xplanorderlog", 9001).getLong("changeqty"));
    }

    @Test
    public void auditAppliesTheChangesToThePlanOrders() throws Exception {
        Jobs.load("xplanorder.json");
        Jobs.run("planexecute.XPlanOrderChangeAuditOp", "mrp_xplanorderchange", "audit");
        DynamicObject order = Jobs.record("mrp_planorder", 501);
        assertEquals(120L, order.getLong("orderqty"));
        assertEquals("2026-12-28", order.getString("availabledate"));
        assertEquals("T-1", order.getString("tracknumber"));
        assertEquals(702L, order.getLong("supplier.id"));
        assertEquals("T-9", Jobs.record("mrp_planorder", 502).getString("tracknumber"));
        assertEquals(Arrays.asList("801B", "802B"), logs());
        DynamicObject bill = Jobs.record("mrp_xplanorderchange", 801);
        assertEquals(10001L, bill.getLong("auditor_id"));
        assertNotNull(bill.get("auditdate"));
        // The extension received plan order 501 already carrying the changed orderqty.
        assertEquals(120L, RecordingExt.received.get(501L).getLong("orderqty"));
    }
}
