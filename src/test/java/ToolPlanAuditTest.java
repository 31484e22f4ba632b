/*
 * Runs the tool-plan audit operation on the change bills loaded from toolplan.json, then checks
 * what it writes back: the entry rows appended to each source plan, their seq and copied fields,
 * and the parameter rows of the first batch statement that DB records. Each test loads the data
 * before it runs the operation.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;

public class ToolPlanAuditTest {

    @Test
    @SuppressWarnings("unchecked")
    public void auditAppendsTheNewEntriesToTheSourcePlan() throws Exception {
        Jobs.load("toolplan.json");
        Jobs.run("ToolPlanAuditOp", "msplan_toolneedchange", "audit");
        DynamicObjectCollection entries = Jobs.record("msplan_toolneedplan", 601).getDynamicObjectCollection("entryentity");
        // Plan 601 ends with five entries, and the rows at index 3 and 4 are the appended ones, so
        // it held three before the audit; the two new rows take seq 4 and 5 in the order they were
        // appended.
        assertEquals(5, entries.size());
        DynamicObject added = entries.get(3);
        assertEquals(4L, added.getLong("seq"));
        assertEquals("C4", added.getString("cardno"));
        assertEquals(31L, added.getLong("resource.id"));
        assertEquals(5L, entries.get(4).getLong("seq"));
        assertEquals("C5", entries.get(4).getString("cardno"));

        // The third element of a recorded batch is its list of parameter rows, one row per
        // appended entry here.
        List<Object[]> params = (List<Object[]>) DB.BATCHES.get(0)[2];
        assertEquals(2, params.size());
        // The row holds the plan id, the new entry's id and its seq as an Integer rather than a
        // Long, then three further values.
        assertArrayEquals(new Object[] {601L, added.getPkValue(), 4, "1436969988240966656", "TP-601", 7012L}, params.get(0));
        // 702 holds only linked entries and 703 links a plan from another table: neither plan changes
        assertEquals(1, Jobs.record("msplan_toolneedplan", 602).getDynamicObjectCollection("entryentity").size());
        assertEquals(1, Jobs.record("msplan_toolneedplan", 603).getDynamicObjectCollection("entryentity").size());
    }

    @Test
    public void aBillWithNoEntriesDoesNotStopTheOthers() throws Exception {
        Jobs.load("toolplan.json");
        // Bill 702 is emptied, and plan 601 must still gain both of its rows, so a bill with
        // nothing to append does not stop the run.
        Jobs.record("msplan_toolneedchange", 702).getDynamicObjectCollection("entryentity").clear();
        Jobs.run("ToolPlanAuditOp", "msplan_toolneedchange", "audit");
        assertEquals(5, Jobs.record("msplan_toolneedplan", 601).getDynamicObjectCollection("entryentity").size());
    }

    @Test
    public void twoBillsFromOnePlanBothAppendTheirEntries() throws Exception {
        Jobs.load("toolplan.json");
        // This re-points tracker record 3 at plan 601 through both its source table id and its
        // source bill id, so a second bill also links 601. That bill's single entry is appended
        // after the first bill's two and gets seq 6.
        Jobs.record("botp_billtracker", 3).set("stableid", 2802017991L);
        Jobs.record("botp_billtracker", 3).set("sbillid", 601L);
        Jobs.run("ToolPlanAuditOp", "msplan_toolneedchange", "audit");
        DynamicObjectCollection entries = Jobs.record("msplan_toolneedplan", 601).getDynamicObjectCollection("entryentity");
        assertEquals(6, entries.size());
        assertEquals(6L, entries.get(5).getLong("seq"));
        assertEquals("C9", entries.get(5).getString("cardno"));
        // The rows of both bills go into the one first batch: 2 + 1 = 3.
        assertEquals(3, ((List<?>) DB.BATCHES.get(0)[2]).size());
    }
}
