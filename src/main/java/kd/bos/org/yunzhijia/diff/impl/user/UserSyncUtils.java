/*
 * Display helpers of the user sync: the text a compared field's value shows as. Empty values show
 * blank, dates as yyyy-MM-dd, numbers as plain digits, multilingual text in the current language,
 * references by their name, gender and the enable flag by their labels.
 */
package kd.bos.org.yunzhijia.diff.impl.user;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.org.yunzhijia.model.UserCompareRuleSingleton;

public class UserSyncUtils {

    public static String getDiffProShowValue(String destFld, Object value) {
        if (value == null) {
            return "";
        }
        if (value instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd").format((Date) value);
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        }
        if (value instanceof ILocaleString) {
            return ((ILocaleString) value).getLocaleValue();
        }
        if (value instanceof DynamicObject) {
            return getDiffProShowValue(destFld, ((DynamicObject) value).get("name"));
        }
        String text = value.toString();
        if ("gender".equals(destFld)) {
            return UserCompareRuleSingleton.getInstance().getGenderMap().getOrDefault(text, text);
        }
        if ("enable".equals(destFld)) {
            String status = value instanceof Boolean ? ((Boolean) value ? "1" : "0") : text;
            return UserCompareRuleSingleton.getInstance().getStatusMap().getOrDefault(status, text);
        }
        return text;
    }
}
