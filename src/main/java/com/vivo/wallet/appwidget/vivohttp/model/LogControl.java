/*
 * Static log switches: logCtrlEnabled is true only if the persist.sys.log.ctrl property reads
 * "yes" at class load, and getEnabled returns enabled, initially true.
 */
package com.vivo.wallet.appwidget.vivohttp.model;

import com.evmerel.widget.common.util.VivoUtils;

public class LogControl {
    /**
     * logCtrlEnabled 动态打印代码日志开关，由系统属性控制。
     */
    public static boolean logCtrlEnabled = "yes".equals(VivoUtils
            .getSystemProperty("persist.sys.log.ctrl", "no"));

    /**
     * 代码 log 控制开关
     */
    private static boolean enabled = true;

    public static boolean getEnabled() {
        return enabled;
    }
}
