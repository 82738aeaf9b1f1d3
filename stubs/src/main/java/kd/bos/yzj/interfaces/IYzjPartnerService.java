/*
 * Stand-in for the remote directory's partner (supplier) service.
 */
package kd.bos.yzj.interfaces;

import kd.bos.yzj.model.YzjData;

public interface IYzjPartnerService {
    YzjData getAll();

    YzjData getChargeById(String code);

    YzjData getContactById(String code);
}
