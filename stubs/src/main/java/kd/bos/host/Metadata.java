/*
 * Part of the host stand-in: reads the project's metadata files from the class path.
 * metadata/entity/<name>.json: table, fields (key -> column, type, length, ref, default), entries
 * (key -> table, parent column, fields) and operations (key -> type, plugins, validators); or a
 * base entity whose data it reads, with operations of its own; or a "like" entity whose fields and
 * entries it takes into its own tables (entryTables), adding or changing fields (entryFields).
 * metadata/form/<id>.json: entity or inline model, controls (key -> type), list columns, plugins.
 * metadata/data/<entity>.json: preset rows, loaded on start.
 */
package kd.bos.host;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.TextProp;

public final class Metadata {
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final Map<String, MainEntityType> ENTITIES = new HashMap<>();
    private static final Map<String, Map<String, Object>> FILES = new HashMap<>();

    private Metadata() {
    }

    /** The raw content of metadata/<folder>/<name>.json, or null when there is no such file. */
    @SuppressWarnings("unchecked")
    public static synchronized Map<String, Object> file(String folder, String name) {
        String path = "metadata/" + folder + "/" + name + ".json";
        return FILES.computeIfAbsent(path, p -> {
            try (InputStream in = Metadata.class.getClassLoader().getResourceAsStream(p)) {
                return in == null ? null : JSON.readValue(in, Map.class);
            } catch (IOException e) {
                throw new IllegalStateException("Cannot read " + p, e);
            }
        });
    }

    /** The names of the files in metadata/<folder>, in every class-path root that has it. */
    public static List<String> names(String folder) {
        List<String> names = new ArrayList<>();
        try {
            for (URL url : Collections.list(Metadata.class.getClassLoader().getResources("metadata/" + folder))) {
                for (String file : new File(url.toURI()).list()) {
                    names.add(file.replace(".json", ""));
                }
            }
        } catch (URISyntaxException | IOException e) {
            throw new IllegalStateException(e);
        }
        Collections.sort(names);
        return names;
    }

    @SuppressWarnings("unchecked")
    public static synchronized MainEntityType entity(String name) {
        MainEntityType type = ENTITIES.get(name);
        if (type == null) {
            Map<String, Object> file = file("entity", name);
            if (file == null) {
                throw new IllegalArgumentException("No entity " + name);
            }
            // An entity may read the data of another ("base") under its own operations, or take
            // another's fields ("like") into tables of its own.
            Map<String, Object> spec = file.get("base") != null ? file("entity", (String) file.get("base"))
                    : file.get("like") != null ? like(file("entity", (String) file.get("like")), file) : file;
            BasedataEntityType basedataType = new BasedataEntityType(name);
            basedataType.getBasedataControllersProp().addAll((List<String>) file.getOrDefault("controllers", Collections.emptyList()));
            type = basedataType;
            type.setAlias((String) spec.get("table"));
            build(type, spec);
            ENTITIES.put(name, type);
        }
        return type;
    }

    /** The model of a form: the inline model of the form file, or its entity. */
    @SuppressWarnings("unchecked")
    public static synchronized MainEntityType model(String formId, Map<String, Object> form) {
        if (form.get("model") == null && form.get("entity") != null) {
            return entity((String) form.get("entity"));
        }
        MainEntityType type = new MainEntityType(formId);
        build(type, (Map<String, Object>) form.getOrDefault("model", Collections.emptyMap()));
        return type;
    }

    /** The fields and entries of a base file, with the tables, added and changed fields of a file. */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> like(Map<String, Object> base, Map<String, Object> file) {
        Map<String, Object> spec = new HashMap<>();
        spec.put("table", file.get("table"));
        Map<String, Object> fields = new LinkedHashMap<>((Map<String, Object>) base.get("fields"));
        fields.putAll((Map<String, Object>) file.getOrDefault("fields", Collections.emptyMap()));
        spec.put("fields", fields);
        Map<String, Object> entries = new LinkedHashMap<>();
        ((Map<String, Map<String, Object>>) base.getOrDefault("entries", Collections.emptyMap())).forEach((key, entry) -> {
            Map<String, Object> copy = new HashMap<>(entry);
            copy.put("table", ((Map<String, Object>) file.get("entryTables")).get(key));
            Map<String, Object> entryFields = new LinkedHashMap<>((Map<String, Object>) entry.get("fields"));
            entryFields.putAll(((Map<String, Map<String, Object>>) file.getOrDefault("entryFields", Collections.emptyMap())).getOrDefault(key, Map.of()));
            copy.put("fields", entryFields);
            entries.put(key, copy);
        });
        spec.put("entries", entries);
        return spec;
    }

    @SuppressWarnings("unchecked")
    private static void build(DynamicObjectType type, Map<String, Object> spec) {
        type.addProperty(new DynamicProperty("id", "fid", "long", 0, null));
        Map<String, Map<String, Object>> fields = (Map<String, Map<String, Object>>) spec.getOrDefault("fields", Collections.emptyMap());
        for (Map.Entry<String, Map<String, Object>> field : fields.entrySet()) {
            Map<String, Object> f = field.getValue();
            String column = (String) f.getOrDefault("column", "f" + field.getKey());
            String fieldType = (String) f.getOrDefault("type", "text");
            int length = (Integer) f.getOrDefault("length", 255);
            DynamicProperty property = "text".equals(fieldType) || "multilang".equals(fieldType) ? new TextProp(field.getKey(), column, fieldType, length)
                    : "org".equals(fieldType) ? new OrgProp(field.getKey(), column, (String) f.getOrDefault("ref", "bos_org"))
                    : "basedata".equals(fieldType) ? new BasedataProp(field.getKey(), column, fieldType, (String) f.get("ref"))
                    : new DynamicProperty(field.getKey(), column, fieldType, length, (String) f.get("ref"));
            property.setDefaultValue(f.get("default"));
            type.addProperty(property);
        }
        Map<String, Map<String, Object>> entries = (Map<String, Map<String, Object>>) spec.getOrDefault("entries", Collections.emptyMap());
        for (Map.Entry<String, Map<String, Object>> entry : entries.entrySet()) {
            EntryType itemType = new EntryType(entry.getKey());
            itemType.setAlias((String) entry.getValue().get("table"));
            itemType.setParentColumn((String) entry.getValue().getOrDefault("parent", "fparentid"));
            build(itemType, entry.getValue());
            type.addProperty(new EntryProp(entry.getKey(), itemType));
        }
    }

    /** The operation registration of entity + operation key, or null. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> operation(String entityName, String operationKey) {
        Map<String, Object> file = file("entity", entityName);
        Map<String, Object> operations = file == null ? null : (Map<String, Object>) file.get("operations");
        return operations == null ? null : (Map<String, Object>) operations.get(operationKey);
    }
}
