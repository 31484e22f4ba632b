/* Stand-in for the host platform: stores copies of records, giving ids where missing, entries included. */
package kd.bos.servicehelper.operation;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.orm.ORM;

public class SaveServiceHelper {
    /**
     * Replaces the in-memory row that has the same primary key with a copy, or else appends a
     * copy; the platform writes to its database instead.
     */
    public static void save(DynamicObject[] records) {
        for (DynamicObject record : records) {
            giveIds(record);
            List<DynamicObject> table = DB.table(record.getTypeName());
            int at = 0;
            while (at < table.size() && !DB.same(table.get(at).getPkValue(), record.getPkValue())) {
                at++;
            }
            if (at < table.size()) {
                table.set(at, record.copy());
            } else {
                table.add(record.copy());
            }
        }
    }

    public static void update(DynamicObject[] records) {
        save(records);
    }

    /** Gives the record, and its entry rows, ids where missing. */
    public static void giveIds(DynamicObject record) {
        if (record.getPkValue() == null) {
            record.set("id", ORM.create().genLongId(record.getTypeName()));
        }
        for (Object value : record.getValues().values()) {
            if (value instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) value).forEach(SaveServiceHelper::giveIds);
            }
        }
    }
}
