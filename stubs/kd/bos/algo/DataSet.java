/* Stand-in for the host platform: rows in memory, read once as an iterator. */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.db.DB;

public class DataSet implements Iterable<Row>, Iterator<Row>, AutoCloseable {
    private static final Pattern NULL_TEST = Pattern.compile("(\\S+)\\s+is\\s+(not\\s+)?null", Pattern.CASE_INSENSITIVE);
    private static final Pattern COMPARE = Pattern.compile("(\\S+)\\s*(>=|<=|!=|=|>|<)\\s*'?([^']*)'?");
    final List<Row> rows;
    private int next;

    public DataSet(List<Row> rows) {
        this.rows = rows;
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    @Override
    public boolean hasNext() {
        return next < rows.size();
    }

    @Override
    public Row next() {
        return rows.get(next++);
    }

    @Override
    public void close() {
        next = rows.size();
    }

    public JoinDataSet leftJoin(DataSet right) {
        return new JoinDataSet(this, right);
    }

    /** The rows that pass conditions joined by and: "field is [not] null" or "field op value". */
    public DataSet filter(String expression) {
        List<Row> kept = new ArrayList<>();
        for (Row row : rows) {
            boolean pass = true;
            // Only simple conditions joined by "and" are read in this stub. A condition with "or",
            // brackets or a function makes test throw IllegalArgumentException, whereas the
            // platform's DataSet.filter takes a fuller expression that can also join conditions
            // with "or".
            for (String condition : expression.trim().split("(?i)\\s+and\\s+")) {
                pass &= test(condition.trim(), row);
            }
            if (pass) {
                kept.add(row);
            }
        }
        return new DataSet(kept);
    }

    private static boolean test(String condition, Row row) {
        Matcher m = NULL_TEST.matcher(condition);
        if (m.matches()) {
            return (row.get(m.group(1)) == null) == (m.group(2) == null);
        }
        m = COMPARE.matcher(condition);
        if (!m.matches()) {
            throw new IllegalArgumentException("filter condition " + condition);
        }
        Object value = row.get(m.group(1));
        if (value == null) {
            return false;
        }
        int c = DB.compare(value, value instanceof Number ? new BigDecimal(m.group(3)) : m.group(3));
        switch (m.group(2)) {
            case ">": return c > 0;
            case "<": return c < 0;
            case ">=": return c >= 0;
            case "<=": return c <= 0;
            case "=": return c == 0;
            default: return c != 0;
        }
    }
}
