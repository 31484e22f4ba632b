/*
 * Filters the columns of an imported sheet before the standard batch-import row handling takes
 * over. In the field-key row, every column whose key is not one of four allowed fields is blanked,
 * so the parent handler sees no key for those columns.
 */
package kd.mmc.mrp.opplugin.benchmark;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.entity.MainEntityType;
import kd.bos.form.plugin.impt.BatchImportSheetHandler;
import kd.bos.form.plugin.impt.HeartBeat;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.impt.SheetHandler;

class BenchmarkResultImportSheetHandler extends BatchImportSheetHandler {

    /**
     * This list is filled once in the static block and is only read afterwards; contains does an
     * exact, case-sensitive match.
     */
    private static List<String> fields = new LinkedList<>();

    static{
        fields.add("confirmbenchmark");
        fields.add("confirmbenchmark.number");
        fields.add("remark");
        fields.add("id");
    }

    public BenchmarkResultImportSheetHandler(ImportContext ctx,
                                             MainEntityType mainEntityType, String url, Map<String, Object> option, HeartBeat heartbeat) {
        super(ctx, mainEntityType, url, option,heartbeat );
    }

    @Override
    public void handleRow(SheetHandler.ParsedRow row) {
        // The field key row: blank out every column that is not an importable field
        if(row.getRowNum() == 2){
            Map<Integer, String> data = row.getData();
            if (data != null){
                for(Map.Entry<Integer, String> entry : data.entrySet()){
                    String v = entry.getValue();
                    if (!fields.contains(v)){
                        // Setting the entry value writes back into the row's map, so the parent
                        // handleRow receives the blanked key. All rows other than number 2 pass
                        // through unchanged.
                        entry.setValue("");
                    }
                }
            }
        }
        super.handleRow(row);
    }
}
