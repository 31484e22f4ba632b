/* Stand-in for the host platform: removes the records that pass the filters. */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {
    public static int delete(String entity, QFilter[] filters) {
        int count = 0;
        for (DynamicObject[] match : DB.match(entity, null, filters, null)) {
            count += DB.table(entity).remove(match[0]) ? 1 : 0;
        }
        return count;
    }
}
