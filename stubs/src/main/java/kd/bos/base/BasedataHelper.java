/*
 * Stand-in for the host platform's base-data helper: creates the registered controllers.
 */
package kd.bos.base;

import java.util.ArrayList;
import java.util.List;

import kd.bos.host.Host;

public class BasedataHelper {
    public static List<IBasedataController> createPlugin(List<String> classNames) {
        List<IBasedataController> controllers = new ArrayList<>();
        for (String className : classNames) {
            controllers.add(Host.instantiate(className));
        }
        return controllers;
    }
}
