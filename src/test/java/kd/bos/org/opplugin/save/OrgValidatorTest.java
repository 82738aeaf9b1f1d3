/*
 * Tests the org save validators: numbers, names, parents and views, roots, corporations, patterns,
 * and a check-only run. Each test starts the host with A under the root in views 1 and 15, and
 * refusals are read through messages. Within a batch, a refused org is not stored and keeps id 0,
 * while the accepted ones are saved. Some setups store records directly through SaveServiceHelper
 * to reach a frozen row, a disabled corporation, multiroot or a wrong level without the operation
 * save.
 */
package kd.bos.org.opplugin.save;

import static kd.bos.org.OrgTestData.ROOT_ORG_ID;
import static kd.bos.org.OrgTestData.messages;
import static kd.bos.org.OrgTestData.newOrg;
import static kd.bos.org.OrgTestData.row;
import static kd.bos.org.OrgTestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Host;
import kd.bos.org.opplugin.model.OrgOpContext;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

class OrgValidatorTest {

    private DynamicObject a;

    @BeforeEach
    void start() {
        Host.start();
        a = newOrg("A", ROOT_ORG_ID, 1L, 15L);
        assertTrue(save(a).isSuccess());
    }


    private static DynamicObject load(Object id) {
        return BusinessDataServiceHelper.loadSingle(id, "bos_org");
    }

    @Test
    void blankAndDuplicateNumbersAreRefusedAgainstTheirOrg() {
        DynamicObject blank = newOrg(" ", ROOT_ORG_ID, 1L);
        DynamicObject first = newOrg("X", ROOT_ORG_ID, 1L);
        DynamicObject second = newOrg("X", ROOT_ORG_ID, 1L);
        DynamicObject stored = newOrg("A", ROOT_ORG_ID, 1L);
        blank.set("name", "blank");
        second.set("name", "other");
        stored.set("name", "third");

        // All four orgs go in one batch.
        OperationResult result = save(blank, first, second, stored);

        // The blank number is refused. X is refused only on its second copy in the batch, and the
        // new A because the stored A already has that number, so duplicates count both within the
        // batch and against stored orgs.
        assertEquals(List.of("M00003", "M00012", "M00012"), messages(result));
        // The refused are not stored and keep no id.
        assertEquals(List.of(0L, 0L, 0L), List.of(blank.getPkValue(), second.getPkValue(), stored.getPkValue()));
        // The first X is stored despite the other refusals in the same batch.
        assertEquals("X", load(first.getPkValue()).getString("number"));
    }

    @Test
    void namesMayNotHoldTheFullNameSeparatorNorRepeatASibling() {
        DynamicObject separated = newOrg("S", ROOT_ORG_ID, 1L);
        separated.set("name", "left_right");
        DynamicObject sibling = newOrg("T", ROOT_ORG_ID, 1L);
        sibling.set("name", "org A");

        // A name holding the "_" separator is refused, with "_" echoed. T takes org A, the name A
        // already has under the same parent, and is refused for the administrative view.
        assertEquals(List.of("M00198[_]", "OrgFullNameValidator_0[Administrative view, org A]"), messages(save(separated, sibling)));
    }

    @Test
    void parentMustStandInTheViewAndMayNotBeFrozenInViewOne() {
        DynamicObject onlyAdmin = newOrg("P", ROOT_ORG_ID, 1L);
        assertTrue(save(onlyAdmin).isSuccess());
        // The freeze is stored directly on A's view-1 row, outside the freeze operation.
        DynamicObject frozenRow = row(a.getPkValue(), 1L);
        frozenRow.set("isfreeze", true);
        SaveServiceHelper.save(new DynamicObject[] {frozenRow});

        // P stands only in view 1, so a child placed under it in view 15 is refused, naming the
        // parent and the view.
        assertEquals(List.of("M00164[org P, Organization unit view]"), messages(save(newOrg("Q", (Long) onlyAdmin.getPkValue(), 15L))));
        // A's view-1 row is frozen, so a child under A in view 1 is refused.
        assertEquals(List.of("M00167[Administrative view]"), messages(save(newOrg("R", (Long) a.getPkValue(), 1L))));
    }

    @Test
    void singleRootRefusesASecondRootAndAParentOnTheRoot() {
        // Parent 0 makes X a second root, which the default config refuses.
        assertEquals(List.of("M00132[Administrative view]"), messages(save(newOrg("X", 0L, 1L))));

        DynamicObject root = load(ROOT_ORG_ID);
        // The root gets A as its parent in every view; containsAll lets other refusals appear
        // alongside the two expected ones.
        root.getDynamicObjectCollection("structure").forEach(row -> row.set("viewparent", load(a.getPkValue())));
        List<String> refusals = messages(save(root));
        assertTrue(refusals.containsAll(List.of("M00098", "M00097")), refusals.toString());
    }

    @Test
    void singleRootRefusesOnlyTakingTheRootOutOfAViewWhereOrgsStay() {
        DynamicObject root = load(ROOT_ORG_ID);
        root.getDynamicObjectCollection("structure").removeIf(row -> row.getLong("view_id") == 15L);
        // The root leaves view 15 while A stays there, so the save is refused, naming that view.
        assertTrue(messages(save(root)).contains("M00226[Organization unit view]"));

        DynamicObject storedA = load(a.getPkValue());
        storedA.getDynamicObjectCollection("structure").removeIf(row -> row.getLong("view_id") == 15L);
        // A itself may leave view 15, and afterwards it has no row there.
        assertTrue(save(storedA).isSuccess());
        assertEquals(null, row(a.getPkValue(), 15L));
    }

    @Test
    void everyBusinessUnitOfADisabledCorporationIsRefused() {
        DynamicObject corporation = newOrg("CO", ROOT_ORG_ID, 1L, 15L, 17L);
        // Pattern record 1 is set on the corporation, which the units below point to through
        // belongcorporation.
        corporation.set("orgpattern", BusinessDataServiceHelper.loadSingle(1L, "bos_org_pattern"));
        assertTrue(save(corporation).isSuccess());
        DynamicObject disabled = load(corporation.getPkValue());
        disabled.set("enable", false);
        // Disabled by a direct store, so the change itself passes no save check.
        SaveServiceHelper.save(new DynamicObject[] {disabled});
        DynamicObject u1 = newOrg("U1", ROOT_ORG_ID, 1L, 15L);
        DynamicObject u2 = newOrg("U2", ROOT_ORG_ID, 1L, 15L);
        for (DynamicObject unit : new DynamicObject[] {u1, u2}) {
            unit.set("isbizorg", true);
            unit.set("belongcorporation", disabled);
        }

        OperationResult result = save(u1, u2);

        // Each unit gets its own refusal naming the same disabled corporation, rather than one
        // refusal for the batch.
        assertEquals(List.of("BosOrgFormplugin_50[org CO]", "BosOrgFormplugin_50[org CO]"), messages(result));
        assertEquals(List.of(0L, 0L), List.of(u1.getPkValue(), u2.getPkValue()));
    }

    @Test
    void aDepartmentBecomingACompanyBesideItsRenamedCompanyIsSaved() {
        DynamicObject company = newOrg("CP", ROOT_ORG_ID, 1L, 15L, 17L);
        company.set("orgpattern", BusinessDataServiceHelper.loadSingle(1L, "bos_org_pattern"));
        assertTrue(save(company).isSuccess());
        DynamicObject department = newOrg("CC", (Long) company.getPkValue(), 1L, 15L, 17L);
        assertTrue(save(department).isSuccess());
        // An unchanged re-save of the department is accepted before the combined change.
        assertTrue(save(load(department.getPkValue())).isSuccess());
        DynamicObject storedDepartment = load(department.getPkValue());
        storedDepartment.set("orgpattern", BusinessDataServiceHelper.loadSingle(1L, "bos_org_pattern"));
        DynamicObject storedCompany = load(company.getPkValue());
        storedCompany.set("name", "renamed");

        // The department's pattern change and the company's rename go in one batch, and both are
        // accepted.
        assertTrue(save(storedDepartment, storedCompany).isSuccess());
    }

    @Test
    void multiRootAcceptsASecondRoot() {
        DynamicObject config = BusinessDataServiceHelper.loadSingle(1L, "bos_org_config");
        config.set("multiroot", true);
        // Stored directly, because the config save operation refuses switching multiroot on.
        SaveServiceHelper.save(new DynamicObject[] {config});

        DynamicObject second = newOrg("X", 0L, 1L);
        assertTrue(save(second).isSuccess());
        // A second root starts at level 1, like the first.
        assertEquals(1, row(second.getPkValue(), 1L).getInt("level"));
    }

    @Test
    void anOrgMayNotMoveUnderItsOwnDescendant() {
        DynamicObject child = newOrg("B", (Long) a.getPkValue(), 1L, 15L);
        assertTrue(save(child).isSuccess());
        DynamicObject storedA = load(a.getPkValue());
        storedA.getDynamicObjectCollection("structure").get(0).set("viewparent", load(child.getPkValue()));

        // B is A's child, so making B A's parent would form a loop; the save is refused for the
        // administrative view.
        assertEquals(List.of("M00166[Administrative view]"), messages(save(storedA)));
        // The refused move leaves A's long number as it was.
        assertEquals("ROOT!A", row(a.getPkValue(), 1L).getString("longnumber"));
    }

    @Test
    void groupPatternIsRefusedBelowTheRootInTheGalaxyEdition() {
        // The galaxy flag is set before the save, so the pattern check runs in that mode.
        OrgUnitServiceHelper.setGalaxyUltimate(true);
        DynamicObject org = newOrg("G", ROOT_ORG_ID, 1L, 15L);
        org.set("orgpattern", BusinessDataServiceHelper.loadSingle(7L, "bos_org_pattern"));

        assertEquals(List.of("M00149[org G]"), messages(save(org)));
    }

    @Test
    void checkOnlyModeReportsAStoredWrongLevelWithoutChangingIt() {
        DynamicObject wrongRow = row(a.getPkValue(), 15L);
        // A sits directly under the root, so its level should be 2; the row is set to 5 directly.
        wrongRow.set("level", 5);
        SaveServiceHelper.save(new DynamicObject[] {wrongRow});
        OrgOpContext context = new OrgOpContext("healthcheck", false);
        List<String> found = new ArrayList<>();
        // The handler collects each message instead of refusing, so every finding can be
        // inspected.
        context.setValidatorHandler((dataEntity, message) -> found.add(message));

        // The validator runs on its own over the stored A, not through a save.
        new OrgValidator(context, new ExtendedDataEntity[] {new ExtendedDataEntity(load(a.getPkValue()), 0, 0)}, false).validate();

        // The finding names the view, the stored level 5 and the computed level 2.
        assertTrue(found.contains("M00210[Organization unit view, 5, 2]"), found.toString());
        // A's view-1 row holds the right level, so nothing is reported for it.
        assertFalse(found.stream().anyMatch(message -> message.startsWith("M00210[Administrative view")), found.toString());
        // The stored level stays wrong, because reporting does not repair it.
        assertEquals(5, row(a.getPkValue(), 15L).getInt("level"));
    }
}
