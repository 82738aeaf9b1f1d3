/*
 * Stand-in for the host platform's user helpers. The stand-in host keeps no user type records, so
 * a user keeps the type it has; user pictures live under "user/picture/" of the file service.
 */
package kd.bos.base.utils.user;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class UserUtils {
    public static Map<Object, DynamicObject> getAllUserType(String userType, boolean includeDisabled) {
        return new LinkedHashMap<>();
    }

    public static void parseUserType(DynamicObject user, Map<Object, DynamicObject> userTypeMap) {
        // no user type records to resolve the user's type against
    }

    /** Users of the type among their comma-separated types. */
    public static QFilter getUserTypeLikeFilter(String userType) {
        return new QFilter("usertype", "like", "%" + userType + "%");
    }

    public static String getUserImageAbstractFolder() {
        return "user/picture/";
    }
}
