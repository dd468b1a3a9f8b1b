/*
 * Prints timestamped debug lines to standard output when a static flag, off by default, is set
 * through setDebug. debugLog is synchronized so that the shared SimpleDateFormat, which is not
 * thread-safe, and its two output lines do not interleave across threads.
 */
package cn.seltezo.api.cert;

import java.text.SimpleDateFormat;
import java.util.Date;

class TCADebugUtil {

    private static boolean isDebug = false;
    private static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSS");
    private TCADebugUtil() {};

    public static boolean isDebug() {
        return isDebug;
    }

    public static void setDebug(boolean isDebug) {
        TCADebugUtil.isDebug = isDebug;
    }

    public static synchronized void debugLog(String msg) {
        if (TCADebugUtil.isDebug()) {
            System.out.println("Now Time : " + sdf.format(new Date()));
            System.out.println("Now Msg  : " + msg);
        }
    }
}
