/*
 * Replaces the view's accessibility delegate so that the node info given to accessibility services
 * has no click action, is not clickable and reports the plain View class. Screen readers then stop
 * announcing the view as a button, and a null view is ignored.
 */
package app.util;

import android.view.View;

import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

/**
 * 用于无障碍工具
 */
public class AccessibilityHelper {

    /**
     * 不让屏幕阅读器读出按钮的存在
     *
     * @param view 需要禁用的view
     */
    public static void disableClickAction(View view) {
        if (view == null) {
            return;
        }
        ViewCompat.setAccessibilityDelegate(view, new AccessibilityDelegateCompat() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View view, AccessibilityNodeInfoCompat safeInfo) {
                // The super call fills in the default node info first, so the changes below must
                // come after it or they would be overwritten.
                super.onInitializeAccessibilityNodeInfo(view, safeInfo);
                if (safeInfo == null) {
                    return;
                }
                safeInfo.removeAction(AccessibilityNodeInfoCompat.AccessibilityActionCompat.ACTION_CLICK);
                safeInfo.setClickable(false);
                safeInfo.setClassName(View.class.getName());
            }
        });
    }
}
