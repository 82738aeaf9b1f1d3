/*
 * Holds one shared set of user comparison data: eleven field rules, three position rules and three
 * maps from code strings to localized text. The constructor builds the field rules, then the
 * gender, status and charge maps, then the position rules. getInstance creates the instance lazily
 * under a class lock. Getters return the live collections, and the two refresh methods clear and
 * refill their list in place, so references held by callers see the result. The maps are filled
 * only in the constructor, and no refresh method rebuilds them.
 */
package kd.bos.org.yunzhijia.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;

public class UserCompareRuleSingleton {
    
    private final List<CompareRule> lstRules = new ArrayList<>();
    
    /**
     * Rules for a user's position entries, kept apart from lstRules and refreshed separately by
     * refreshPositionList.
     */
    private final List<CompareRule> postList = new ArrayList<>();
    
    /**
     * Gender codes "0", "1" and "2"; the status and charge maps use "0" and "1". The initial
     * capacities match those counts.
     */
    private final Map<String, String> genderMap = new HashMap<>(3);
    
    private final Map<String, String> statusMap = new HashMap<>(2);
    
    private final Map<String, String> chargeMap = new HashMap<>(2);
    
    private static UserCompareRuleSingleton uniqueInstance = null;
    
    /**
     * Each map value is the locale value of a LocaleString built from the resource text, read once
     * when the instance is created.
     */
    private UserCompareRuleSingleton() {
        addCompareRules();
        LocaleString ls = new LocaleString("");
        genderMap.put("0", ls.getLocaleValue());
        ls = new LocaleString(ResManager.getKDString("UserCompareRuleSingleton_9", "bos-org-formplugin",
            new Object[0]));
        genderMap.put("1", ls.getLocaleValue());
        ls = new LocaleString(ResManager.getKDString("UserCompareRuleSingleton_10", "bos-org-formplugin",
            new Object[0]));
        genderMap.put("2", ls.getLocaleValue());
        
        ls = new LocaleString(ResManager.getKDString("UserCompareRuleSingleton_11", "bos-org-formplugin",
            new Object[0]));
        statusMap.put("0", ls.getLocaleValue());
        ls = new LocaleString(ResManager.getKDString("UserCompareRuleSingleton_12", "bos-org-formplugin",
            new Object[0]));
        statusMap.put("1", ls.getLocaleValue());
        
        ls = new LocaleString(ResManager.getKDString("UserCompareRuleSingleton_13", "bos-org-formplugin",
            new Object[0]));
        chargeMap.put("0", ls.getLocaleValue());
        ls = new LocaleString(ResManager.getKDString("UserCompareRuleSingleton_14", "bos-org-formplugin",
            new Object[0]));
        chargeMap.put("1", ls.getLocaleValue());
        addPositionCompareRules();
    }
    
    public static UserCompareRuleSingleton getInstance() {
        synchronized (UserCompareRuleSingleton.class) {
            if (uniqueInstance == null) {
                uniqueInstance = new UserCompareRuleSingleton();
            }
        }
        return uniqueInstance;
    }
    
    public List<CompareRule> getRules() {
        return lstRules;
    }
    
    public List<CompareRule> getPositionList() {
        return postList;
    }
    
    public Map<String, String> getGenderMap() {
        return genderMap;
    }
    
    public Map<String, String> getStatusMap() {
        return statusMap;
    }
    
    public Map<String, String> getChargeMap() {
        return chargeMap;
    }
    
    /**
     * Rebuilds only the field rules; the position rules and the three maps are left unchanged.
     */
    public List<CompareRule> refreshRules() {
        lstRules.clear();
        addCompareRules();
        return lstRules;
    }
    
    public List<CompareRule> refreshPositionList() {
        postList.clear();
        addPositionCompareRules();
        return postList;
    }
    
    private void addCompareRules() {
        CompareRule rlName = new CompareRule("name", "name", ResManager
            .getKDString("UserCompareRuleSingleton_0", "bos-org-formplugin", new Object[0]));
        lstRules.add(rlName);
        
        // Unlike the other rules, the openId and uid captions are fixed literals rather than
        // localized resource strings.
        CompareRule openId = new CompareRule("openId", "useropenid", "openId");
        lstRules.add(openId);
        
        CompareRule uid = new CompareRule("uid", "fuid", "UID");
        lstRules.add(uid);
        
        CompareRule rljobNo = new CompareRule("jobNo", "number", ResManager
            .getKDString("UserCompareRuleSingleton_1", "bos-org-formplugin", new Object[0]));
        lstRules.add(rljobNo);
        
        CompareRule rlPhone = new CompareRule("phone", "phone", ResManager
            .getKDString("UserCompareRuleSingleton_2", "bos-org-formplugin", new Object[0]));
        lstRules.add(rlPhone);
        
        CompareRule rlEmail = new CompareRule("email", "email", ResManager
            .getKDString("UserCompareRuleSingleton_3", "bos-org-formplugin", new Object[0]));
        lstRules.add(rlEmail);
        
        CompareRule rlGender = new CompareRule("gender", "gender", ResManager
            .getKDString("UserCompareRuleSingleton_4", "bos-org-formplugin", new Object[0]));
        lstRules.add(rlGender);
        
        CompareRule birthday = new CompareRule("birthday", "birthday", ResManager
            .getKDString("UserCompareRuleSingleton_5", "bos-org-formplugin", new Object[0]));
        lstRules.add(birthday);
        
        CompareRule rlAvatar = new CompareRule("photoUrl", "picturefield", ResManager
            .getKDString("UserCompareRuleSingleton_6", "bos-org-formplugin", new Object[0]));
        lstRules.add(rlAvatar);
        
        CompareRule eid = new CompareRule("eid", "eid", ResManager
            .getKDString("UserCompareRuleSingleton_7", "bos-org-formplugin", new Object[0]));
        lstRules.add(eid);
        
        CompareRule tid = new CompareRule("tid", "tid", ResManager
            .getKDString("UserCompareRuleSingleton_8", "bos-org-formplugin", new Object[0]));
        lstRules.add(tid);
    }
    
    /**
     * Appends without clearing, so refreshPositionList clears postList first.
     */
    private void addPositionCompareRules() {
        CompareRule dpt = new CompareRule("department", "dpt", ResManager.getKDString(
            "UserCompareRuleSingleton_15", "bos-org-formplugin", new Object[0]));
        postList.add(dpt);
        
        CompareRule post = new CompareRule("jobTitle", "position", ResManager.getKDString(
            "UserCompareRuleSingleton_16", "bos-org-formplugin", new Object[0]));
        postList.add(post);
        
        // The caption uses the same resource key, UserCompareRuleSingleton_14, as the chargeMap
        // entry for "1".
        CompareRule isincharge = new CompareRule("orgUserType", "isincharge", ResManager.getKDString(
            "UserCompareRuleSingleton_14", "bos-org-formplugin", new Object[0]));
        postList.add(isincharge);
        
    }
}
