/*
 * The checks an admin org must pass before it is frozen, beyond those of the freeze validator
 * (root, already frozen, subordinates). This code has none, so every org passes.
 */
package kd.bos.org.service.common;

public class OrgFreezeCheckerExecutor extends AbstractOrgCheckerExecutor {

    public OrgFreezeCheckerExecutor(long orgId) {
        super(orgId);
    }

    @Override
    public String check() {
        return "";
    }
}
