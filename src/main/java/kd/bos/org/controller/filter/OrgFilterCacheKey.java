/*
 * Builds page-cache key strings of the form key_org_filter_<view number>_<isOrgBaseAdmin>, which
 * keeps filter sets cached for different views or admin modes apart. Other custom parameters are
 * not part of the key.
 */
package kd.bos.org.controller.filter;

import java.util.Map;

/**
 * 组织查询控制器缓存键
 */
public class OrgFilterCacheKey {

    private static final String PREFIX = "key_org_filter";
    private final String orgViewNumber;
    /**
     * 是否基础管理员，默认false
     */
    private String isOrgBaseAdmin;

    public OrgFilterCacheKey(String orgViewNumber) {
        // isOrgBaseAdmin defaults to the text false.
        this(orgViewNumber, Boolean.FALSE.toString());
    }

    public OrgFilterCacheKey(String orgViewNumber, String isOrgBaseAdmin) {
        this.orgViewNumber = orgViewNumber;
        this.isOrgBaseAdmin = isOrgBaseAdmin;
    }

    public String getKey() {
        StringBuilder key = new StringBuilder(PREFIX);
        key.append("_");
        key.append(this.orgViewNumber);
        key.append("_");
        key.append(this.isOrgBaseAdmin);
        return key.toString();
    }

    public static String getKey(String orgViewNumber, Map<String, Object> customParams) {
        String isOrgBaseAdmin = Boolean.FALSE.toString();
        // The empty string is returned only when both arguments are null.
        if (customParams == null) {
            if (orgViewNumber == null) {
                return "";
            }
        } else {
            if (orgViewNumber == null) {
                // Falls back to orgViewSchemeNumber; if that is absent too, String.valueOf gives
                // the text null, so the key becomes key_org_filter_null_false.
                orgViewNumber = String.valueOf(customParams.get("orgViewSchemeNumber"));
            }
            // The stored value is turned into a string, so Boolean true and the string true
            // produce the same key.
            isOrgBaseAdmin = String.valueOf(customParams.getOrDefault("isOrgBaseAdmin", isOrgBaseAdmin));
        }
        return new OrgFilterCacheKey(orgViewNumber, isOrgBaseAdmin).getKey();
    }

}
