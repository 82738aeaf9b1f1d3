/*
 * Stand-in for the host platform's metadata store: the runtime metadata of the entity object
 * (bos_entityobject row) of an id, built from that entity's file. Items are the entity, its
 * entries and its fields, with ids "<entity>", "<entity>.<entry>" and "<parent id>.<field>"; an
 * org field carries the relations of its file entry ("orgRelation").
 */
package kd.bos.metadata.dao;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.property.org.OrgRelationItem;
import kd.bos.host.Metadata;
import kd.bos.metadata.entity.BillEntity;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.EntryEntity;
import kd.bos.metadata.entity.businessfield.OrgField;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class MetadataDao {
    private static final ObjectMapper JSON = new ObjectMapper();

    @SuppressWarnings("unchecked")
    public static EntityMetadata readRuntimeMeta(String id, MetaCategory category) {
        DynamicObject entityObject = BusinessDataServiceHelper.loadSingle(Long.parseLong(id), "bos_entityobject");
        // A missing bos_entityobject row and an entity with no file both give null here rather
        // than metadata.
        Map<String, Object> file = entityObject == null ? null : Metadata.file("entity", entityObject.getString("number"));
        if (file == null) {
            return null;
        }
        String entityName = entityObject.getString("number");
        List<EntityItem<?>> items = new ArrayList<>();
        items.add(new BillEntity(entityName, entityName, null));
        addFields(items, entityName, (Map<String, Map<String, Object>>) file.getOrDefault("fields", Collections.emptyMap()));
        ((Map<String, Map<String, Object>>) file.getOrDefault("entries", Collections.emptyMap())).forEach((key, entry) -> {
            items.add(new EntryEntity(entityName + "." + key, key, entityName));
            addFields(items, entityName + "." + key, (Map<String, Map<String, Object>>) entry.get("fields"));
        });
        return new EntityMetadata(items);
    }

    @SuppressWarnings("unchecked")
    private static void addFields(List<EntityItem<?>> items, String parentId, Map<String, Map<String, Object>> fields) {
        fields.forEach((key, field) -> {
            // Only fields typed "org" get their own class in this stub; a field of any other type,
            // or of no type, becomes a plain EntityItem.
            if ("org".equals(field.get("type"))) {
                List<OrgRelationItem> relations = new ArrayList<>();
                for (Object relation : (List<Object>) field.getOrDefault("orgRelation", Collections.emptyList())) {
                    relations.add(JSON.convertValue(relation, OrgRelationItem.class));
                }
                items.add(new OrgField(parentId + "." + key, key, parentId, relations));
            } else {
                items.add(new EntityItem<>(parentId + "." + key, key, parentId));
            }
        });
    }
}
