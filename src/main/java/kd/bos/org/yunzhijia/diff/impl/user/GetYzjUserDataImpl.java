/*
 * Collects user data from the user service in four calls made in sequence: all users, charges,
 * part-time jobs and superiors. It stops at the first failed call and returns the inherited error
 * map instead. After that, any record whose jobTitle holds comma-separated titles keeps only the
 * first title. Each remaining title becomes a new part-time job record, and these records are put
 * in front of the fetched "yzj_userpartjob" list. The results are stored under "yzj_user",
 * "yzj_orgadmin", "yzj_userpartjob" and "yzj_superior".
 */
package kd.bos.org.yunzhijia.diff.impl.user;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.org.yunzhijia.diff.impl.GetYzjDataImpl;
import kd.bos.yzj.interfaces.IYzjUserService;
import kd.bos.yzj.model.YzjConfig;
import kd.bos.yzj.model.YzjData;
import kd.bos.yzj.service.YzjServiceFactory;

public class GetYzjUserDataImpl extends GetYzjDataImpl {

    public GetYzjUserDataImpl() {

    }


    public GetYzjUserDataImpl(YzjConfig yzjConfig) {
        super(yzjConfig);
    }

    @Override
    public Map<String, Object> getBizData() {

        Map<String, Object> yzjDataMap = new HashMap<>(8);

        IYzjUserService yzjService = YzjServiceFactory.getUserService(yzjConfig);

        YzjData yzjData = yzjService.getAll();
        // Any failure throws away the lists already collected, so a caller gets either all four
        // lists or only the error map.
        if(!yzjData.isSuccess()) {
            return getErrorDataMap(yzjData);
        }

        yzjDataMap.put("yzj_user", yzjData.getDataList());

        yzjData = yzjService.getAllCharge();
        if(!yzjData.isSuccess()) {
            return getErrorDataMap(yzjData);
        }
        yzjDataMap.put("yzj_orgadmin", yzjData.getDataList());

        yzjData = yzjService.getAllPartJob();
        if(!yzjData.isSuccess()) {
            return getErrorDataMap(yzjData);
        }
        yzjDataMap.put("yzj_userpartjob", yzjData.getDataList());

        yzjData = yzjService.getAllSuperior();
        if(!yzjData.isSuccess()) {
            return getErrorDataMap(yzjData);
        }
        yzjDataMap.put("yzj_superior", yzjData.getDataList());

        List<Map<String, Object>> userOrgJobList = new ArrayList<>();
        // Splitting edits the records inside the map in place. User records are handled before
        // part-time records, so extras split from main jobs come first in userOrgJobList.
        splitJobTitle((List<Map<String, Object>>)yzjDataMap.get("yzj_user"), userOrgJobList);
        //分割后兼职岗位
        splitJobTitle((List<Map<String, Object>>)yzjDataMap.get("yzj_userpartjob"), userOrgJobList);
        //将人员的主职分割后的兼职岗位合并到兼职岗位集合【yzj_userpartjob】中
        mergedPartJobs(yzjDataMap, userOrgJobList);

        return yzjDataMap;
    }

    private void mergedPartJobs(Map<String, Object> yzjDataMap, List<Map<String, Object>> userOrgJobList) {

        // If no title was split, the fetched part-time list stays in the map untouched.
        if(userOrgJobList.isEmpty()) {
            return;
        }

        List<Map<String, Object>> partJobList = (List<Map<String, Object>>)yzjDataMap.get("yzj_userpartjob");
        // The map entry is replaced by the combined list, with split extras first and fetched
        // part-time jobs after. For example, a user with jobTitle "Manager,Engineer" keeps
        // "Manager", and a new "Engineer" record comes before the fetched ones.
        userOrgJobList.addAll(partJobList);
        yzjDataMap.put("yzj_userpartjob", userOrgJobList);
    }


    /**
     * 拆分包含多个岗位的记录，其余岗位作为兼职岗位加入集合
     * @param dataList 人员岗位数据
     * @param userOrgJobList 拆分出的兼职岗位集合
     */
    private void splitJobTitle(List<Map<String, Object>> dataList, List<Map<String, Object>> userOrgJobList) {
        // A null list, such as a missing map entry, is skipped without error.
        if(dataList == null)
            return;

        for(Map<String, Object> record : dataList) {
            Object jobTitleObj = record.get("jobTitle");
            if(jobTitleObj == null) {
                continue;
            }
            String jobTitle = jobTitleObj.toString();
            //判断是否包含多个岗位
            if(!jobTitle.contains(",")) {
                continue;
            }

            // String.split drops trailing empty pieces, so "A,B," gives two titles. A leading or
            // inner empty piece, as in ",A" or "A,,B", still gives an empty title.
            String[] parts = jobTitle.split(",");
            record.put("jobTitle", parts[0]);       //更新原始值为第一个岗位
            //添加其余兼职岗位数据
            Object openId = record.get("openId");
            Object orgId = record.get("orgId");
            Object weights = record.get("weights");
            // Each extra record copies only openId, orgId and weights from its source. For
            // example, "A,B,C" leaves "A" on the record and adds two extras with titles "B" and
            // "C".
            for(int i = 1, size = parts.length; i < size; i++) {
                Map<String, Object> extraRecord = new HashMap<>(4);
                extraRecord.put("openId", openId  );
                extraRecord.put("orgId" , orgId   );
                extraRecord.put("jobTitle" , parts[i]);
                // When weights is null it is left out instead of being stored as null.
                if(weights != null)
                    extraRecord.put("weights", weights);

                userOrgJobList.add(extraRecord);
            }
        }
    }
}
