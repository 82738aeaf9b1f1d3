/*
 * Tests the organization unit list forms "bos_org_unit_list" and "bos_org_mob_list", each opened
 * over "bos_org" with a function id. The columns() helper keys the shown list columns by field
 * key, and the tests check which function columns stay, their captions and visibility, and when
 * "fullname" is dropped. Some tests change function records in bos_org_biz before opening the
 * list, because the columns are read from those records when the list opens.
 */
package kd.bos.orgview.orgunit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.mvc.list.ListView;
import kd.bos.list.IListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.org.OrgTestData;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class OrgUnitListPluginTest {

    @BeforeEach
    void start() {
        Host.start();
    }

    private static ListView open(String formId, String orgFuncId) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId(formId);
        parameter.setBillFormId("bos_org");
        parameter.setCustomParam("orgFuncId", orgFuncId);
        return (ListView) Host.open(parameter);
    }

    private static Map<String, IListColumn> columns(ListView list) {
        // Collectors.toMap throws IllegalStateException if two columns share a field key, so a
        // duplicate fails the test.
        return list.getListColumns().stream().collect(Collectors.toMap(IListColumn::getListFieldKey, c -> c));
    }

    @Test
    void functionColumnsFollowTheirRecordsAndCaptionComesFromTheFunction() {
        // fiscorporation: a record that is not base-maintained is kept but hidden.
        DynamicObject corporation = BusinessDataServiceHelper.loadSingle(17L, "bos_org_biz");
        // The change is saved before the list opens, because the columns follow the records as
        // they stand at opening.
        corporation.set("basemaintain", false);
        SaveServiceHelper.save(new DynamicObject[] {corporation});

        ListView list = open("bos_org_unit_list", "15");

        Map<String, IListColumn> columns = columns(list);
        assertEquals("Administration", columns.get("fisadministrative").getCaption().getLocaleValue());
        assertEquals(1, columns.get("fisadministrative").getVisible());
        assertEquals(0, columns.get("fiscorporation").getVisible());
        assertNull(columns.get("fispresetbiz1"));
        // The three fixed columns number, name and fullname plus the two function columns
        // fisadministrative and fiscorporation; fispresetbiz1 adds none.
        assertEquals(3 + 2, columns.size());
        assertEquals("Organization unit", list.getFormShowParameter().getCaption());
        assertEquals("Organization unit", list.getFormShowParameter().getFormConfig().getCaption().getLocaleValue());
    }

    @Test
    void functionColumnIsRemovedWhenItsRecordIsDisabled() {
        // A second function record bound to the same property fisadministrative is added before
        // the list opens.
        OrgTestData.orgType("91", "fisadministrative", false, true, "1", true);

        Map<String, IListColumn> columns = columns(open("bos_org_unit_list", "15"));

        // The later record with the same property name wins, and it is disabled.
        assertNull(columns.get("fisadministrative"));
    }

    @Test
    void administrativeFunctionDropsEveryFunctionColumn() {
        // Function "01" leaves only the three fixed columns.
        Map<String, IListColumn> columns = columns(open("bos_org_unit_list", "01"));

        assertEquals(Set.of("number", "name", "fullname"), columns.keySet());
    }

    @Test
    void corporationListsDropTheFullNameColumn() {
        // Function "17" drops "fullname" in both the unit list and the mobile list, while function
        // "15" keeps it in the mobile list.
        assertNull(columns(open("bos_org_unit_list", "17")).get("fullname"));
        assertNull(columns(open("bos_org_mob_list", "17")).get("fullname"));
        assertEquals("fullname", columns(open("bos_org_mob_list", "15")).get("fullname").getListFieldKey());
    }
}
