/*
 * Stand-in for the host platform's main entity type, built from the project's entity files.
 */
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

public class MainEntityType extends EntityType {
    public MainEntityType(String name) {
        super(name);
    }

    public LocaleString getDisplayName() {
        return new LocaleString(getName());
    }
}
