/*
 * Tests how saving requirement or supply data links a requirement row to a supply row on
 * datas.json. The checks are the relationbillid each requirement ends up with and, for the supply
 * save, the one SQL batch that writes these links.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.List;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;

public class SupplyDemandLinkTest {

    @Test
    public void requirementSaveLinksTheMatchingSupplyRow() throws Exception {
        Jobs.load("datas.json");
        Jobs.run("RequireDatasSaveOp", "mrp_requiredatas", "save");
        // 301 and 302 both match 401; 302 comes later by createdatefield and wins
        assertEquals(302L, Jobs.record("mrp_requiredatas", 401).get("relationbillid"));
        // no tracknumber on either side
        assertEquals(303L, Jobs.record("mrp_requiredatas", 402).get("relationbillid"));
        assertNull(Jobs.record("mrp_requiredatas", 403).get("relationbillid"));
        // 404 still holds the string "301", and 405 stays unlinked.
        assertEquals("301", Jobs.record("mrp_requiredatas", 404).get("relationbillid"));
        assertNull(Jobs.record("mrp_requiredatas", 405).get("relationbillid"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void supplySaveWritesTheLinksInOneBatch() throws Exception {
        Jobs.load("datas.json");
        Jobs.run("SupplyDatasSaveOp", "mrp_supplydatas", "save");
        // All links go out in one update batch, whose params hold one Object[] per row in the form
        // supply id, requirement id.
        assertEquals(1, DB.BATCHES.size());
        assertEquals("update t_mrp_requiredatas set frelationbillid = ? where fid = ?", DB.BATCHES.get(0)[1]);
        List<Object[]> params = (List<Object[]>) DB.BATCHES.get(0)[2];
        // the first matching supply entity (301, not 302) wins; 404 is linked already
        assertEquals(2, params.size());
        assertArrayEquals(new Object[] {301L, 401L}, params.get(0));
        assertArrayEquals(new Object[] {303L, 402L}, params.get(1));
    }

    @Test
    public void aReferenceMatchesByIdAndANullRowValueOnlyMatchesNull() throws Exception {
        Jobs.load("datas.json");
        DynamicObject otherOrg = new DynamicObject("reqorg");
        otherOrg.set("id", 2L);
        // Gives the first requirement row another reqorg, with id 2, and the second row a
        // tracknumber of T-9.
        DB.table("mrp_requiredatas").get(0).set("reqorg", otherOrg);
        DB.table("mrp_requiredatas").get(1).set("tracknumber", "T-9");
        Jobs.run("RequireDatasSaveOp", "mrp_requiredatas", "save");
        // With these changes, 401 ends with an empty relationbillid and 402 with none at all.
        assertEquals("", Jobs.record("mrp_requiredatas", 401).get("relationbillid"));
        assertNull(Jobs.record("mrp_requiredatas", 402).get("relationbillid"));
    }
}
