/*
 * Stand-in for the host platform: turns sheet rows into bills. Row 2 holds the field keys; each
 * later row becomes one bill of its columns whose key is not blank.
 */
package kd.bos.form.plugin.impt;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.impt.SheetHandler;

public class BatchImportSheetHandler extends SheetHandler {
    private final ImportContext ctx;
    private final String url;
    private Map<Integer, String> keys = new HashMap<>();

    public BatchImportSheetHandler(ImportContext ctx, MainEntityType mainEntityType, String url,
            Map<String, Object> option, HeartBeat heartbeat) {
        this.ctx = ctx;
        this.url = url;
    }

    @Override
    public void handleRow(SheetHandler.ParsedRow row) {
        if (row.getRowNum() == 2) {
            keys = new HashMap<>(row.getData());
        } else if (row.getRowNum() > 2) {
            JSONObject bill = new JSONObject(true);
            row.getData().forEach((column, value) -> {
                String key = keys.get(column);
                if (!StringUtils.isBlank(key) && !StringUtils.isBlank(value)) {
                    bill.put(key, value);
                }
            });
            if (!bill.isEmpty()) {
                ctx.addBillData(url, new ImportBillData(bill, row.getRowNum(), row.getRowNum()));
            }
        }
    }
}
