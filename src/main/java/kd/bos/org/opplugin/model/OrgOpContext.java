/*
 * What the plug-ins and checks of one organization operation share: its providers, the handler
 * that receives each failure, the orgs of the batch by id, the ids that failed, and the batch
 * sorted per view by OrgSorter (entries with id, parentId, structure, structure.viewparent and
 * children).
 */
package kd.bos.org.opplugin.model;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.org.opplugin.IOrgOpValidatorHandler;

public class OrgOpContext {
    private final String operationKey;
    private final boolean fromAdminOrg;
    private final OrgConfigProvider configProvider = new OrgConfigProvider();
    private final OrgDataProvider dataProvider = new OrgDataProvider();
    private final OrgChangeDataProvider changeDataProvider = new OrgChangeDataProvider();
    private final Map<Long, ExtendedDataEntity> dataEntityMap = new LinkedHashMap<>();
    private final Set<Long> errorIds = new HashSet<>();
    private final Map<Long, Map<Object, Map<String, Object>>> viewSortedOrgMap = new TreeMap<>();
    private IOrgOpValidatorHandler validatorHandler;
    private boolean compared;

    public OrgOpContext(String operationKey, boolean fromAdminOrg) {
        this.operationKey = operationKey;
        this.fromAdminOrg = fromAdminOrg;
    }

    public String getOperationKey() {
        return operationKey;
    }

    /** Whether the operation runs on admin orgs (bos_adminorg) rather than on orgs (bos_org). */
    public boolean isFromAdminOrg() {
        return fromAdminOrg;
    }

    public OrgConfigProvider getConfigProvider() {
        return configProvider;
    }

    public OrgDataProvider getDataProvider() {
        return dataProvider;
    }

    public OrgChangeDataProvider getChangeDataProvider() {
        return changeDataProvider;
    }

    public Map<Long, ExtendedDataEntity> getDataEntityMap() {
        return dataEntityMap;
    }

    public Set<Long> getErrorIds() {
        return errorIds;
    }

    public Map<Long, Map<Object, Map<String, Object>>> getViewSortedOrgMap() {
        return viewSortedOrgMap;
    }

    public IOrgOpValidatorHandler getValidatorHandler() {
        return validatorHandler;
    }

    public void setValidatorHandler(IOrgOpValidatorHandler validatorHandler) {
        this.validatorHandler = validatorHandler;
    }

    /** Whether OrgComparator has recorded this batch's changes. */
    public boolean isCompared() {
        return compared;
    }

    public void setCompared(boolean compared) {
        this.compared = compared;
    }

    /** Views built through the org API skip the org property checks; no such caller is in this code. */
    public boolean isOrgApiBuildView() {
        return false;
    }

    /** Numbers are compared as stored, case included. */
    public boolean isNameCaseInsensitive() {
        return false;
    }
}
