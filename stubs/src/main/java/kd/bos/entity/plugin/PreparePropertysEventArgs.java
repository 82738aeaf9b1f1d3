/*
 * Stand-in for the host platform's event that names the fields an operation loads. The stand-in
 * loads every field, so the list is only kept.
 */
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

public class PreparePropertysEventArgs {
    private final List<String> fieldKeys = new ArrayList<>();

    public List<String> getFieldKeys() {
        return fieldKeys;
    }
}
