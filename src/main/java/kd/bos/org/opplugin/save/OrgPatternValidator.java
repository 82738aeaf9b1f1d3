/*
 * Checks or fills in the org pattern of one org being saved, with rules that depend on the config
 * provider's edition flag. In the simpler branch, a new org without a pattern gets pattern 4 or 1,
 * depending on whether it has a view-15 structure row; loaded orgs are left alone. In the
 * edition-specific branch, a missing pattern is derived from the view-15 parent and a corporate
 * count limit. A given pattern is checked against whether the org is the view-15 root, whether a
 * corporate-type pattern sits directly under that root, and that limit. Errors go to the context's
 * validator handler.
 */
package kd.bos.org.opplugin.save;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.base.utils.msg.OrgMessage;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.org.opplugin.IOrgOpValidatorHandler;
import kd.bos.org.opplugin.model.OrgDataProvider;
import kd.bos.org.opplugin.model.OrgOpContext;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

public class OrgPatternValidator {

    private final OrgOpContext orgOpContext;
    private final IOrgOpValidatorHandler validatorHandler;
    private final ExtendedDataEntity dataEntity;
    /**
     * Structure rows of this org keyed by view id; only key 15 is read, and its viewparent gives
     * the parent org.
     */
    private final Map<Long, DynamicObject> viewStructureMap;

    private final OrgDataProvider dataProvider;

    public OrgPatternValidator(OrgOpContext orgOpContext, ExtendedDataEntity dataEntity, Map<Long, DynamicObject> viewStructureMap) {
        this.orgOpContext = orgOpContext;
        this.dataEntity = dataEntity;
        this.viewStructureMap = viewStructureMap;
        validatorHandler = this.orgOpContext.getValidatorHandler();
        dataProvider = this.orgOpContext.getDataProvider();
    }

    public void validate() {
        if (orgOpContext.getConfigProvider().isGalaxyUltimate()) {
            validateInGalaxy();
        } else {
            validateInCosmic();
        }
    }

    private void validateInCosmic() {
        DynamicObject orgObj = dataEntity.getDataEntity();
        DynamicObject patternObj = orgObj.getDynamicObject("orgpattern");
        if (patternObj == null) {
            // Orgs loaded from the database keep an empty pattern; only new orgs get a default.
            if (orgObj.getDataEntityState().getFromDatabase()) {
                return;
            }
            DynamicObject orgUnitStructObj = viewStructureMap.get(15L);
            final long patternId;
            // With no view-15 row the default is pattern 4; with one it is pattern 1.
            if (orgUnitStructObj == null) {
                patternId = 4L;
            } else {
                patternId = 1L;
            }
            orgObj.set("orgpattern", dataProvider.getPatternObject(patternId, orgObj));
        }
    }

    private void validateInGalaxy() {
        DynamicObject orgObj = dataEntity.getDataEntity();
        DynamicObject patternObj = orgObj.getDynamicObject("orgpattern");
        if (patternObj == null) {
            if (orgObj.getDataEntityState().getFromDatabase()) {
                return;
            }
            setDefaultInGalaxy(orgObj);
        } else {
            // A blank result means the pattern passed; anything else is handed to the validator
            // handler for this entity.
            String errorMsg = validateInGalaxy(orgObj, patternObj);
            if (StringUtils.isNotBlank(errorMsg)) {
                validatorHandler.handle(dataEntity, errorMsg);
            }
        }
    }

    /**
     * Decision tree: no view-15 row gives 4; a row without a parent gives 7; a parent that is the
     * view-15 root gives 1 while the corporate count is under the limit, and 4 otherwise; any
     * other parent gives 4. With limit 10 and 9 corporate ids, the org gets 1 and the set grows to
     * 10, so the next such org in the set gets 4.
     */
    private void setDefaultInGalaxy(DynamicObject orgObj) {
        final long patternId;
        DynamicObject orgUnitStructObj = viewStructureMap.get(15L);
        if (orgUnitStructObj == null) {
            patternId = 4L;
        } else {
            DynamicObject parentObj = orgUnitStructObj.getDynamicObject("viewparent");
            if (parentObj == null) {
                patternId = 7L;
            } else {
                long parentId = parentObj.getLong("id");
                if (OrgUnitServiceHelper.isRootOrg(15L, parentId)) {
                    Set<Long> corporateOrgIds = dataProvider.getCorporateOrgIds();
                    if (corporateOrgIds.size() < orgOpContext.getConfigProvider().getCorporateLimitCountOfGalaxy()) {
                        patternId = 1L;
                        // Adding the id to the returned set makes this org count toward the limit
                        // for later checks using that set.
                        corporateOrgIds.add(orgObj.getLong("id"));
                    } else {
                        patternId = 4L;
                    }
                } else {
                    patternId = 4L;
                }
            }
        }
        orgObj.set("orgpattern", dataProvider.getPatternObject(patternId, orgObj));
    }

    /**
     * Root orgs of view 15 must use pattern 7 or 8, and non-root orgs must not. A corporate-type
     * pattern (patterntype "1") directly under the view-15 root is rejected. Surviving
     * corporate-type patterns then face the count limit; a blank string means valid.
     */
    private String validateInGalaxy(DynamicObject orgObj, DynamicObject patternObj) {
        long orgPatternId = patternObj.getLong("id");
        String patternType = patternObj.getString("patterntype");
        boolean isCorporateType = "1".equals(patternType);
        long orgId = orgObj.getLong("id");
        if (OrgUnitServiceHelper.isRootOrg(15L, orgId)) {
            if (7L != orgPatternId && 8L != orgPatternId) {
                return OrgMessage.getMessage("M00148", new Object[]{orgObj.getString("name")});
            }
        } else {
            if (7L == orgPatternId || 8L == orgPatternId) {
                return OrgMessage.getMessage("M00149", new Object[]{orgObj.getString("name")});
            }
            if (isCorporateType) {
                DynamicObject orgUnitStructObj = viewStructureMap.get(15L);
                if (orgUnitStructObj == null) {
                    // Without a view-15 row there is no parent to check, and the method returns
                    // before the count limit is applied.
                    return "";
                }
                DynamicObject parentObj = orgUnitStructObj.getDynamicObject("viewparent");
                if (parentObj != null && OrgUnitServiceHelper.isRootOrg(15L, parentObj.getLong("id"))) {
                    return OrgMessage.getMessage("M00150", new Object[]{orgObj.getString("name")});
                }
            }
        }
        if (isCorporateType) {
            return validateCorporateLimitCountInGalaxy(orgObj);
        }
        return "";
    }

    private String validateCorporateLimitCountInGalaxy(DynamicObject orgObj) {
        // Works on a copy and removes this org's own id, so re-saving an existing corporate org
        // does not count against itself. With limit 5 and 6 other corporate orgs, 6 >= 5 yields
        // M00152 with 5 and 6 - 5 + 1 = 2.
        Set<Long> corporateOrgIds = new HashSet<>(dataProvider.getCorporateOrgIds());
        corporateOrgIds.remove(orgObj.getLong("id"));
        int corporateOrgCount = corporateOrgIds.size();
        Integer corporateLimitCount = orgOpContext.getConfigProvider().getCorporateLimitCountOfGalaxy();
        if (corporateOrgCount >= corporateLimitCount) {
            return OrgMessage.getMessage("M00152", new Object[]{corporateLimitCount, corporateOrgCount - corporateLimitCount + 1});
        }
        return "";
    }
}
