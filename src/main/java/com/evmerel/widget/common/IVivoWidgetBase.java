package com.evmerel.widget.common;

import android.os.Bundle;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Command codes are passed as the state or command argument of the callbacks below. Several codes
 * can share a value, so a receiver cannot always tell them apart by number alone.
 */
public interface IVivoWidgetBase {

    // 颜色变化
    int COLOR_CHANGE = 30;
    // 亮屏
    int SCREEN_CHANGE = 20;
    // 唤醒
    int ONACTIVE = 10;
    // 隐藏
    int ONINACTIVE = 11;
    // 动画执行状态
    int LAUNCHER_ANIM_STATUS_COMMAND = 33;
    // 冻结
    int FROZEN_COMMAND = 31;
    // 更新widget标题
    int UPDATE_WIDGET_TITLE_COMMAND = 30;
    // 小窗退出进入全屏
    int ALLOW_ENTER_PIP_MODE_COMMAND = 32;
    // 允许关闭窗口
    int ALLOW_CLOSE_WINDOW = 36;
    // 申请拉起pip window
    int ALLOW_EXPAND_PIP_COMMAND = 34;
    // 允许显示窗口
    int ALLOW_SHOW_WINDOW = 35;
    /**
     * This constant has no description, so its meaning is not defined here.
     */
    int OLD_WIDGET_NEW_WIDGET = 4;
    // 允许更新数据
    int ALLOW_UPDATE_DATA = 37;
    /** 点击桌面后 ，给widget传点击命令  **/
    int ON_CLICK_COMMAND = 50;
    /**
     * 深色无阴影widget
     */
    String BLACK_NO_SHADOW = "black_no_shadow";

    /**
     * 深色有阴影widget
     */
    String BLACK_HAVE_SHADOW = "black_have_shadow";

    /**
     * 浅色有阴影widget
     */
    String WHITE_HAVE_SHADOW = "white_have_shadow";

    /**
     * 浅色无阴影widget
     */
    String WHITE_NO_SHADOW = "white_no_shadow";

    /**
     * 切换颜色
     *
     * @param classicTitleColor 组件名称颜色字符串
     * @param extraData         额外数据
     */
    void onWidgetColorChange(String classicTitleColor, Bundle extraData);

    /**
     * 通知widget执行某项任务
     *
     * @param state     任务类型
     * @param extraData 任务额外数据
     */
    void onWidgetStateChange(int state, Bundle extraData);

    /**
     * 更新widget id
     *
     * @param id widget id
     */
    void updateWidgetId(int id);

    /**
     * Optional hook. The default implementation ignores the command, so implementers only override
     * it when they need it.
     */
    default void onCommandToWidgetExtra(int command, Bundle args) {
        // do nothing
    }

    /**
     * The default returns null, so callers must handle a null result.
     */
    default Bundle getWidgetExtraData(int key, Bundle extraData) {
        // do nothing
        return null;
    }

    @Retention(RetentionPolicy.SOURCE)
    @interface WidgetParam {
    }

    @Retention(RetentionPolicy.SOURCE)
    @interface WidgetState {
    }

    /**
     * No default is provided, so every implementer must supply this method.
     */
    String getWidgetDeepShortcutsData();
}
