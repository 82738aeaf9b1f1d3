/*
 * The configuration an organization operation runs under: separators, single or multiple roots,
 * the edition, and the remote directory.
 */
package kd.bos.org.opplugin.model;

import kd.bos.org.model.OrgSeparation;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.yzj.config.YzjConfigServiceHelper;
import kd.bos.yzj.model.YzjConfig;

/**
 * Separators and the root mode are read once and then cached per instance; the edition, the
 * corporate limit and the remote configuration are fetched again on every call.
 */
public class OrgConfigProvider {
    private OrgSeparation orgSeparation;
    /**
     * Boxed so that null means not yet read, which is distinct from false.
     */
    private Boolean multiRoot;

    public OrgSeparation getOrgSeparation() {
        if (orgSeparation == null) {
            orgSeparation = OrgUnitServiceHelper.getOrgSeparation();
        }
        return orgSeparation;
    }

    public boolean isMultiRoot() {
        if (multiRoot == null) {
            multiRoot = OrgUnitServiceHelper.getOrgConfig().isMultiRoot();
        }
        return multiRoot;
    }

    public boolean isGalaxyUltimate() {
        return OrgUnitServiceHelper.isGalaxyUltimate();
    }

    public Integer getCorporateLimitCountOfGalaxy() {
        return OrgUnitServiceHelper.getCorporateLimitCountOfGalaxy();
    }

    /**
     * Not cached, so each call reads the parameter anew.
     */
    public YzjConfig getYzjConfig() {
        return YzjConfigServiceHelper.getParameterConfig();
    }
}
