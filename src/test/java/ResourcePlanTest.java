/*
 * Tests the lock and start operations on resource plans from resourceplan.json. The first two
 * tests run a pair of keys in turn on the same store. The third runs each key on a fresh store and
 * checks both the error list and that every refused plan keeps its workstatus.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;

public class ResourcePlanTest {

    private static DynamicObject plan(long id) {
        return Jobs.record("mrp_resourceplan", id);
    }

    @Test
    public void lockThenUnlock() throws Exception {
        Jobs.load("resourceplan.json");
        Jobs.run("ResourcePlanLockop", "mrp_resourceplan", "lock");
        assertEquals("B", plan(1).getString("workstatus"));
        assertNotNull(plan(1).get("closedate"));
        assertEquals(10001L, plan(1).getLong("closeor"));
        Jobs.run("ResourcePlanLockop", "mrp_resourceplan", "unlock");
        assertEquals("C", plan(1).getString("workstatus"));
        assertNull(plan(1).get("closedate"));
        // After unlock, closeor reads as 0 and closedate is null.
        assertEquals(0L, plan(1).getLong("closeor"));
    }

    @Test
    public void startThenStop() throws Exception {
        Jobs.load("resourceplan.json");
        Jobs.run("ResourcePlanStartop", "mrp_resourceplan", "start");
        assertEquals("A", plan(1).getString("workstatus"));
        Jobs.run("ResourcePlanStartop", "mrp_resourceplan", "stop");
        assertEquals("C", plan(1).getString("workstatus"));
    }

    @Test
    public void refusedPlansAreLeftAsTheyWere() throws Exception {
        // Each row lists the plug-in, the operation key and then the expected errors, in order.
        String[][] runs = {
            {"ResourcePlanLockop", "lock", "资源计划“RP-2”未审核，不能锁定。", "资源计划“RP-3”已锁定。"},
            {"ResourcePlanLockop", "unlock", "资源计划“RP-1”未锁定，不能解锁。", "资源计划“RP-2”未锁定，不能解锁。",
                "资源计划“RP-4”未锁定，不能解锁。"},
            {"ResourcePlanStartop", "start", "资源计划“RP-2”未审核，不能启用。", "资源计划“RP-3”已锁定，不能启用。",
                "资源计划“RP-4”已启用。"},
            {"ResourcePlanStartop", "stop", "资源计划“RP-1”未启用，不能停用。", "资源计划“RP-2”未启用，不能停用。",
                "资源计划“RP-3”未启用，不能停用。"}};
        for (String[] run : runs) {
            // The file is reloaded for every row, so one row's changes do not carry into the next.
            Jobs.load("resourceplan.json");
            Map<Object, String> before = new HashMap<>();
            DB.table("mrp_resourceplan").forEach(plan -> before.put(plan.getPkValue(), plan.getString("workstatus")));
            Object errors = Jobs.run(run[0], "mrp_resourceplan", run[1]).get("errors");
            assertEquals(Arrays.asList(run).subList(2, run.length), errors);
            for (DynamicObject plan : DB.table("mrp_resourceplan")) {
                // A plan counts as refused when its billno appears between the quotes in some
                // error; a refused plan must keep its workstatus from before the run.
                if (errors.toString().contains("“" + plan.getString("billno") + "”")) {
                    assertEquals(before.get(plan.getPkValue()), plan.getString("workstatus"));
                }
            }
        }
    }
}
