/*
 * Tests saving the org configuration with a new full-name separator. The setup starts the host and
 * stores org A, named org-A, under the root in views 1 and 15. saveConfig loads config record 1,
 * sets multiroot and fullnamesep, and runs the save operation on it. An accepted separator
 * rewrites the stored full names in each view. A refused value leaves them joined with the default
 * "_".
 */
package kd.bos.org.opplugin.config;

import static kd.bos.org.OrgTestData.ROOT_ORG_ID;
import static kd.bos.org.OrgTestData.messages;
import static kd.bos.org.OrgTestData.newOrg;
import static kd.bos.org.OrgTestData.row;
import static kd.bos.org.OrgTestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Host;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

class OrgConfigSaveOpValidatorTest {

    private DynamicObject a;

    @BeforeEach
    void start() {
        Host.start();
        a = newOrg("A", ROOT_ORG_ID, 1L, 15L);
        a.set("name", "org-A");
        assertTrue(save(a).isSuccess());
    }

    /**
     * Runs the full save operation rather than a direct store, so the config validators see the
     * change; the returned result carries any refusals.
     */
    private static OperationResult saveConfig(boolean multiRoot, String fullNameSep) {
        DynamicObject config = BusinessDataServiceHelper.loadSingle(1L, "bos_org_config");
        config.set("multiroot", multiRoot);
        config.set("fullnamesep", fullNameSep);
        return OperationServiceHelper.executeOperate("save", "bos_org_config", new DynamicObject[] {config}, OperateOption.create());
    }

    @Test
    void aNewSeparatorRewritesEveryFullName() {
        assertTrue(saveConfig(false, "/").isSuccess());

        // Both of A's views hold the new separator, so the rewrite is not limited to one view.
        assertEquals("Root organization/org-A", row(a.getPkValue(), 15L).getString("fullname"));
        assertEquals("Root organization/org-A", row(a.getPkValue(), 1L).getString("fullname"));
        assertEquals("/", BusinessDataServiceHelper.loadSingle(1L, "bos_org_config").getString("fullnamesep"));
    }

    @Test
    void eachRuleRefusesTheConfigAndLeavesTheFullNames() {
        // The same "/" succeeds in the test above, so this refusal comes from switching multiroot
        // on alone.
        assertEquals(List.of("BosOrgFormplugin_65"), messages(saveConfig(true, "/")));
        assertEquals(List.of("M00001[fullnamesep]"), messages(saveConfig(false, " ")));
        assertEquals(List.of("M00198[!]"), messages(saveConfig(false, "!")));
        // "-" is refused because it already occurs in A's name org-A; the message names A's
        // number, its name and the language.
        assertEquals(List.of("M00196[A, org-A, zh_CN]"), messages(saveConfig(false, "-")));
        // "Root organization" (17 characters) + 990 + "org-A" (5) gives 1012, over the 1000 that
        // the refusal names.
        assertEquals(List.of("M00235[1000, A, org-A]"), messages(saveConfig(false, "=".repeat(990))));
        assertEquals("Root organization_org-A", row(a.getPkValue(), 15L).getString("fullname"));
    }

    @Test
    void aShortFullNameWithManySeparatorsMayOutgrowTheLimit() {
        DynamicObject wide = newOrg("W", ROOT_ORG_ID, 15L);
        wide.set("name", "w".repeat(250));
        assertTrue(save(wide).isSuccess());
        long parentId = ROOT_ORG_ID;
        for (String number : List.of("D1", "D2", "D3", "D4")) {
            DynamicObject deep = newOrg(number, parentId, 15L);
            assertTrue(save(deep).isSuccess());
            parentId = (Long) deep.getPkValue();
        }

        // With a 300-character separator, W's full name is 17 + 300 + 250 = 567, within the limit
        // despite its long name. D4 joins five names with four separators: 17 + 1200 + 24 = 1241.
        // D3 stops at 17 + 900 + 18 = 935, so only D4 is refused.
        assertEquals(List.of("M00235[1000, D4, org D4]"), messages(saveConfig(false, "+".repeat(300))));
    }
}
