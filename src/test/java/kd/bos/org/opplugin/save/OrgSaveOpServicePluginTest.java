/*
 * Tests that saving orgs derives their tree fields in each view. The setup saves A under the root,
 * B and C under A, and D under B in views 1 and 15, each parent before its child. Long numbers
 * join numbers with "!", full names join names with "_", and level counts from the root at 1.
 * isleaf turns false once a child exists. A rename reaches the descendants' rows, while a move in
 * one view changes only that view's rows.
 */
package kd.bos.org.opplugin.save;

import static kd.bos.org.OrgTestData.ROOT_ORG_ID;
import static kd.bos.org.OrgTestData.newOrg;
import static kd.bos.org.OrgTestData.row;
import static kd.bos.org.OrgTestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class OrgSaveOpServicePluginTest {

    private DynamicObject a;
    private DynamicObject b;
    private DynamicObject c;
    private DynamicObject d;

    /** A under the root, B and C under A, D under B, in views 1 and 15. */
    @BeforeEach
    void saveTree() {
        Host.start();
        a = newOrg("A", ROOT_ORG_ID, 1L, 15L);
        assertTrue(save(a).isSuccess());
        b = newOrg("B", (Long) a.getPkValue(), 1L, 15L);
        c = newOrg("C", (Long) a.getPkValue(), 1L, 15L);
        // B and C go in one batch; both need only A, which is already stored.
        assertTrue(save(b, c).isSuccess());
        d = newOrg("D", (Long) b.getPkValue(), 1L, 15L);
        assertTrue(save(d).isSuccess());
    }

    @Test
    void newOrgsGetLongNumberFullNameLevelAndLeafFromTheirParents() {
        for (long view : new long[] {1L, 15L}) {
            DynamicObject row = row(d.getPkValue(), view);
            assertEquals("ROOT!A!B!D", row.getString("longnumber"));
            assertEquals("Root organization_org A_org B_org D", row.getString("fullname"));
            // Root 1, A 2, B 3, D 4.
            assertEquals(4, row.getInt("level"));
            assertTrue(row.getBoolean("isleaf"));
            assertFalse(row(b.getPkValue(), view).getBoolean("isleaf"));
            // The root stops being a leaf once A is under it.
            assertFalse(row(ROOT_ORG_ID, view).getBoolean("isleaf"));
        }
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(d.getPkValue(), "bos_org");
        assertTrue(stored.getBoolean("isbizorg"));
        assertTrue(stored.getBoolean("fisadministrative"));
    }

    @Test
    void renameAndMoveReachTheDescendants() {
        DynamicObject storedB = BusinessDataServiceHelper.loadSingle(b.getPkValue(), "bos_org");
        storedB.set("number", "BB");
        storedB.set("name", "Bee");
        assertTrue(save(storedB).isSuccess());
        // The new number BB reaches D's long number without D being saved.
        assertEquals("ROOT!A!BB!D", row(d.getPkValue(), 15L).getString("longnumber"));
        // The new name replaces B's part of D's full name, so the full name is built from names,
        // not numbers.
        assertEquals("Root organization_org A_Bee_org D", row(d.getPkValue(), 1L).getString("fullname"));

        // B moves under C in view 1 only: D follows it there and keeps its view-15 place.
        storedB = BusinessDataServiceHelper.loadSingle(b.getPkValue(), "bos_org");
        storedB.getDynamicObjectCollection("structure").get(0).set("viewparent", BusinessDataServiceHelper.loadSingle(c.getPkValue(), "bos_org"));
        assertTrue(save(storedB).isSuccess());
        assertEquals("ROOT!A!C!BB!D", row(d.getPkValue(), 1L).getString("longnumber"));
        // D now sits at root 1, A 2, C 3, BB 4, D 5.
        assertEquals(5, row(d.getPkValue(), 1L).getInt("level"));
        assertEquals("ROOT!A!BB!D", row(d.getPkValue(), 15L).getString("longnumber"));
        // C becomes a parent only in view 1, where B moved.
        assertFalse(row(c.getPkValue(), 1L).getBoolean("isleaf"));
        assertTrue(row(c.getPkValue(), 15L).getBoolean("isleaf"));
    }
}
