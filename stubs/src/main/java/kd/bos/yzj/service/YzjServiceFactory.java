/*
 * Stand-in for the remote directory's service factory: services over the in-memory directory.
 */
package kd.bos.yzj.service;

import kd.bos.yzj.config.YzjConfigServiceHelper;
import kd.bos.yzj.interfaces.IYzjOrgService;
import kd.bos.yzj.interfaces.IYzjPartnerService;
import kd.bos.yzj.interfaces.IYzjUserService;
import kd.bos.yzj.model.YzjConfig;

public class YzjServiceFactory {
    public static IYzjOrgService getOrgService() {
        return getOrgService(YzjConfigServiceHelper.getConfig());
    }

    public static IYzjOrgService getOrgService(YzjConfig config) {
        return new YzjOrgService(config);
    }

    public static IYzjUserService getUserService(YzjConfig config) {
        return new YzjUserService();
    }

    public static IYzjPartnerService getPartnerService(YzjConfig config) {
        return new YzjPartnerService();
    }
}
