/*
 * Lists the organization health error kinds. Each pairs a numeric code, the property it is read
 * from, and a multilingual display name. get(int) maps a stored code back to a constant and
 * returns null for unknown codes, which callers skip.
 */
package kd.bos.org.opplugin.check;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

public enum OrgHealthErrorType {
    SPACE_NUMBER(1, "number", new MultiLangEnumBridge("编码前后空格", "BosOrgFormplugin_37", "bos-org-formplugin")),
    SPACE_NAME(2, "name", new MultiLangEnumBridge("名称前后空格", "BosOrgFormplugin_38", "bos-org-formplugin")),
    ERROR_ISBIZORG(3, "isbizorg", new MultiLangEnumBridge("业务组织", "BosOrgFormplugin_39", "bos-org-formplugin")),
    /**
     * Its property is empty, so field lists skip it and use each business type's propertyname
     * instead.
     */
    ERROR_BIZ(4, "", new MultiLangEnumBridge("职能类型", "BosOrgFormplugin_40", "bos-org-formplugin")),
    ERROR_YZJORGID(5, "fyzjorgid", new MultiLangEnumBridge("云之家ID", "BosOrgFormplugin_41", "bos-org-formplugin")),
    /**
     * Uses the same resource key as ERROR_YZJORGID, so both show an identical label and differ
     * only by property.
     */
    ERROR_VIEW_YZJORGID(6, "structure.yzjorgid",
        new MultiLangEnumBridge("云之家ID", "BosOrgFormplugin_41", "bos-org-formplugin")),
    ERROR_YZJPARENTORGID(7, "structure.yzjparentorgid",
        new MultiLangEnumBridge("上级云之家ID", "BosOrgFormplugin_42", "bos-org-formplugin")),
    ERROR_LONGNUMBER(8, "structure.longnumber",
        new MultiLangEnumBridge("长编码", "BosOrgFormplugin_43", "bos-org-formplugin")),
    ERROR_FULLNAME(9, "structure.fullname",
        new MultiLangEnumBridge("长名称", "BosOrgFormplugin_44", "bos-org-formplugin")),
    ERROR_ISLEAF(10, "structure.isleaf",
        new MultiLangEnumBridge("末级组织", "BosOrgFormplugin_45", "bos-org-formplugin")),
    ERROR_ISCTRLUNIT(11, "structure.isctrlunit",
        new MultiLangEnumBridge("管控单元", "BosOrgFormplugin_46", "bos-org-formplugin"));

    private int type;
    private String property;
    private MultiLangEnumBridge typeName;

    OrgHealthErrorType(int type, String property, MultiLangEnumBridge typeName) {
        this.type = type;
        this.property = property;
        this.typeName = typeName;
    }

    public int getType() {
        return type;
    }

    public String getProperty() {
        return property;
    }

    public MultiLangEnumBridge getTypeName() {
        return typeName;
    }

    public static OrgHealthErrorType get(int type) {
        // Scans values in declaration order and returns the first matching code, so codes must
        // stay unique for a lookup to be unambiguous.
        for (OrgHealthErrorType value : OrgHealthErrorType.values()) {
            if (type == value.getType()) {
                return value;
            }
        }
        return null;
    }
}
