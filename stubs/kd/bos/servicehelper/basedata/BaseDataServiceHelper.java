/* Stand-in for the host platform: base data queries; every record is visible to every org. */
package kd.bos.servicehelper.basedata;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {
    public static DynamicObjectCollection queryBaseData(String entity, Long orgId, QFilter filter, String fields) {
        DynamicObjectCollection rows = new DynamicObjectCollection();
        for (Map<String, Object> values : DB.select(entity, fields, filter.toArray(), null)) {
            DynamicObject row = new DynamicObject(entity);
            row.getValues().putAll(values);
            rows.add(row);
        }
        return rows;
    }
}
