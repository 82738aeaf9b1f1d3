/*
 * Stand-in for the host platform's base-data entity type: the base-data controllers registered on
 * it (the "controllers" of its entity file).
 */
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;

public class BasedataEntityType extends MainEntityType {
    private final List<String> basedataControllers = new ArrayList<>();

    public BasedataEntityType(String name) {
        super(name);
    }

    public List<String> getBasedataControllersProp() {
        return basedataControllers;
    }
}
