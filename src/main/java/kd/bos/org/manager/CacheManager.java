/*
 * Clears the platform's cached data of an organization entity after it was written.
 */
package kd.bos.org.manager;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class CacheManager {
    public static void removeCache(String entityId) {
        BusinessDataServiceHelper.removeCache(EntityMetadataCache.getDataEntityType(entityId));
    }
}
