/*
 * Stand-in for the host platform: entity types by name. Each entity's main table gets a fixed id,
 * the name's hash code as an unsigned number.
 */
package kd.bos.entity;

import kd.bos.entity.botp.runtime.TableDefine;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String entity) {
        return new MainEntityType(entity);
    }

    public static TableDefine loadMainTableDefine(String entity) {
        return new TableDefine(entity.hashCode() & 0xffffffffL);
    }
}
