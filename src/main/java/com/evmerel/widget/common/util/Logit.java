/*
 * Gates all log output behind one flag, sLogEnable, and passes enabled messages to VLog with a
 * package prefix from setBasePackage prepended. The flag is first computed at class load from
 * sDebugOn, a system property and VLog.isLoggable. checkLogEnable recomputes it whenever
 * setDebugOn or setLogEnableFromHost changes an input. The dInCircle overloads batch many short
 * messages in a caller-owned StringBuilder and emit them as fewer, longer lines.
 */
package com.evmerel.widget.common.util;

import com.vivo.ic.VLog;

public final class Logit {
    // log的级别会用到的标记
    public static final String KEY_VIVO_LOG_CTRL = "persist.sys.log.ctrl";
    // log无限制开关属性
    public static final String KEY_LOG_RATELIMIT = "persist.log.ratelimit";

    // 是否开启log调试
    public static boolean sDebugOn = false;

    // log管控开关
    public static final boolean IS_LOG_CTRL_OPEN;
    /**
     * Read by every output method; within this class only the static block and checkLogEnable
     * write it.
     */
    public static boolean sLogEnable = false;

    public static final int STACK_INFO_DEEP = 5;
    public static String mBasePackage;

    // 拼接log的最大长度
    public static final int MSG_MAX_LENGTH = 4000;

    static {
        // Read once at class load: only the value "yes" enables it, and an unreadable property
        // falls back to "no".
        IS_LOG_CTRL_OPEN = VivoUtils.getSystemProperty(KEY_VIVO_LOG_CTRL, "no").equals("yes");
        // Static initializers run in textual order, so this runs before IS_LOG_NO_LIMIT and
        // sHostLogEnable below are assigned.
        sLogEnable = sDebugOn || IS_LOG_CTRL_OPEN || VLog.isLoggable("Launcher", 3);
    }

    public static void checkLogEnable(){
        // Unlike the static block, this uses sHostLogEnable in place of IS_LOG_CTRL_OPEN, so after
        // the first setter call the log-ctrl property no longer turns logging on by itself.
        sLogEnable = sDebugOn || sHostLogEnable || VLog.isLoggable("Launcher", 3);
    }

    // vivo 无限制log  获取sdk log的开关
    public static final boolean IS_LOG_NO_LIMIT = VivoUtils.getSystemProperty(KEY_LOG_RATELIMIT,"").equals("0");
    /**
     * Set through setLogEnableFromHost, which also refreshes sLogEnable.
     */
    public static boolean sHostLogEnable = false;

    /**
     * @param debugOn true: log will appear, false: log will dismiss
     */
    public static void setDebugOn(boolean debugOn) {
        // Assign first, then recompute, so the new value takes effect on the very next log call.
        sDebugOn = debugOn;
        checkLogEnable();
    }

    /**
     * for check log enable or disable
     * **/
    public static boolean isDebugOn(){
        return sDebugOn;
    }

    /**  for host logControl true or false */
    public static void setLogEnableFromHost(boolean enable){
        sHostLogEnable = enable;
        checkLogEnable();
    }


    public static void setBasePackage(String packageName) {
        // The appended "_" keeps the prefix apart from the message, e.g. "com.example.app" and
        // "hello" log as "com.example.app_hello".
        mBasePackage = packageName + "_";
    }

    public static void d(String tag, String msg) {
        if(sLogEnable) {
            VLog.d(tag, mBasePackage + msg);
        }
    }

    public static void dNoLimite(String tag, String msg){
        // Needs both the general switch and the rate-limit property equal to "0"; d then checks
        // sLogEnable again.
        if (sLogEnable && IS_LOG_NO_LIMIT) {
            d(tag,msg);
        }
    }
    /**
     * 输出多条短log到 logcat 合并为一条数据
     * @param tag log 的 tag
     * @param msg 每一条短信息的数据
     * @param isEnd 是否结束本次数据循环，更新log数据
     */
    public static void dInCircle(String tag, StringBuilder sb, String msg, boolean isEnd){
        // sb belongs to the caller and keeps pending text between calls; a null builder makes the
        // call a no-op.
        if (sLogEnable && sb != null) {
            int sbL = sb.length();
            // Flush before appending when the combined length would reach MSG_MAX_LENGTH. With
            // 3990 pending chars and a 20-char msg, 4010 >= 4000, so the 3990 chars go out and msg
            // starts a new batch. A single msg of 4000 or more chars is still appended whole.
            if (sbL + msg.length() >= MSG_MAX_LENGTH) {
                d(tag, sb.toString());
                sb.delete(0, sb.length());
                sb.setLength(0);
            }
            // Empty messages add no separator, so a call with "" and isEnd true only flushes.
            if (msg.length() > 0) {
                sb.append(msg + ";");
            }
            // isEnd flushes whatever is pending and leaves sb empty for the next cycle.
            if (isEnd && sb.length() > 0) {
                d(tag, sb.toString());
                sb.delete(0, sb.length());
                sb.setLength(0);
            }
        }
    }

    /**
     * Same batching as the overload above, but it logs under tag + biz and separates entries with
     * "; " instead of ";".
     */
    public static void dInCircle(String tag, String biz, StringBuilder sb, String msg, boolean isEnd){
        if (sLogEnable && sb != null) {
            int sbL = sb.length();
            if (sbL + msg.length() >= MSG_MAX_LENGTH) {
                d(tag + biz, sb.toString());
                sb.delete(0, sb.length());
                sb.setLength(0);
            }
            if (msg.length() > 0) {
                sb.append(msg + "; ");
            }
            if (isEnd && sb.length() > 0) {
                d(tag + biz, sb.toString());
                sb.delete(0, sb.length());
                sb.setLength(0);
            }
        }
    }

    public static void e(String tag, String msg) {
        if(sLogEnable) {
            VLog.e(tag, mBasePackage + msg);
        }
    }

    public static void i(String tag, String msg) {
        if(sLogEnable) {
            VLog.i(tag, mBasePackage + msg);
        }
    }

    public static void v(String tag, String msg) {
        if(sLogEnable) {
            VLog.v(tag, mBasePackage + msg);
        }
    }

    public static void w(String tag, String msg) {
        if(sLogEnable) {
            VLog.w(tag, mBasePackage + msg);
        }
    }

    public static void d(String tag, String msg, Throwable tr) {
        if(sLogEnable) {
            VLog.d(tag, mBasePackage + msg ,tr);
        }
    }

    public static void e(String tag, String msg, Throwable tr) {
        if(sLogEnable) {
            VLog.e(tag, mBasePackage + msg ,tr);
        }
    }

    public static void i(String tag, String msg, Throwable tr) {
        if(sLogEnable) {
            VLog.i(tag, mBasePackage + msg ,tr);
        }
    }

    public static void v(String tag, String msg, Throwable tr) {
        if(sLogEnable) {
            VLog.v(tag, mBasePackage + msg ,tr);
        }
    }

    public static void w(String tag, String msg, Throwable tr) {
        if(sLogEnable) {
            VLog.w(tag, mBasePackage + msg ,tr);
        }
    }

    public static void dForBusiness(String tag, String businessName, String msg){
        if(sLogEnable) {
            // The tag becomes businessName + "_" + tag, e.g. "pay" and "Net" give "pay_Net"; the
            // message still gets the package prefix.
            VLog.d(businessName + "_" + tag, mBasePackage + msg);
        }
    }

    public static void eForBusiness(String tag, String businessName, String msg){
        if(sLogEnable) {
            VLog.e(businessName + "_" + tag, mBasePackage + msg);
        }
    }

    public static void dDebugVersion(String tag, String msg) {
    }
}
