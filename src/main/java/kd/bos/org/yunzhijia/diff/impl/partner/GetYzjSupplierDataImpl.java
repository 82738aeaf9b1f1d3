/*
 * Fetches every supplier from the partner service, then calls the service twice more for each
 * supplier, once for its charge records and once for its contact records. The results go into
 * three lists under "yzj_supplier", "yzj_supplier_charge" and "yzj_supplier_contact". Only a
 * failed first fetch stops the work and returns the inherited error map. A failed lookup for one
 * supplier is skipped without any report.
 */
package kd.bos.org.yunzhijia.diff.impl.partner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.org.utils.Utils;
import kd.bos.org.yunzhijia.diff.impl.GetYzjDataImpl;
import kd.bos.yzj.interfaces.IYzjPartnerService;
import kd.bos.yzj.model.YzjConfig;
import kd.bos.yzj.model.YzjData;
import kd.bos.yzj.service.YzjServiceFactory;

public class GetYzjSupplierDataImpl extends GetYzjDataImpl {

    public GetYzjSupplierDataImpl() {

    }


    public GetYzjSupplierDataImpl(YzjConfig yzjConfig) {
        super(yzjConfig);
    }

    @Override
    public Map<String, Object> getBizData() {

        Map<String, Object> yzjDataMap = new HashMap<>(8);

        IYzjPartnerService yzjService = YzjServiceFactory.getPartnerService(yzjConfig);

        YzjData yzjData = yzjService.getAll();
        // Only a failure of the full supplier fetch aborts. In that case the caller gets whatever
        // map getErrorDataMap builds, and none of the data keys.
        if(!yzjData.isSuccess()) {
            return getErrorDataMap(yzjData);
        }

        parseData(yzjService, yzjData, yzjDataMap);
        return yzjDataMap;
    }

    /**
     * 解析供应商数据，并逐个查询每个供应商的负责人和联系人
     * @param yzjService 伙伴服务
     * @param yzjData 供应商数据
     * @param yzjDataMap 解析结果
     */
    private void parseData(IYzjPartnerService yzjService, YzjData yzjData, Map<String, Object> yzjDataMap) {

        List<Map<String, Object>> partnerList = yzjData.getDataList();
        yzjDataMap.put("yzj_supplier", partnerList);

        List<Map<String, Object>> partnerChargeList = new ArrayList<>();
        List<Map<String, Object>> partnerContactList = new ArrayList<>();
        if(Utils.isListNotEmpty(partnerList)) {

            for(Map<String, Object> partnerMap : partnerList) {
                // String.valueOf turns a missing code into the text "null". That text is still
                // sent to both per-supplier lookups.
                String code = String.valueOf(partnerMap.get("code"));
                yzjData = yzjService.getChargeById(code);
                // A failed charge or contact lookup drops only that supplier's rows, and the loop
                // goes on. With N suppliers this makes 2N extra service calls in sequence.
                if(yzjData.isSuccess()) {
                    partnerChargeList.addAll(yzjData.getDataList());
                }

                yzjData = yzjService.getContactById(code);
                if(yzjData.isSuccess()) {
                    partnerContactList.addAll(yzjData.getDataList());
                }
            }

        }

        // Both lists are always stored, empty when there are no suppliers, so a successful result
        // always carries all three keys.
        yzjDataMap.put("yzj_supplier_charge", partnerChargeList);
        yzjDataMap.put("yzj_supplier_contact", partnerContactList);
    }
}
