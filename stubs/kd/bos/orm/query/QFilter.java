/* Stand-in for the host platform: a query condition, evaluated on the store's records. */
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> ands = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter and(String property, String cp, Object value) {
        ands.add(new QFilter(property, cp, value));
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /** Adds the paths that this condition reads. */
    public void properties(List<String> paths) {
        paths.add(property);
        ands.forEach(filter -> filter.properties(paths));
    }

    /** Whether the record passes this condition and every condition joined to it by and. */
    public boolean test(DynamicObject record) {
        Object actual = record.get(property);
        boolean pass;
        if ("=".equals(cp)) {
            pass = DB.same(actual, value);
        } else if ("!=".equals(cp)) {
            pass = !DB.same(actual, value);
        } else if ("in".equals(cp)) {
            pass = false;
            for (Object item : value instanceof Object[] ? Arrays.asList((Object[]) value) : (Collection<?>) value) {
                pass |= DB.same(actual, item);
            }
        } else {
            throw new UnsupportedOperationException("compare operator " + cp);
        }
        for (QFilter filter : ands) {
            pass &= filter.test(record);
        }
        return pass;
    }
}
