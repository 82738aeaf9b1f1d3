/*
 * Stand-in for the remote directory's user service over the directory file's records.
 */
package kd.bos.yzj.service;

import kd.bos.yzj.interfaces.IYzjUserService;
import kd.bos.yzj.model.YzjData;

public class YzjUserService implements IYzjUserService {
    @Override
    public YzjData getAll() {
        return YzjDirectoryData.read("users", record -> true);
    }

    @Override
    public YzjData getAllCharge() {
        return YzjDirectoryData.read("charges", record -> true);
    }

    @Override
    public YzjData getAllPartJob() {
        return YzjDirectoryData.read("partjobs", record -> true);
    }

    @Override
    public YzjData getAllSuperior() {
        return YzjDirectoryData.read("superiors", record -> true);
    }
}
