/*
 * Stand-in for the host platform's code rule service.
 */
package kd.bos.coderule.api;

import kd.bos.dataentity.entity.DynamicObject;

public interface ICodeRuleService {
    String[] getBatchNumber(String entityName, DynamicObject dataEntity, String orgId, int count);
}
