/*
 * Tests how the org controller filter turns list show parameters into the set of org ids a list
 * may show, over a fixed tree with A and X under the root and B under A. Each case builds a list
 * parameter, wraps it in a filter and reads getOrgIdFilterSet. A null result means no restriction,
 * and an empty set means no org passes. Later cases add a page cache to show when a computed set
 * is reused and when it is computed again.
 */
package kd.bos.org.controller.filter;

import static kd.bos.org.OrgTestData.ROOT_ORG_ID;
import static kd.bos.org.OrgTestData.newOrg;
import static kd.bos.org.OrgTestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class OrgControllerFilterTest {

    private DynamicObject a;
    private DynamicObject b;
    private DynamicObject x;

    @BeforeEach
    void start() {
        Host.start();
        a = newOrg("A", ROOT_ORG_ID, 1L, 15L);
        x = newOrg("X", ROOT_ORG_ID, 1L, 15L);
        assertTrue(save(a, x).isSuccess());
        b = newOrg("B", (Long) a.getPkValue(), 1L, 15L);
        assertTrue(save(b).isSuccess());
    }

    /**
     * Every filter in these tests uses view scheme 15, the view all three orgs are saved in, and
     * the case-specific parameters are set after it.
     */
    private static ListShowParameter list(Map<String, Object> params) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setCustomParam("orgViewSchemeNumber", "15");
        parameter.setCustomParams(params);
        return parameter;
    }

    @Test
    void theRootSubtreeTheStructureFilterAndTheRangeAreIntersected() {
        // The subtree of A is A and B, so X, which sits beside A under the root, is left out.
        assertEquals(Set.of(a.getPkValue(), b.getPkValue()), new OrgControllerFilter(list(Map.of("rootId", a.getPkValue()))).getOrgIdFilterSet());

        // Below the root, A is at level 2 and B at level 3, so the level filter keeps A alone.
        String levelTwo = new QFilter("level", "=", 2).toSerializedString();
        assertEquals(Set.of(a.getPkValue()), new OrgControllerFilter(list(Map.of("rootId", a.getPkValue(), "structureFilter", levelTwo)))
                .getOrgIdFilterSet());
        // The range names B and X, but only B lies in A's subtree, so the intersection is just B.
        assertEquals(Set.of(b.getPkValue()), new OrgControllerFilter(list(Map.of("rootId", a.getPkValue(), "range", List.of(b.getPkValue(),
                x.getPkValue())))).getOrgIdFilterSet());
    }

    @Test
    void noRestrictionIsNullAndNoOrgIsEmpty() {
        assertNull(new OrgControllerFilter(list(Map.of())).getOrgIdFilterSet());
        // X is outside A's subtree, so the range leaves nothing, and the result is an empty set,
        // not null.
        assertTrue(new OrgControllerFilter(list(Map.of("rootId", a.getPkValue(), "range", List.of(x.getPkValue())))).getOrgIdFilterSet().isEmpty());
    }

    @Test
    void theSetIsCachedInThePageUntilTheParametersChange() {
        PageCache pageCache = new PageCache("page-under-test");
        assertEquals(2, new OrgControllerFilter(list(Map.of("rootId", a.getPkValue())), pageCache).getOrgIdFilterSet().size());
        // C is saved under B after the first read, so a fresh read of A's subtree would now count
        // three orgs.
        DynamicObject c = newOrg("C", (Long) b.getPkValue(), 1L, 15L);
        assertTrue(save(c).isSuccess());

        // With the same parameters and the same cache, the stored set of 2 comes back although C
        // exists. Adding isOrgBaseAdmin changes the parameters and forces a new read that counts
        // A, B and C.
        assertEquals(2, new OrgControllerFilter(list(Map.of("rootId", a.getPkValue())), pageCache).getOrgIdFilterSet().size());
        assertEquals(3, new OrgControllerFilter(list(Map.of("rootId", a.getPkValue(), "isOrgBaseAdmin", true)), pageCache)
                .getOrgIdFilterSet().size());

        // Each view keeps the parameters of its own entry; ids read back from the page stay Long.
        assertEquals(Set.of(x.getPkValue()), new OrgControllerFilter(list(Map.of("rootId", x.getPkValue())), pageCache, "01").getOrgIdFilterSet());
        assertEquals(Set.of(x.getPkValue()), new OrgControllerFilter(list(Map.of("rootId", x.getPkValue())), pageCache).getOrgIdFilterSet());
        for (int construction = 0; construction < 2; construction++) {
            // The second pass reads the set the first pass stored in the page, and contains with
            // the Long root id only holds if the stored ids come back as Long.
            assertTrue(new OrgControllerFilter(list(Map.of("rootId", ROOT_ORG_ID)), pageCache).getOrgIdFilterSet().contains(ROOT_ORG_ID));
        }
    }

    @Test
    void anOrgRelationKeepsTheRelatedOrgsOnly() {
        DynamicObject type = BusinessDataServiceHelper.newDynamicObject("bos_org_typerelation");
        type.set("number", "T01");
        SaveServiceHelper.save(new DynamicObject[] {type});
        DynamicObject relation = BusinessDataServiceHelper.newDynamicObject("bos_org_orgrelation");
        relation.set("typerelation", type);
        relation.set("fromorg", x);
        relation.set("toorg", b);
        SaveServiceHelper.save(new DynamicObject[] {relation});

        // The relation runs from X to B, so asking for the toorg side of X's T01 relations yields
        // B, which also lies in A's subtree.
        Map<String, Object> orgRelation = Map.of("type", "T01", "direct", "toorg", "orgpkid", x.getPkValue());
        assertEquals(Set.of(b.getPkValue()), new OrgControllerFilter(list(Map.of("rootId", a.getPkValue(), "orgRelation", orgRelation)))
                .getOrgIdFilterSet());
    }
}
