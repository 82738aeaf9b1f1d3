/*
 * Stand-in for the remote directory: an in-memory tree of departments under one root, which the
 * calls read and change. A department's path ("department") is the names below the root joined
 * by a backslash (the root's is its name); a local full name maps to it by dropping the root's name.
 * getByFullname hands the root's department back to its parameter as two backslashes.
 * reset() loads the departments of the JSON file that the system property "yzj.directory" names:
 * {"name": root name, "departments": [{"id", "parentId" (blank for the root), "name", "weights"}]},
 * and the records YzjDirectoryData reads.
 */
package kd.bos.yzj.service;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.yzj.interfaces.IYzjOrgService;
import kd.bos.yzj.model.YzjConfig;
import kd.bos.yzj.model.YzjData;
import kd.bos.yzj.model.org.YzjOrgParam;

public class YzjOrgService implements IYzjOrgService {
    public static final String ROOT_ID = "yzj-root";
    private static final Map<String, Map<String, Object>> DEPARTMENTS = new LinkedHashMap<>();
    private static int nextId;
    private final YzjConfig config;

    static {
        reset();
    }

    YzjOrgService(YzjConfig config) {
        this.config = config;
    }

    /** Empties the directory down to its root department, then loads the named file's departments. */
    @SuppressWarnings("unchecked")
    public static synchronized void reset() {
        DEPARTMENTS.clear();
        nextId = 0;
        Map<String, Object> root = new HashMap<>();
        root.put("id", ROOT_ID);
        root.put("parentId", "");
        root.put("name", "");
        root.put("weights", 0);
        DEPARTMENTS.put(ROOT_ID, root);
        String file = System.getProperty("yzj.directory");
        YzjDirectoryData.load(null);
        if (file == null) {
            return;
        }
        try {
            Map<String, Object> directory = new ObjectMapper().readValue(new File(file), Map.class);
            root.put("name", directory.get("name"));
            YzjDirectoryData.load(directory);
            for (Map<String, Object> department : (List<Map<String, Object>>) directory.get("departments")) {
                Map<String, Object> copy = new HashMap<>(department);
                copy.put("parentId", String.valueOf(department.getOrDefault("parentId", "")).isEmpty() ? ROOT_ID : department.get("parentId"));
                copy.putIfAbsent("weights", 0);
                DEPARTMENTS.put((String) copy.get("id"), copy);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The departments as rows (id, parentId, name, weights, department). */
    public static synchronized List<Map<String, Object>> departments() {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (String id : DEPARTMENTS.keySet()) {
            rows.add(row(id));
        }
        return rows;
    }

    private static String path(String id) {
        Map<String, Object> department = DEPARTMENTS.get(id);
        if (department == null || ROOT_ID.equals(id)) {
            return "";
        }
        String parentPath = path((String) department.get("parentId"));
        return parentPath.isEmpty() ? (String) department.get("name") : parentPath + "\\" + department.get("name");
    }

    private static Map<String, Object> row(String id) {
        Map<String, Object> row = new HashMap<>(DEPARTMENTS.get(id));
        row.put("department", ROOT_ID.equals(id) ? DEPARTMENTS.get(id).get("name") : path(id));
        return row;
    }

    private static String toDepartment(String fullName) {
        List<String> names = new ArrayList<>(Arrays.asList(fullName.split(Pattern.quote(OrgUnitServiceHelper.getOrgSeparation().getFullNameSep()))));
        names.remove(0);
        return String.join("\\", names);
    }

    private static String findByPath(String department) {
        for (String id : DEPARTMENTS.keySet()) {
            if (path(id).equals(department)) {
                return id;
            }
        }
        return null;
    }

    private static int weight(String sortCode) {
        return sortCode == null || sortCode.trim().isEmpty() ? 0 : Integer.parseInt(sortCode.trim());
    }

    private static void each(List<YzjOrgParam> params, Consumer<YzjOrgParam> change) {
        synchronized (YzjOrgService.class) {
            for (YzjOrgParam param : params) {
                if (param.getYzjOrgId() != null && !DEPARTMENTS.containsKey(param.getYzjOrgId())) {
                    param.setSuccess(false);
                    param.setMsg("department " + param.getYzjOrgId() + " not found");
                    continue;
                }
                param.setSuccess(true);
                change.accept(param);
            }
        }
    }

    private static void fail(YzjOrgParam param, String msg) {
        param.setSuccess(false);
        param.setMsg(msg);
    }

    @Override
    public String getRootOrgId() {
        return ROOT_ID;
    }

    @Override
    public YzjConfig getConfig() {
        return config;
    }

    /** Every department, the root first. */
    @Override
    public synchronized YzjData getAll() {
        YzjData data = new YzjData();
        data.getDataList().addAll(departments());
        return data;
    }

    /** Creates a department by full name under the department of its parent path. */
    @Override
    public void add(List<YzjOrgParam> params) {
        each(params, param -> {
            String department = toDepartment(param.getFullname());
            param.setDepartment(department);
            int split = department.lastIndexOf('\\');
            String parentId = split < 0 ? ROOT_ID : findByPath(department.substring(0, split));
            if (parentId == null) {
                fail(param, "parent department of " + department + " not found");
            } else if (findByPath(department) != null) {
                fail(param, "department " + department + " exists");
            } else {
                Map<String, Object> created = new HashMap<>();
                created.put("id", "yzj-" + (++nextId));
                created.put("parentId", parentId);
                created.put("name", department.substring(split + 1));
                created.put("weights", weight(param.getSortCode()));
                DEPARTMENTS.put((String) created.get("id"), created);
                param.setYzjOrgId((String) created.get("id"));
            }
        });
    }

    @Override
    public synchronized List<Map<String, Object>> get(int type, List<YzjOrgParam> params) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (YzjOrgParam param : params) {
            if (DEPARTMENTS.containsKey(param.getYzjOrgId())) {
                rows.add(row(param.getYzjOrgId()));
            }
        }
        return rows;
    }

    @Override
    public synchronized List<Map<String, Object>> getByFullname(int type, List<YzjOrgParam> params) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (YzjOrgParam param : params) {
            param.setDepartment(toDepartment(param.getFullname()));
            String id = findByPath(param.getDepartment());
            if (ROOT_ID.equals(id)) {
                // A root full name is answered with the root's department as two backslashes.
                param.setDepartment("\\\\");
            }
            if (id != null) {
                rows.add(row(id));
            }
        }
        return rows;
    }

    @Override
    public void move(List<YzjOrgParam> params) {
        each(params, param -> {
            if (!DEPARTMENTS.containsKey(param.getMoveToYzjOrgId())) {
                fail(param, "department " + param.getMoveToYzjOrgId() + " not found");
            } else {
                DEPARTMENTS.get(param.getYzjOrgId()).put("parentId", param.getMoveToYzjOrgId());
            }
        });
    }

    @Override
    public void updateNameById(List<YzjOrgParam> params) {
        each(params, param -> DEPARTMENTS.get(param.getYzjOrgId()).put("name", param.getName()));
    }

    @Override
    public void updateWeightById(List<YzjOrgParam> params) {
        each(params, param -> DEPARTMENTS.get(param.getYzjOrgId()).put("weights", weight(param.getSortCode())));
    }

    /** Deletes a department that has no sub-departments. */
    @Override
    public void deleteById(List<YzjOrgParam> params) {
        each(params, param -> {
            boolean hasChildren = DEPARTMENTS.values().stream().anyMatch(d -> param.getYzjOrgId().equals(d.get("parentId")));
            if (hasChildren) {
                fail(param, "department " + param.getYzjOrgId() + " has sub-departments");
            } else {
                DEPARTMENTS.remove(param.getYzjOrgId());
            }
        });
    }
}
