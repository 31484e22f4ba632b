/*
 * Stand-in for the host platform's database: an in-memory store of records per entity name, in
 * insertion order, and the query engine that the service helpers share. executeBatch runs no SQL:
 * it records each statement with its parameter rows.
 */
package kd.bos.db;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class DB {
    /** The records per entity name. */
    public static final Map<String, List<DynamicObject>> TABLES = new LinkedHashMap<>();
    /** Each statement given to executeBatch: route, SQL and parameter rows. */
    public static final List<Object[]> BATCHES = new ArrayList<>();

    public static void executeBatch(DBRoute route, String sql, List<Object[]> params) {
        BATCHES.add(new Object[] {route.toString(), sql, new ArrayList<>(params)});
    }

    public static List<DynamicObject> table(String entity) {
        return TABLES.computeIfAbsent(entity, k -> new ArrayList<>());
    }

    /** A deep copy of every table, to put back when an operation fails. */
    public static Map<String, List<DynamicObject>> copyTables() {
        Map<String, List<DynamicObject>> copy = new LinkedHashMap<>();
        TABLES.forEach((entity, records) -> copy.put(entity, copyAll(records)));
        return copy;
    }

    public static List<DynamicObject> copyAll(Collection<DynamicObject> records) {
        List<DynamicObject> copy = new ArrayList<>();
        records.forEach(record -> copy.add(record.copy()));
        return copy;
    }

    /**
     * The records of entity that pass every filter, sorted by orderBy ("field [desc], ..."). Where
     * a field or filter path starts with an entry collection ("entryentity.material"), a record
     * gives one match per entry row. Each match is {record, view}: the view reads the header
     * fields and, under the collection's name, that entry row.
     */
    public static List<DynamicObject[]> match(String entity, String fields, QFilter[] filters, String orderBy) {
        List<String> paths = new ArrayList<>(split(fields));
        for (String order : split(orderBy)) {
            paths.add(order.split("\\s+")[0]);
        }
        if (filters != null) {
            for (QFilter filter : filters) {
                filter.properties(paths);
            }
        }
        List<DynamicObject[]> matches = new ArrayList<>();
        for (DynamicObject record : table(entity)) {
            String entry = null;
            for (String path : paths) {
                String head = path.split("\\.")[0];
                if (record.getValues().get(head) instanceof DynamicObjectCollection) {
                    entry = head;
                }
            }
            List<DynamicObject> views = new ArrayList<>();
            if (entry == null) {
                views.add(record);
            } else {
                for (DynamicObject row : record.getDynamicObjectCollection(entry)) {
                    DynamicObject view = new DynamicObject(entity);
                    view.getValues().putAll(record.getValues());
                    view.getValues().put(entry, row);
                    views.add(view);
                }
            }
            for (DynamicObject view : views) {
                boolean pass = true;
                for (int i = 0; filters != null && i < filters.length; i++) {
                    pass &= filters[i].test(view);
                }
                if (pass) {
                    matches.add(new DynamicObject[] {record, view});
                }
            }
        }
        Comparator<DynamicObject[]> order = (a, b) -> 0;
        for (String item : split(orderBy)) {
            String[] parts = item.split("\\s+");
            Comparator<DynamicObject[]> by = (a, b) -> compare(a[1].get(parts[0]), b[1].get(parts[0]));
            order = order.thenComparing(parts.length > 1 && "desc".equalsIgnoreCase(parts[1]) ? by.reversed() : by);
        }
        matches.sort(order);
        return matches;
    }

    /** The selected fields of each match, by their whole names; a reference gives its id. */
    public static List<Map<String, Object>> select(String entity, String fields, QFilter[] filters, String orderBy) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (DynamicObject[] match : match(entity, fields, filters, orderBy)) {
            Map<String, Object> row = new LinkedHashMap<>();
            for (String field : split(fields)) {
                row.put(field, value(match[1].get(field)));
            }
            rows.add(row);
        }
        return rows;
    }

    /** A reference is its id. */
    public static Object value(Object value) {
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    /** Equal values, references by their ids and numbers by value whatever their class. */
    public static boolean same(Object a, Object b) {
        a = value(a);
        b = value(b);
        if (a instanceof Number && b instanceof Number) {
            return compare(a, b) == 0;
        }
        return Objects.equals(a, b);
    }

    /** Orders values, null first and numbers by value. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static int compare(Object a, Object b) {
        a = value(a);
        b = value(b);
        if (a == null || b == null) {
            return a == b ? 0 : a == null ? -1 : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
        }
        return ((Comparable) a).compareTo(b);
    }

    private static List<String> split(String list) {
        List<String> items = new ArrayList<>();
        for (String item : list == null ? new String[0] : list.split(",")) {
            if (!item.trim().isEmpty()) {
                items.add(item.trim());
            }
        }
        return items;
    }
}
