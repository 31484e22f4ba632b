/* Stand-in for the host platform: collects rows for a new DataSet. */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DataSetBuilder {
    private final RowMeta meta;
    private final List<Row> rows = new ArrayList<>();

    DataSetBuilder(RowMeta meta) {
        this.meta = meta;
    }

    public DataSetBuilder append(Object[] values) {
        Map<String, Object> row = new LinkedHashMap<>();
        for (int i = 0; i < meta.fields.length; i++) {
            row.put(meta.fields[i].name, values[i]);
        }
        rows.add(new Row(row));
        return this;
    }

    public DataSet build() {
        return new DataSet(rows);
    }
}
