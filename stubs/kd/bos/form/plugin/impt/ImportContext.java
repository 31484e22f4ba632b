/* Stand-in for the host platform: one import: the entity, the uploaded files, the bills and logs per file. */
package kd.bos.form.plugin.impt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ImportContext {
    private final String entityName;
    private final List<String> urls;
    private final Map<String, Object> option = new HashMap<>();
    private final Map<String, List<ImportBillData>> billData = new LinkedHashMap<>();
    private final Map<String, ImportLogger> loggers = new LinkedHashMap<>();
    private final Set<String> resolved = new HashSet<>();

    public ImportContext(String entityName, List<String> urls) {
        this.entityName = entityName;
        this.urls = urls;
    }

    public String getEntityName() {
        return entityName;
    }

    public Map<String, Object> getOption() {
        return option;
    }

    public List<String> getAllUrls() {
        return urls;
    }

    public ImportLogger getLogger(String url) {
        return loggers.computeIfAbsent(url, k -> new ImportLogger());
    }

    public void addBillData(String url, ImportBillData data) {
        billData.computeIfAbsent(url, k -> new ArrayList<>()).add(data);
    }

    public List<ImportBillData> getBillData(String url) {
        return billData.getOrDefault(url, new ArrayList<>());
    }

    public void setResolveComplete(String url) {
        resolved.add(url);
    }

    public boolean isResolveComplete(String url) {
        return resolved.contains(url);
    }

    /** The log lines of one file. */
    public static class ImportLogger {
        private final List<String> lines = new ArrayList<>();

        public void log(int rowNum, String message) {
            lines.add("row " + rowNum + ": " + message);
        }

        public void log(int rowNum, Throwable e) {
            log(rowNum, String.valueOf(e));
        }

        public List<String> getLines() {
            return lines;
        }
    }
}
