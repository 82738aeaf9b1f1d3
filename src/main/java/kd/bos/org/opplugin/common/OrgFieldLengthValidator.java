/*
 * Keeps text fields within their lengths: a saved org's long number and full name in each view,
 * and those of the stored orgs under it, which take the new prefix after the save; and, for a
 * check, every stored text of an org and its structure rows.
 */
package kd.bos.org.opplugin.common;

import java.util.Collection;
import java.util.Collections;

import kd.bos.base.utils.msg.OrgMessage;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.TextProp;
import kd.bos.org.opplugin.model.OrgOpContext;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The three checks draw on different data: the stored structure table, the batch's own objects, or
 * the batch together with the stored rows beneath each org. validateStructureField returns its
 * message, while the other two report through the context's validator handler.
 */
public class OrgFieldLengthValidator {

    /**
     * Null when built with the no-argument constructor, so only validateStructureField, which
     * never reads it, can be called on such an instance.
     */
    private final OrgOpContext orgOpContext;

    public OrgFieldLengthValidator(OrgOpContext orgOpContext) {
        this.orgOpContext = orgOpContext;
    }

    /**
     * Serves validateStructureField alone, which needs no context.
     */
    public OrgFieldLengthValidator() {
        this(null);
    }

    /** A warning when a stored long number or full name has reached its field's length, blank when none has. */
    public String validateStructureField() {
        // Limits come from the structure entry metadata of bos_org and are read again on each
        // call.
        int maxLongNumber = maxLength("longnumber");
        int maxFullName = maxLength("fullname");
        // No filter is given, so every structure row of every view is scanned; the first row at
        // its limit ends the loop, so at most one warning is returned.
        for (DynamicObject row : QueryServiceHelper.query("bos_org_structure", "org.number number,org.name name,longnumber,fullname", null)) {
            // Uses >= rather than >, so a value that fills the field exactly, for example 255
            // characters of 255, already warns.
            if (row.getString("longnumber").length() >= maxLongNumber) {
                return ResManager.getKDString("OrgFieldLengthValidator_0", "bos-org-opplugin", maxLongNumber, row.getString("number"), row.getString("name"));
            }
            // String.valueOf turns a null full name into "null", so it counts as four characters
            // instead of throwing.
            if (String.valueOf(row.getString("fullname")).length() >= maxFullName) {
                return OrgMessage.getMessage("M00235", maxFullName, row.getString("number"), row.getString("name"));
            }
        }
        return "";
    }

    /**
     * Both casts require structure to be an entry property and the named field a text property.
     */
    private static int maxLength(String field) {
        EntryType structureType = (EntryType) ((EntryProp) EntityMetadataCache.getDataEntityType("bos_org").getProperty("structure")).getItemType();
        return ((TextProp) structureType.getProperty(field)).getMaxLenth();
    }

    /** Stored text values of the orgs and their structure rows that exceed their field lengths. */
    public void fieldLengthValidate(ExtendedDataEntity[] dataEntities) {
        // Each org's own texts are checked first, then each of its structure rows; every failure
        // is reported against the org.
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject orgObj = dataEntity.getDataEntity();
            validateTexts(dataEntity, orgObj);
            for (DynamicObject structureObj : orgObj.getDynamicObjectCollection("structure")) {
                validateTexts(dataEntity, structureObj);
            }
        }
    }

    /**
     * dataEntity supplies the org named in messages and passed to the handler; dataObj is either
     * that org or one of its rows.
     */
    private void validateTexts(ExtendedDataEntity dataEntity, DynamicObject dataObj) {
        DynamicObject orgObj = dataEntity.getDataEntity();
        for (DynamicProperty property : dataObj.getDataEntityType().getProperties()) {
            if (!(property instanceof TextProp)) {
                continue;
            }
            Object value = dataObj.get(property);
            // Multilingual values are checked language by language; any other value, null
            // included, becomes a one-element collection.
            Collection<?> texts = value instanceof ILocaleString ? ((ILocaleString) value).values() : Collections.singleton(value);
            for (Object text : texts) {
                // The break stops at the first overlong language, so each property reports at most
                // once per object, while the remaining properties are still checked.
                if (text != null && text.toString().length() > ((TextProp) property).getMaxLenth()) {
                    orgOpContext.getValidatorHandler().handle(dataEntity, ResManager.getKDString("OrgFieldLengthValidator_1", "bos-org-opplugin",
                            property.getName(), ((TextProp) property).getMaxLenth(), orgObj.getString("number"), orgObj.getString("name")));
                    break;
                }
            }
        }
    }

    /**
     * The save is projected onto the stored subtree of each view. Rows beneath the stored long
     * number take the new prefix, so each descendant grows by the same amount as the saved row.
     * Its future length is therefore estimated as the longest stored descendant plus that growth.
     */
    public void validateSubStructureField() {
        int maxLongNumber = maxLength("longnumber");
        int maxFullName = maxLength("fullname");
        for (ExtendedDataEntity dataEntity : orgOpContext.getDataEntityMap().values()) {
            DynamicObject orgObj = dataEntity.getDataEntity();
            long id = orgObj.getLong("id");
            // Orgs that failed an earlier check are skipped.
            if (orgOpContext.getErrorIds().contains(id)) {
                continue;
            }
            for (DynamicObject row : orgObj.getDynamicObjectCollection("structure")) {
                DynamicObject viewObj = row.getDynamicObject("view");
                // A row without a view cannot be matched to stored rows.
                if (viewObj == null) {
                    continue;
                }
                String longNumber = String.valueOf(row.getString("longnumber"));
                String fullName = String.valueOf(row.getString("fullname"));
                int longNumberGrowth = 0;
                int fullNameGrowth = 0;
                int longestSubLongNumber = 0;
                int longestSubFullName = 0;
                DynamicObject stored = QueryServiceHelper.queryOne("bos_org_structure", "longnumber,fullname",
                        new QFilter[] {new QFilter("org", "=", id), new QFilter("view", "=", viewObj.getLong("id"))});
                // For a new row, or one stored without a long number, growth and descendant
                // lengths stay 0, so only the row itself is measured.
                if (stored != null && stored.getString("longnumber") != null) {
                    String storedLongNumber = stored.getString("longnumber");
                    // Example: stored "A!B" (3) saved as "A!C!B" (5) gives growth 2, so a stored
                    // descendant "A!B!X" (5) is estimated at 7.
                    longNumberGrowth = longNumber.length() - storedLongNumber.length();
                    fullNameGrowth = fullName.length() - String.valueOf(stored.getString("fullname")).length();
                    for (DynamicObject sub : QueryServiceHelper.query("bos_org_structure", "longnumber,fullname", new QFilter[] {
                        new QFilter("view", "=", viewObj.getLong("id")), QFilter.like("longnumber", storedLongNumber + "!%")})) {
                        longestSubLongNumber = Math.max(longestSubLongNumber, sub.getString("longnumber").length());
                        longestSubFullName = Math.max(longestSubFullName, String.valueOf(sub.getString("fullname")).length());
                    }
                }
                // Growth is negative when the number shortens, which lowers the descendants'
                // estimate.
                if (Math.max(longNumber.length(), longestSubLongNumber + longNumberGrowth) > maxLongNumber) {
                    orgOpContext.getValidatorHandler().handle(dataEntity, ResManager.getKDString("OrgFieldLengthValidator_0",
                            "bos-org-opplugin", maxLongNumber, orgObj.getString("number"), orgObj.getString("name")));
                    // The break leaves this org's remaining views unchecked, so each org gets at
                    // most one message here.
                    break;
                }
                if (Math.max(fullName.length(), longestSubFullName + fullNameGrowth) > maxFullName) {
                    orgOpContext.getValidatorHandler().handle(dataEntity, OrgMessage.getMessage("M00235", maxFullName,
                            orgObj.getString("number"), orgObj.getString("name")));
                    break;
                }
            }
        }
    }
}
