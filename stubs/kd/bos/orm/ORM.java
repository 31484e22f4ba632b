/* Stand-in for the host platform: new ids, counted up from 1000000000, and new records. */
package kd.bos.orm;

import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;

public class ORM {
    private static final AtomicLong NEXT_ID = new AtomicLong(1000000000L);

    public static ORM create() {
        return new ORM();
    }

    public long genLongId(String entity) {
        return NEXT_ID.getAndIncrement();
    }

    public String genStringId(String entity) {
        return String.valueOf(genLongId(entity));
    }

    public DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(entity);
    }
}
