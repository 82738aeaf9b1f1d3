/*
 * Stand-in for the host platform's service lookup. Its code rule service has no rules set up, so
 * it hands out no numbers; other services are not found.
 */
package kd.bos.service;

import kd.bos.coderule.api.ICodeRuleService;

public class ServiceFactory {
    public static Object getService(Class<?> type) {
        if (type == ICodeRuleService.class) {
            return (ICodeRuleService) (entityName, dataEntity, orgId, count) -> new String[0];
        }
        return null;
    }
}
