/*
 * Checks the bos_org_biz list. Outside lookup, maintenance items are hidden, a bill opens in view
 * status, and only types marked basemaintain are listed. Lookup lists every type, including type
 * 90, which is saved before each test with basemaintain false.
 */
package kd.bos.org.biz.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.host.Host;
import kd.bos.mvc.list.ListView;
import kd.bos.list.ListShowParameter;
import kd.bos.org.OrgTestData;

class OrgBizListPluginTest {

    @BeforeEach
    void start() {
        Host.start();
        OrgTestData.orgType("90", "fis90", true, true, "1", false);
    }

    private static ListView open(boolean lookUp) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("bos_org_biz");
        // lookUp switches between the plain list and the lookup list compared in the second test.
        parameter.setLookUp(lookUp);
        return (ListView) Host.open(parameter);
    }

    private static List<String> numbers(ListView list) {
        // Sorting the numbers keeps the assertions from depending on the list's row order.
        return list.getListRows().stream().map(row -> row.getString("fnumber")).sorted().collect(Collectors.toList());
    }

    @Test
    void hidesMaintenanceItemsAndOpensBillsInViewStatus() {
        ListView list = open(false);
        for (String item : new String[] {"tblnew", "tbldel", "tbldisable", "baritemap"}) {
            // New, delete, disable and the bar item are all hidden in the plain list.
            assertFalse(list.getVisible(item));
        }

        list.showBill(15L);

        BillShowParameter bill = list.getShownForms().get(0).getFormShowParameter();
        assertEquals(OperationStatus.VIEW, bill.getStatus());
        assertEquals(15L, bill.getPkId());
    }

    @Test
    void showsOnlyBaseMaintainedTypesOutsideLookup() {
        // Type 90 appears only in the lookup list, because it is not base maintained.
        assertEquals(List.of("01", "15", "17"), numbers(open(false)));
        assertEquals(List.of("01", "15", "17", "90"), numbers(open(true)));
    }

}
