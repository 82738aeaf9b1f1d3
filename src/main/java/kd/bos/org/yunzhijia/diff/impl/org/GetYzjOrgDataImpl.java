/*
 * Fetches the remote directory's departments and arranges them for the org backup: by level from
 * the root (level 1), each with its number (the remote id), level, long number and parent for the
 * root, and a new backup id ("org"); departments whose parent is not in the directory come last.
 * The result holds "levelMap", "parentList" (ids of departments with sub-departments) and
 * "rootName", or the error map of a failed read.
 */
package kd.bos.org.yunzhijia.diff.impl.org;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.org.yunzhijia.diff.impl.GetYzjDataImpl;
import kd.bos.orm.ORM;
import kd.bos.yzj.model.YzjConfig;
import kd.bos.yzj.model.YzjData;
import kd.bos.yzj.service.YzjServiceFactory;

public class GetYzjOrgDataImpl extends GetYzjDataImpl {

    public GetYzjOrgDataImpl(YzjConfig yzjConfig) {
        super(yzjConfig);
    }

    @Override
    public Map<String, Object> getBizData() {
        YzjData yzjData = YzjServiceFactory.getOrgService(yzjConfig).getAll();
        if (!yzjData.isSuccess()) {
            return getErrorDataMap(yzjData);
        }
        List<Map<String, Object>> departments = yzjData.getDataList();
        Map<String, List<Map<String, Object>>> childrenMap = new HashMap<>();
        Map<String, Map<String, Object>> departmentMap = new LinkedHashMap<>();
        Map<String, Object> root = null;
        for (Map<String, Object> department : departments) {
            departmentMap.put(department.get("id").toString(), department);
        }
        for (Map<String, Object> department : departments) {
            Object parentId = department.get("parentId");
            if (StringUtils.isBlank(parentId)) {
                root = department;
            } else {
                childrenMap.computeIfAbsent(parentId.toString(), k -> new ArrayList<>()).add(department);
            }
        }
        TreeMap<Integer, Map<String, Map<String, Object>>> levelMap = new TreeMap<>();
        long[] backupIds = ORM.create().genLongIds("bos_yzj_org", departments.size());
        int idIndex = 0;
        List<Map<String, Object>> level = root == null ? new ArrayList<>() : List.of(root);
        for (int levelNumber = 1; !level.isEmpty(); levelNumber++) {
            List<Map<String, Object>> next = new ArrayList<>();
            for (Map<String, Object> department : level) {
                Map<String, Object> dataMap = dataMap(department, levelNumber, backupIds[idIndex++]);
                levelMap.computeIfAbsent(levelNumber, k -> new LinkedHashMap<>()).put(dataMap.get("id").toString(), dataMap);
                departmentMap.remove(dataMap.get("id").toString());
                next.addAll(childrenMap.getOrDefault(dataMap.get("id").toString(), new ArrayList<>()));
            }
            level = next;
        }
        // What is left hangs under a parent the directory does not hold.
        for (Map<String, Object> department : departmentMap.values()) {
            int levelNumber = levelMap.isEmpty() ? 2 : levelMap.lastKey() + 1;
            levelMap.computeIfAbsent(levelNumber, k -> new LinkedHashMap<>()).put(department.get("id").toString(),
                    dataMap(department, levelNumber, backupIds[idIndex++]));
        }
        Map<String, Object> bizData = new HashMap<>(4);
        bizData.put("success", Boolean.TRUE);
        bizData.put("levelMap", levelMap);
        bizData.put("parentList", new ArrayList<>(childrenMap.keySet()));
        bizData.put("rootName", root == null ? "" : root.get("name"));
        return bizData;
    }

    private static Map<String, Object> dataMap(Map<String, Object> department, int level, long backupId) {
        Map<String, Object> dataMap = new HashMap<>(department);
        dataMap.put("number", department.get("id").toString());
        dataMap.put("level", level);
        dataMap.put("org", backupId);
        if (level == 1) {
            dataMap.put("parent", 0L);
            dataMap.put("longnumber", dataMap.get("number"));
        }
        return dataMap;
    }
}
