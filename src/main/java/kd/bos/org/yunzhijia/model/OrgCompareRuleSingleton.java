/*
 * Holds one shared, ordered list of five organization comparison rules, each built from two field
 * names and a localized caption. getInstance creates the instance lazily under a class lock.
 * getRules hands out the live list, and refreshRules clears and refills that same list, so callers
 * that keep the reference see the rebuilt rules.
 */
package kd.bos.org.yunzhijia.model;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;

public class OrgCompareRuleSingleton {
    
    /**
     * Final and refilled in place, so references returned by getRules stay valid after
     * refreshRules.
     */
    private final List<CompareRule> lstRules = new ArrayList<>();
    
    private static OrgCompareRuleSingleton uniqueInstance = null;
    
    private OrgCompareRuleSingleton() {
        addCompareRules();
    }
    
    public static OrgCompareRuleSingleton getInstance() {
        synchronized (OrgCompareRuleSingleton.class) {
            if (uniqueInstance == null) {
                uniqueInstance = new OrgCompareRuleSingleton();
            }
        }
        return uniqueInstance;
    }
    
    /**
     * Scans in insertion order and returns the first rule whose source field is "id", or null if
     * none matches.
     */
    public CompareRule getIdRule() {
        for (CompareRule rule : lstRules) {
            if ("id".equals(rule.getSrcFld())) {
                return rule;
            }
        }
        return null;
    }
    
    public List<CompareRule> getRules() {
        return lstRules;
    }
    
    public List<CompareRule> refreshRules() {
        lstRules.clear();
        addCompareRules();
        return lstRules;
    }
    
    /**
     * Appends without clearing, so callers other than the constructor must clear first, as
     * refreshRules does.
     */
    private void addCompareRules() {
        CompareRule rlOrgName = new CompareRule("name", "name", ResManager
            .getKDString("OrgCompareRuleSingleton_0", "bos-org-formplugin", new Object[0]));
        lstRules.add(rlOrgName);
        
        CompareRule fullname = new CompareRule("department", "fullname", ResManager
            .getKDString("OrgCompareRuleSingleton_1", "bos-org-formplugin", new Object[0]));
        lstRules.add(fullname);
        
        CompareRule id = new CompareRule("id", "yzjorgid", ResManager
            .getKDString("OrgCompareRuleSingleton_2", "bos-org-formplugin", new Object[0]));
        lstRules.add(id);
        
        CompareRule parentId = new CompareRule("parentId", "yzjparentorgid", ResManager
            .getKDString("OrgCompareRuleSingleton_3", "bos-org-formplugin", new Object[0]));
        lstRules.add(parentId);
        
        CompareRule sortCodeName = new CompareRule("weights", "sortnumber", ResManager
            .getKDString("OrgCompareRuleSingleton_4", "bos-org-formplugin", new Object[0]));
        lstRules.add(sortCodeName);
    }
}
