/*
 * Base of the checks an organization must pass before a change of its state: check() answers the
 * refusal, blank when the org passes.
 */
package kd.bos.org.service.common;

public abstract class AbstractOrgCheckerExecutor {

    protected final long orgId;

    protected AbstractOrgCheckerExecutor(long orgId) {
        this.orgId = orgId;
    }

    public abstract String check();
}
