/*
 * The orgs an org relation yields for a picker: the custom parameter orgRelation names the
 * relation type (number), the direction the picked field takes in it (direct) and the org already
 * chosen (orgpkid). With the direction "fromorg" the picked org is on the relation's from side, so
 * the candidates are the from orgs of the relations to the chosen org; otherwise they are the to
 * orgs of the relations from it (bos_org_orgrelation). Empty means no restriction.
 */
package kd.bos.org.controller.filter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class OrgRelationFilter {

    private final ListShowParameter listShowParameter;

    public OrgRelationFilter(ListShowParameter listShowParameter) {
        this.listShowParameter = listShowParameter;
    }

    @SuppressWarnings("unchecked")
    public List<Long> getOrgIds() {
        List<Long> orgIds = new ArrayList<>();
        Map<String, Object> relation = listShowParameter.getCustomParam("orgRelation");
        if (relation == null || relation.get("orgpkid") == null) {
            return orgIds;
        }
        boolean pickedIsFrom = "fromorg".equals(relation.get("direct"));
        String knownSide = pickedIsFrom ? "toorg" : "fromorg";
        String pickedSide = pickedIsFrom ? "fromorg" : "toorg";
        for (DynamicObject row : QueryServiceHelper.query("bos_org_orgrelation", pickedSide, new QFilter[] {
            new QFilter("typerelation.number", "=", relation.get("type")), new QFilter(knownSide, "=", relation.get("orgpkid"))})) {
            orgIds.add(row.getLong(pickedSide));
        }
        return orgIds;
    }
}
