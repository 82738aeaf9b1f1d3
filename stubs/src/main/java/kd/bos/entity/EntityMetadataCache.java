/*
 * Stand-in for the host platform's metadata cache: entity types come from the project's entity
 * files (src/main/resources/metadata/entity).
 */
package kd.bos.entity;

import kd.bos.host.Metadata;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String entityName) {
        return Metadata.entity(entityName);
    }
}
