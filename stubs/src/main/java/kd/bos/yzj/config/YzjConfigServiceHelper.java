/*
 * Stand-in for the remote directory's configuration service: one in-process configuration,
 * disabled until someone sets it.
 */
package kd.bos.yzj.config;

import kd.bos.yzj.model.YzjConfig;

public class YzjConfigServiceHelper {
    private static YzjConfig config = new YzjConfig();

    public static YzjConfig getParameterConfig() {
        return config;
    }

    /** A copy of the configuration, for a task to adjust. */
    public static YzjConfig getConfig() {
        return config.copy();
    }

    public static void setParameterConfig(YzjConfig newConfig) {
        config = newConfig;
    }
}
