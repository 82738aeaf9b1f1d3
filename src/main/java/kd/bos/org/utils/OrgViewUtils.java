/*
 * Organization view helpers: the rules an org number and name must meet to build long numbers and
 * full names, the reserved characters in a name, a full name under a parent, views and sort codes.
 */
package kd.bos.org.utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.base.utils.msg.BaseMessage;
import kd.bos.base.utils.msg.OrgMessage;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

public class OrgViewUtils {

    /**
     * A number joins long numbers, so it may not hold the long-number separator nor start or end
     * with spaces. Blank means valid.
     */
    public static String isOrgNumberValid(String number, String longNumberSep) {
        if (!number.equals(number.trim())) {
            return ResManager.getKDString("BosOrgFormplugin_34", "bos-org-formplugin");
        }
        if (number.contains(longNumberSep)) {
            return OrgMessage.getMessage("M00198", longNumberSep);
        }
        return "";
    }

    /**
     * A name needs a value in the current language; in no enabled language may it start or end with
     * spaces or hold the full-name separator. Blank means valid.
     */
    public static String isOrgNameValid(ILocaleString name, String fullNameSep, Map<String, String> enableLangMap, Lang currentLang) {
        if (name == null || StringUtils.isBlank(name.get(currentLang.name()))) {
            return BaseMessage.getMessage("M00001", "name");
        }
        for (Map.Entry<String, String> entry : name.entrySet()) {
            String value = entry.getValue();
            if (enableLangMap.containsKey(entry.getKey()) && value != null && !value.equals(value.trim())) {
                return ResManager.getKDString("BosOrgFormplugin_35", "bos-org-formplugin");
            }
        }
        for (List<String> reserveChars : getOrgNameReserveChar(name, enableLangMap, fullNameSep, true).values()) {
            return OrgMessage.getMessage("M00198", reserveChars.get(0));
        }
        return "";
    }

    /**
     * The reserved characters the text holds: with onlySeparator the separator alone, otherwise
     * the long-number separator, which no other separator may hold.
     */
    public static List<String> getOrgNameReserveChar(String text, String separator, boolean onlySeparator) {
        String reserved = onlySeparator ? separator : OrgUnitServiceHelper.getOrgSeparation().getLongNumberSep();
        List<String> found = new ArrayList<>(1);
        if (text != null && StringUtils.isNotEmpty(reserved) && text.contains(reserved)) {
            found.add(reserved);
        }
        return found;
    }

    /** The reserved characters of the name in each enabled language that holds any. */
    public static Map<String, List<String>> getOrgNameReserveChar(ILocaleString name, Map<String, String> enableLangMap, String separator,
            boolean onlySeparator) {
        Map<String, List<String>> langReserveChars = new LinkedHashMap<>();
        if (name == null) {
            return langReserveChars;
        }
        for (String lang : enableLangMap.keySet()) {
            List<String> found = getOrgNameReserveChar(name.get(lang), separator, onlySeparator);
            if (!found.isEmpty()) {
                langReserveChars.put(lang, found);
            }
        }
        return langReserveChars;
    }

    /** A structure filter on the default view of an org function type ("01" for the admin view). */
    public static QFilter getOrgViewFilter(String orgFuncNumber) {
        return new QFilter("view.treetypeid.fnumber", "=", orgFuncNumber).and(new QFilter("view.isdefault", "=", Boolean.TRUE));
    }

    /**
     * The orgs under the orgs in the view of the type (its number), at any depth, with the orgs
     * themselves when includeSelf; a non-null filter on bos_org keeps the matching ones.
     */
    public static List<Long> getSubOrgIdIncludeGrand(String viewType, List<Long> orgIds, boolean includeSelf, QFilter orgFilter) {
        List<Long> ids = OrgUnitServiceHelper.getAllSubordinateOrgs(viewType, orgIds, includeSelf);
        if (orgFilter == null) {
            return ids;
        }
        List<Long> kept = new ArrayList<>();
        QueryServiceHelper.query("bos_org", "id", new QFilter[] {new QFilter("id", "in", ids), orgFilter})
                .forEach(row -> kept.add(row.getLong("id")));
        return kept;
    }

    /** The audit and status fields of a saved record: creator and creation time when new, modifier and time, audited, enabled. */
    public static void genCommonField(DynamicObject dataEntity, boolean isNew) {
        long userId = RequestContext.get().getCurrUserId();
        Date now = new Date();
        if (isNew) {
            dataEntity.set("creator", userId);
            dataEntity.set("createtime", now);
        }
        dataEntity.set("modifier", userId);
        dataEntity.set("modifytime", now);
        dataEntity.set("status", "C");
        dataEntity.set("enable", Boolean.TRUE);
    }

    /** The sort code of the org at a position (from 1) among its siblings at a level: level, then a five-digit position. */
    public static int getOrgSortCode(int level, int position) {
        return level * 100000 + position;
    }

    /** The full name under a parent, language by language: the parent's full name, the separator, the name. */
    public static LocaleString getFullName(ILocaleString parentFullName, ILocaleString name, String fullNameSep) {
        LocaleString fullName = new LocaleString();
        if (name != null) {
            name.forEach((lang, text) -> {
                String parentText = parentFullName == null ? null : parentFullName.getOrDefault(lang, parentFullName.getLocaleValue());
                fullName.put(lang, parentText == null ? text : parentText + fullNameSep + text);
            });
        }
        return fullName;
    }
}
