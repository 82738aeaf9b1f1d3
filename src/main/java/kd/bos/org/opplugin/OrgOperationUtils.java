/*
 * Helpers shared by the organization operations.
 */
package kd.bos.org.opplugin;

import kd.bos.dataentity.entity.DynamicObject;

public class OrgOperationUtils {

    /**
     * Gives a structure row without a sort number one: its sort code when that is a number, else 0,
     * so every stored row carries a sort number.
     */
    public static void setSortNumber(DynamicObject orgObj, DynamicObject structureObj, DynamicObject viewObj) {
        if (structureObj.get("sortnumber") != null) {
            return;
        }
        String sortCode = structureObj.getString("sortcode");
        structureObj.set("sortnumber", sortCode != null && sortCode.matches("\\d{1,9}") ? Integer.parseInt(sortCode) : 0);
    }
}
