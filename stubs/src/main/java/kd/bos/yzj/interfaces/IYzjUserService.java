/*
 * Stand-in for the remote directory's user service.
 */
package kd.bos.yzj.interfaces;

import kd.bos.yzj.model.YzjData;

public interface IYzjUserService {
    YzjData getAll();

    YzjData getAllCharge();

    YzjData getAllPartJob();

    YzjData getAllSuperior();
}
