/*
 * Stand-in for the remote directory's partner service over the directory file's suppliers.
 */
package kd.bos.yzj.service;

import kd.bos.yzj.interfaces.IYzjPartnerService;
import kd.bos.yzj.model.YzjData;

public class YzjPartnerService implements IYzjPartnerService {
    @Override
    public YzjData getAll() {
        return YzjDirectoryData.read("suppliers", record -> true);
    }

    @Override
    public YzjData getChargeById(String code) {
        return YzjDirectoryData.read("supplierCharges", record -> code.equals(String.valueOf(record.get("code"))));
    }

    @Override
    public YzjData getContactById(String code) {
        return YzjDirectoryData.read("supplierContacts", record -> code.equals(String.valueOf(record.get("code"))));
    }
}
