/*
 * Tests the org list bos_org_list over bos_org bills in a started host. A lookup list sets the
 * filtercontainerap.tips client property to null, while a plain list leaves it unset. Rows are
 * ordered by structure.sortcode only once an org sort schema is configured, so two orgs saved with
 * sort codes opposite to their numbers show up in sort code order.
 */
package kd.bos.org;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.mvc.list.ListView;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

class OrgListPluginTest {

    @BeforeEach
    void start() {
        Host.start();
    }


    /**
     * lookUp switches the list into selection mode, which decides the tips property tested below.
     */
    private static ListView open(boolean lookUp) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_org_list");
        parameter.setBillFormId("bos_org");
        parameter.setLookUp(lookUp);
        return (ListView) Host.open(parameter);
    }

    @Test
    void lookupClearsTheFilterContainerTips() {
        ListView lookup = open(true);
        assertTrue(lookup.getClientProperties().containsKey("filtercontainerap.tips"));
        // containsKey with a null value tells a property set to null apart from one never set.
        assertNull(lookup.getClientProperties().get("filtercontainerap.tips"));

        assertFalse(open(false).getClientProperties().containsKey("filtercontainerap.tips"));
    }

    @Test
    void ordersByTheConfiguredSortFieldOnlyWhenOneIsSet() {
        DynamicObject b = OrgTestData.org("B", BusinessDataServiceHelper.loadSingle(15L, "bos_org_viewschema"), OrgTestData.ROOT_ORG_ID);
        DynamicObject a = OrgTestData.org("A", BusinessDataServiceHelper.loadSingle(15L, "bos_org_viewschema"), OrgTestData.ROOT_ORG_ID);
        // The sort codes run opposite to the numbers, so B with "1" before A with "2" proves
        // ordering by sort code and not by number.
        a.getDynamicObjectCollection("structure").get(0).set("sortcode", "2");
        b.getDynamicObjectCollection("structure").get(0).set("sortcode", "1");
        SaveServiceHelper.save(new DynamicObject[] {a, b});
        ListView list = open(false);

        list.refresh();
        // With no sort schema configured, the list query has no order by at all.
        assertNull(list.getLastFilter().getOrderBy());

        OrgUnitServiceHelper.setOrgSortSchema("sortcode");
        // The sort schema is set after the list is open and takes effect when the rows are read
        // again.
        List<String> numbers = list.getListRows().stream().map(row -> row.getString("number")).collect(Collectors.toList());
        assertEquals("structure.sortcode", list.getLastFilter().getOrderBy());
        // Only the last two rows are checked, since the list also holds other orgs besides A and
        // B.
        assertEquals(List.of("B", "A"), numbers.subList(numbers.size() - 2, numbers.size()));
    }
}
