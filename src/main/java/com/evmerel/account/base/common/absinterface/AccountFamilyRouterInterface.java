/*
 * Declares the calls that open the account app's family-care screens: binding a phone for a child,
 * creating or deleting a child account, and showing the family list.
 */
package com.evmerel.account.base.common.absinterface;

import android.content.Context;

/**
 * Opens the account app's family-care screens.
 */
public interface AccountFamilyRouterInterface {
    void jumpToChildBindPhone(Context context, int role, String childOpenid, String childVivoId, String childNickName,
            String spaceId, boolean hasChildSpace, int requestCode);

    void jumpToCreateChildAccountActivity(Context context, int role, String deviceInfo, int requestCode);

    void jumpToDeleteChildAccount(Context context, int role, String childOpenid, String childVivoId, String spaceId,
            int requestCode);

    /**
     * Unlike the other calls, this one takes no request code.
     */
    void jumpToFamilyListActivity(Context context, int role);
}
