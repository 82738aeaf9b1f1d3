/*
 * Keeps full names unique in a view: siblings may not share a name in any language, neither within
 * the batch nor with the stored orgs under the same parent, and an org may not leave a view while
 * orgs of the view still sit under it.
 */
package kd.bos.org.opplugin.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.org.opplugin.IOrgOpValidatorHandler;
import kd.bos.org.opplugin.model.OrgChangeData;
import kd.bos.org.opplugin.model.OrgOpContext;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class OrgFullNameValidator {

    private final OrgOpContext orgOpContext;
    /** Whether the batch is about to be saved, so orgs that already failed need no more checks. */
    private final boolean validateAndSave;
    private final IOrgOpValidatorHandler validatorHandler;

    public OrgFullNameValidator(OrgOpContext orgOpContext, boolean validateAndSave) {
        this.orgOpContext = orgOpContext;
        this.validateAndSave = validateAndSave;
        this.validatorHandler = orgOpContext.getValidatorHandler();
    }

    private String viewName(long viewId) {
        DynamicObject viewObj = orgOpContext.getDataProvider().getViewDynamicObjectMap().get(viewId);
        return viewObj == null ? String.valueOf(viewId) : viewObj.getString("name");
    }

    /**
     * Siblings of the batch: the org's name in each language is recorded under its parent, and a
     * name another org of the batch already holds there is refused.
     */
    public void validate(ExtendedDataEntity dataEntity, long viewId, Map<Long, Map<String, Map<String, List<Long>>>> parentLangNameOrgMap,
            long parentId) {
        DynamicObject orgObj = dataEntity.getDataEntity();
        long id = orgObj.getLong("id");
        ILocaleString name = orgObj.getLocaleString("name");
        if (name == null || validateAndSave && orgOpContext.getErrorIds().contains(id)) {
            return;
        }
        Map<String, Map<String, List<Long>>> langNameOrgMap = parentLangNameOrgMap.computeIfAbsent(parentId, k -> new HashMap<>());
        for (Map.Entry<String, String> entry : name.entrySet()) {
            if (entry.getValue() == null || entry.getValue().isEmpty()) {
                continue;
            }
            List<Long> orgIds = langNameOrgMap.computeIfAbsent(entry.getKey(), k -> new HashMap<>())
                    .computeIfAbsent(entry.getValue(), k -> new ArrayList<>());
            if (!orgIds.isEmpty() && !orgIds.contains(id)) {
                validatorHandler.handle(dataEntity, ResManager.getKDString("OrgFullNameValidator_0", "bos-org-opplugin",
                        viewName(viewId), entry.getValue()));
                return;
            }
            orgIds.add(id);
        }
    }

    /** The candidates by view and parent against the stored orgs under the same parent. */
    public void validate(Map<Long, Map<Long, List<ExtendedDataEntity>>> viewParentOrgMap) {
        Set<Long> batchIds = orgOpContext.getDataEntityMap().keySet();
        for (Map.Entry<Long, Map<Long, List<ExtendedDataEntity>>> viewEntry : viewParentOrgMap.entrySet()) {
            long viewId = viewEntry.getKey();
            for (Map.Entry<Long, List<ExtendedDataEntity>> parentEntry : viewEntry.getValue().entrySet()) {
                QFilter[] filters = {new QFilter("view", "=", viewId), new QFilter("parent", "=", parentEntry.getKey()),
                    new QFilter("org", "not in", batchIds)};
                List<DynamicObject> siblings = QueryServiceHelper.query("bos_org", "id,name", new QFilter[] {
                    new QFilter("id", "in", idsOf(QueryServiceHelper.query("bos_org_structure", "org", filters)))});
                for (ExtendedDataEntity dataEntity : parentEntry.getValue()) {
                    DynamicObject orgObj = dataEntity.getDataEntity();
                    if (validateAndSave && orgOpContext.getErrorIds().contains(orgObj.getLong("id"))) {
                        continue;
                    }
                    for (DynamicObject sibling : siblings) {
                        if (Objects.equals(sibling.getString("name"), orgObj.getString("name"))) {
                            validatorHandler.handle(dataEntity, ResManager.getKDString("OrgFullNameValidator_0", "bos-org-opplugin",
                                    viewName(viewId), orgObj.getString("name")));
                            break;
                        }
                    }
                }
            }
        }
    }

    private static Set<Object> idsOf(List<DynamicObject> rows) {
        Set<Object> ids = new HashSet<>();
        for (DynamicObject row : rows) {
            ids.add(row.get("org"));
        }
        return ids;
    }

    /**
     * An org taken out of a view would leave the orgs under it without a full name: refused while
     * stored orgs of the view that stay there have it as their parent.
     */
    public void validateAfterDelete() {
        Map<Long, ExtendedDataEntity> dataEntityMap = orgOpContext.getDataEntityMap();
        for (Map.Entry<Long, ExtendedDataEntity> entry : dataEntityMap.entrySet()) {
            Map<Long, Map<String, OrgChangeData>> deleted = orgOpContext.getChangeDataProvider().getViewChangeData(entry.getKey(), "delete");
            for (Long viewId : deleted.keySet()) {
                for (DynamicObject child : QueryServiceHelper.query("bos_org_structure", "org,org.name name", new QFilter[] {
                    new QFilter("view", "=", viewId), new QFilter("parent", "=", entry.getKey())})) {
                    OrgChangeData parentChange = orgOpContext.getChangeDataProvider().getStructureProperty(child.getLong("org"), viewId,
                            "viewparent");
                    boolean leaves = orgOpContext.getChangeDataProvider().getViewChangeData(child.getLong("org"), "delete").containsKey(viewId)
                            || parentChange != null && !Objects.equals(parentChange.getNewValue(), entry.getKey());
                    if (!leaves) {
                        validatorHandler.handle(entry.getValue(), ResManager.getKDString("OrgFullNameValidator_1", "bos-org-opplugin",
                                viewName(viewId), child.getString("name")));
                        break;
                    }
                }
            }
        }
    }
}
