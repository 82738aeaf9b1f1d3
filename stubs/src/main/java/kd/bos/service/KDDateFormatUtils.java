/*
 * Stand-in for the host platform's date formats.
 */
package kd.bos.service;

import java.text.SimpleDateFormat;

public class KDDateFormatUtils {
    public static SimpleDateFormat getDateFormat() {
        return new SimpleDateFormat("yyyy-MM-dd");
    }
}
