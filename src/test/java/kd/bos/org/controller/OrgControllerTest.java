/*
 * Runs OrgController.buildBaseDataCoreFilter on an F7 pick event and queries bos_org numbers with
 * the filters it returns. This shows which orgs a picker for view 15 lists, and how the
 * frozen-only, leaves-only, range and corporation options change that. Before each test, A and E
 * are saved under the root in views 1 and 15, and B under A. E's view 15 row is then frozen.
 */
package kd.bos.org.controller;

import static kd.bos.org.OrgTestData.ROOT_ORG_ID;
import static kd.bos.org.OrgTestData.newOrg;
import static kd.bos.org.OrgTestData.row;
import static kd.bos.org.OrgTestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.events.BaseDataCustomControllerEvent;
import kd.bos.form.field.events.BasedataControllerSourceEnum;
import kd.bos.host.Host;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class OrgControllerTest {

    private DynamicObject a;
    private DynamicObject frozen;

    @BeforeEach
    void start() {
        Host.start();
        a = newOrg("A", ROOT_ORG_ID, 1L, 15L);
        frozen = newOrg("E", ROOT_ORG_ID, 1L, 15L);
        // A must be saved first, because B's structure rows point at A's primary key as parent.
        assertTrue(save(a, frozen).isSuccess());
        assertTrue(save(newOrg("B", (Long) a.getPkValue(), 1L, 15L)).isSuccess());
        DynamicObject frozenRow = row(frozen.getPkValue(), 15L);
        frozenRow.set("isfreeze", true);
        SaveServiceHelper.save(new DynamicObject[] {frozenRow});
    }

    /**
     * The event takes the picker's parameters and the F7 source. The filters it gathers are
     * queried with results ordered by number.
     */
    private static List<String> pick(ListShowParameter parameter) {
        BaseDataCustomControllerEvent event = new BaseDataCustomControllerEvent(new Object(), parameter, BasedataControllerSourceEnum.F7);
        new OrgController().buildBaseDataCoreFilter(event);
        return QueryServiceHelper.query("bos_org", "number", event.getQfilters().toArray(new QFilter[0]), "number").stream()
                .map(row -> row.getString("number")).collect(Collectors.toList());
    }

    private static ListShowParameter picker(String billFormId) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(billFormId);
        parameter.setCustomParam("orgFuncId", "15");
        parameter.setCustomParam("orgViewSchemeNumber", "15");
        return parameter;
    }

    @Test
    void aPickerShowsTheUnfrozenOrgsOfItsView() {
        // E is left out because its view 15 row is frozen. The root and the two unfrozen orgs
        // remain.
        assertEquals(List.of("A", "B", "ROOT"), pick(picker("bos_org")));
    }

    @Test
    void frozenOnlyLeavesOnlyAndRangeNarrowTheRows() {
        ListShowParameter frozenOnly = picker("bos_org");
        frozenOnly.setCustomParam("isOnlyShowDisabledOrg", Boolean.TRUE);
        assertEquals(List.of("E"), pick(frozenOnly));

        ListShowParameter leaves = picker("bos_org");
        leaves.setCustomParam("isOnlyDisplayOrgLeaves", Boolean.TRUE);
        // Only B has no child in view 15. A has B, and ROOT has A and E.
        assertEquals(List.of("B"), pick(leaves));

        ListShowParameter range = picker("bos_org");
        range.setCustomParam("range", List.of(a.getPkValue(), frozen.getPkValue()));
        // The range keeps A and E, and the frozen check still drops E.
        assertEquals(List.of("A"), pick(range));
    }

    @Test
    void theCorporationListShowsViewSeventeen() {
        ListShowParameter corporations = picker("bos_org_corporation");

        assertEquals(List.of("ROOT"), pick(corporations));
        // For the corporation list the controller rewrites the view scheme number in the parameter
        // to 17, where only ROOT is listed.
        assertEquals("17", corporations.getCustomParam("orgViewSchemeNumber"));
    }
}
