/* Stand-in for the host platform: loads copies of the store's records. */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    public static DynamicObject[] load(String entity, String fields, QFilter[] filters) {
        return load(entity, fields, filters, null, 0);
    }

    /** The records that pass the filters, sorted, at most top of them (0: all); all fields are loaded. */
    public static DynamicObject[] load(String entity, String fields, QFilter[] filters, String orderBy, int top) {
        List<DynamicObject> records = new ArrayList<>();
        // The fields argument is ignored here, so every field of each record is loaded, unlike the
        // platform's load, which fills only the listed fields.
        for (DynamicObject[] match : DB.match(entity, null, filters, orderBy)) {
            if ((top <= 0 || records.size() < top) && !records.contains(match[0])) {
                records.add(match[0]);
            }
        }
        return DB.copyAll(records).toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(Object[] ids, MainEntityType type) {
        List<DynamicObject> records = new ArrayList<>();
        for (DynamicObject record : DB.table(type.getName())) {
            for (Object id : ids) {
                if (DB.same(record.getPkValue(), id)) {
                    records.add(record);
                }
            }
        }
        return DB.copyAll(records).toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object id, String entity) {
        DynamicObject[] records = load(new Object[] {id}, new MainEntityType(entity));
        return records.length == 0 ? null : records[0];
    }

    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(entity);
    }
}
