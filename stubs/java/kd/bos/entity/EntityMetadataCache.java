// Stand-in for the host platform: entity types by number.
package kd.bos.entity;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String entityNumber) {
        throw new UnsupportedOperationException("filled by #3");
    }
}
