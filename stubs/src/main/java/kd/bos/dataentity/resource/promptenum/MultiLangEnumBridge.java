/*
 * Stand-in for the host platform's multi-language enum label: answers its resource key.
 */
package kd.bos.dataentity.resource.promptenum;

import kd.bos.dataentity.resource.ResManager;

public class MultiLangEnumBridge {
    private final String key;
    private final String project;

    public MultiLangEnumBridge(String description, String key, String project) {
        this.key = key;
        this.project = project;
    }

    public String loadKDString() {
        return ResManager.getKDString(key, project);
    }
}
