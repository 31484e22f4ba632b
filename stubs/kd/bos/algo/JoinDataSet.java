/* Stand-in for the host platform: a left join of two DataSets being built. */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;

public class JoinDataSet {
    private final DataSet left;
    private final DataSet right;
    private final List<String[]> keys = new ArrayList<>();
    private String[] leftFields;
    private String[] rightFields;

    JoinDataSet(DataSet left, DataSet right) {
        this.left = left;
        this.right = right;
    }

    public JoinDataSet on(String leftField, String rightField) {
        keys.add(new String[] {leftField, rightField});
        return this;
    }

    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        this.leftFields = leftFields;
        this.rightFields = rightFields;
        return this;
    }

    /** A row per matching pair; a left row with no match once, its right fields null. */
    public DataSet finish() {
        List<Row> rows = new ArrayList<>();
        for (Row l : left.rows) {
            boolean matched = false;
            for (Row r : right.rows) {
                boolean same = true;
                for (String[] key : keys) {
                    same &= DB.same(l.get(key[0]), r.get(key[1]));
                }
                if (same) {
                    rows.add(join(l, r));
                    matched = true;
                }
            }
            if (!matched) {
                rows.add(join(l, null));
            }
        }
        return new DataSet(rows);
    }

    private Row join(Row l, Row r) {
        Map<String, Object> values = new LinkedHashMap<>();
        for (String field : leftFields) {
            values.put(field, l.get(field));
        }
        for (String field : rightFields) {
            values.put(field, r == null ? null : r.get(field));
        }
        return new Row(values);
    }
}
