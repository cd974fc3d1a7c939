/*
 * Date formatting helpers.
 */
package io.v.nutz.base.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {

    /**
     * 按格式输出日期，空日期输出null
     */
    public static String format(Date date, String pattern) {
        // A new SimpleDateFormat is built on every call, so no formatter instance is shared
        // between threads; pattern yyyy-MM-dd turns a date into 1980-05-01.
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }
}
