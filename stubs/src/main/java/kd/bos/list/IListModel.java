/*
 * Stand-in for the host platform's list model.
 */
package kd.bos.list;

import kd.bos.entity.EntityType;

public interface IListModel {
    EntityType getDataEntityType();
}
