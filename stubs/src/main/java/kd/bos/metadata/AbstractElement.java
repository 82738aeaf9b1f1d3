/*
 * Stand-in for the host platform's metadata element: id, key, name and parent element.
 */
package kd.bos.metadata;

import kd.bos.dataentity.entity.LocaleString;

public abstract class AbstractElement {
    private final String id;
    private final String key;
    private final String parentId;

    protected AbstractElement(String id, String key, String parentId) {
        this.id = id;
        this.key = key;
        this.parentId = parentId;
    }

    public String getId() {
        return id;
    }

    public String getKey() {
        return key;
    }

    public String getParentId() {
        return parentId;
    }

    /** The stand-in holds no display texts: an element is named by its key. */
    public LocaleString getName() {
        return new LocaleString(key);
    }
}
