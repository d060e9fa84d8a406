/*
 * Wraps one integer attribute id for each icon color token, and getColorRes hands that id back to
 * callers.
 */
package com.torviria.vbaseres.token;

import attr.ids.AttrGroupIds;

public enum ColorType {
    /** 图标颜色 */
    ICON_G2(AttrGroupIds.iconG2),
    ICON_G5(AttrGroupIds.iconG5),
    ICON_G6(AttrGroupIds.iconG6);

    private final int colorRes;

    ColorType(int colorRes) {
        this.colorRes = colorRes;
    }

    public int getColorRes() {
        return colorRes;
    }
}
