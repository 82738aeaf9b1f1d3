/*
 * The host stand-in's entry: start() lays the store anew from the entity files, loads the preset
 * rows, empties the remote directory (disabled), lets administrators govern every org and unsets
 * the org sort schema and the edition flag; open() opens a form or list as the platform
 * would, with its registered plugins.
 */
package kd.bos.host;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.yzj.config.YzjConfigServiceHelper;
import kd.bos.yzj.model.YzjConfig;
import kd.bos.yzj.service.YzjOrgService;

public final class Host {
    private Host() {
    }

    public static void start() {
        Store.reset();
        YzjOrgService.reset();
        PermissionServiceHelper.setAdminChargeOrgs(null);
        OrgUnitServiceHelper.setOrgSortSchema(null);
        OrgUnitServiceHelper.setGalaxyUltimate(false);
        YzjConfigServiceHelper.setParameterConfig(new YzjConfig());
        // Preset rows go straight into Store.save, so no operation plugin or validator registered
        // in the entity file runs for them.
        for (String entityName : Metadata.names("data")) {
            for (Map<String, Object> row : rows(Metadata.file("data", entityName).get("rows"))) {
                Store.save(fill(new DynamicObject(Metadata.entity(entityName)), row));
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> rows(Object rows) {
        return rows == null ? Collections.emptyList() : (List<Map<String, Object>>) rows;
    }

    private static DynamicObject fill(DynamicObject object, Map<String, Object> row) {
        DynamicObjectType type = object.getDataEntityType();
        row.forEach((key, value) -> {
            DynamicProperty property = type.getProperty(key);
            if (property != null && property.isEntry()) {
                DynamicObjectCollection entryRows = object.getDynamicObjectCollection(key);
                for (Map<String, Object> entryRow : rows(value)) {
                    fill(entryRows.addNew(), entryRow);
                }
            } else {
                // Jackson reads a whole JSON number that fits as an Integer, so each such value is
                // widened to Long unless its property is typed int. A value whose key has no
                // property is set unchanged.
                object.set(key, value instanceof Integer && property != null && !"int".equals(property.getType())
                        ? Long.valueOf((Integer) value) : value);
            }
        });
        return object;
    }

    /** Opens the form of the parameter's form id; a list opens its form file or <billFormId>_list. */
    public static FormView open(FormShowParameter parameter) {
        return open(parameter, null);
    }

    static FormView open(FormShowParameter parameter, FormView parent) {
        Map<String, Object> form = parameter.getFormId() == null ? null : Metadata.file("form", parameter.getFormId());
        FormView view;
        if (parent != null) {
            parameter.setParentPageId(parent.getPageId());
        }
        if (parameter instanceof ListShowParameter) {
            ListShowParameter list = (ListShowParameter) parameter;
            if (form == null) {
                form = Metadata.file("form", list.getBillFormId() + "_list");
            }
            view = new ListView(list, form == null ? Map.of("entity", list.getBillFormId()) : form, parent);
        } else {
            if (form == null) {
                form = Metadata.file("entity", parameter.getFormId()) == null ? Map.of() : Map.of("entity", parameter.getFormId());
            }
            view = new FormView(parameter, form, parent);
        }
        view.open();
        return view;
    }

    @SuppressWarnings("unchecked")
    public static <T> T instantiate(String className) {
        try {
            return (T) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + className, e);
        }
    }
}
