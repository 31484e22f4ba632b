/*
 * Tests the benchmark plug-ins on example/data/benchmark.json. Each test reloads the file through
 * Jobs, runs one plug-in on every mrp_benchmarkresult record, and then checks either run's output
 * or the records left in the store. result looks records up by id, so a test can read a record's
 * fields after the run.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;

public class BenchmarkTest {

    /**
     * Gives null when no mrp_benchmarkresult record has this id.
     */
    private static DynamicObject result(long id) {
        return Jobs.record("mrp_benchmarkresult", id);
    }

    @Test
    public void importKeepsOnlyTheOverridableColumns() throws Exception {
        Jobs.load("benchmark.json");
        // The temporary file holds plain text, so parsing it as a workbook fails; the test checks
        // that the failure stays within that file's section.
        File broken = File.createTempFile("broken", ".xlsx");
        Files.write(broken.toPath(), "not a workbook".getBytes());
        String sheet = "example/data/benchmarkresult.xlsx";
        // Two files are passed, so the output has one section keyed by the sheet's path and one
        // keyed by the broken file's path.
        JSONObject out = Jobs.run("benchmark.BenchmarkResultImportPlugin", "mrp_benchmarkresult", "import", sheet,
                broken.getPath());
        // material.number and updatesuggest are blanked in the key row
        assertEquals("[{\"id\":\"1\",\"confirmbenchmark.number\":\"M-23\",\"remark\":\"keep M-23\"},"
                + "{\"id\":\"2\",\"confirmbenchmark.number\":\"M-32\"}]", out.getJSONObject(sheet).getString("billdata"));
        JSONObject failed = out.getJSONObject(broken.getPath());
        // For the broken file: one empty bill, one log line for row 0, and the file still counts
        // as resolved.
        assertEquals("[{}]", failed.getString("billdata"));
        assertEquals(Collections.singletonList("row 0: 解析异常，请查日志分析"), failed.get("log"));
        assertTrue(failed.getBooleanValue("resolved"));
        assertEquals("override", out.get("importtype"));
        assertEquals("id", out.get("keyfields"));
        assertEquals("[\"id\"]", out.getString("overridefields"));
        assertEquals(Arrays.asList("radiofield", "radiofield2", "keyfields"), out.get("lockuis"));
    }

    @Test
    public void updateLinksTheExistingBenchmarkAndKeepsTheFirstOldMaterial() throws Exception {
        Jobs.load("benchmark.json");
        Jobs.run("benchmark.BenchmarkResultUpdateOp", "mrp_benchmarkresult", "update");
        assertEquals(901L, result(1).getLong("benchmark.id"));
        assertEquals(21L, result(1).getLong("oldbenchmark"));
        assertEquals(902L, result(3).getLong("benchmark.id"));
        assertEquals(40L, result(3).getLong("oldbenchmark"));
        // Record 2 gets no benchmark link at all, while records 1 and 3 get one.
        assertNull(result(2).get("benchmark"));
    }

    @Test
    public void suggestRanksTheEntriesAndSetsTheUpdateCode() throws Exception {
        Jobs.load("benchmark.json");
        Jobs.run("benchmark.BenchmarkResultSuggestOp", "mrp_benchmarkresult", "suggest");
        // only 10040/10060 compete; equal totalqty, so the lower costrank wins
        assertEquals(24L, result(1).getLong("suggestbenchmark.id"));
        assertEquals(24L, result(1).getLong("confirmbenchmark.id"));
        assertTrue(result(1).getDynamicObjectCollection("entryentity").get(2).getBoolean("suggestmark"));
        assertEquals("03", result(1).getString("updatesuggest"));
        // desc: the highest totalqty among costed entries
        assertEquals(32L, result(2).getLong("suggestbenchmark.id"));
        assertEquals("01", result(2).getString("updatesuggest"));
        // no entry qualifies: the record's own material
        assertEquals(13L, result(3).getLong("suggestbenchmark.id"));
        assertEquals("02", result(3).getString("updatesuggest"));
        assertEquals("原标杆料不存在于BOM中。", result(3).getString("exception"));
        assertEquals("02", result(4).getString("updatesuggest"));
        assertEquals("”标杆料维护”中未设置标杆料。", result(4).getString("exception"));
    }

    @Test
    public void confirmRefusesABenchmarkOutsideTheBom() throws Exception {
        Jobs.load("benchmark.json");
        JSONObject out = Jobs.run("benchmark.BenchmarkResultConfirmOp", "mrp_benchmarkresult", "confirm");
        // M-31 is in M-12's detail only as materialattr 10020
        assertEquals(Collections.singletonList("确认标杆料“M-31”不在“M-12”的BOM中。"), out.get("errors"));
        assertFalse(result(2).getBoolean("processed"));
        assertTrue(result(1).getBoolean("processed"));
        assertTrue(result(3).getBoolean("processed"));
    }

    @Test
    public void syncUpdatesOrCreatesTheBenchmarks() throws Exception {
        Jobs.load("benchmark.json");
        Jobs.run("benchmark.BenchmarkResultSyncOp", "mrp_benchmarkresult", "sync");
        DynamicObject updated = Jobs.record("mpdm_benchmark", 901);
        assertEquals(22L, updated.getLong("benchmarkmaterial.id"));
        assertEquals("r1", updated.getString("remark"));
        assertEquals("更新标杆料：M-22。", result(1).getString("updatelog"));

        // The created benchmark is found through the link the sync writes into record 2.
        DynamicObject created = Jobs.record("mpdm_benchmark", result(2).getLong("benchmark.id"));
        assertEquals("C", created.getString("status"));
        assertEquals(5012L, created.getLong("replacematerial.id"));
        assertEquals(31L, created.getLong("benchmarkmaterial.id"));
        assertEquals("新增标杆料：M-31。", result(2).getString("updatelog"));
        assertTrue(result(2).getBoolean("existbenchmark"));
        // Four benchmark records are expected in the table after the sync.
        assertEquals(4, DB.table("mpdm_benchmark").size());
    }

    @Test
    public void syncFailsWithoutPlanInfoAndChangesNothing() throws Exception {
        Jobs.load("benchmark.json");
        // The literal 1 is an int, so List.remove removes the record at index 1, not the one whose
        // id is 1.
        DB.table("mpdm_materialplan").remove(1);
        JSONObject out = Jobs.run("benchmark.BenchmarkResultSyncOp", "mrp_benchmarkresult", "sync");
        // The exception text is the toString that run records, class name first; the two checks
        // below show that nothing was written.
        assertEquals("kd.bos.exception.KDBizException: 物料“M-12”，在组织“HQ”下找不到物料计划信息。", out.get("exception"));
        assertEquals(21L, Jobs.record("mpdm_benchmark", 901).getLong("benchmarkmaterial.id"));
        assertNull(result(1).get("updatelog"));
    }
}
