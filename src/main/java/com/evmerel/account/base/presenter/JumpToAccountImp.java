/*
 * Routes family-account actions to screens in the com.evmerel.account package by building explicit
 * intents with the default category and launching them. Child bind-phone and child delete need an
 * Activity and start for a result. Creating a child account uses an account meta value to choose
 * between a result-returning launch and a plain launch. The family list is started plainly. Before
 * launches from an Activity, AccountUtils.shouldCancelSpilt decides whether
 * AccountUtils.cancelBreak adjusts the intent.
 */
package com.evmerel.account.base.presenter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.vivo.ic.BaseLib;
import com.evmerel.account.base.common.absinterface.AccountFamilyRouterInterface;
import com.evmerel.account.base.utils.AccountLog;
import com.evmerel.account.base.utils.AccountUtils;

public class JumpToAccountImp implements AccountFamilyRouterInterface {
    @Override
    public void jumpToChildBindPhone(Context context, int role, String childOpenid, String childVivoId, String childNickName, String spaceId, boolean hasChildSpace, int requestCode) {
        AccountLog.info("JumpToAccountImp", "jumpToChildBindPhone");
        // startActivityForResult exists only on Activity, so other contexts are logged and
        // ignored.
        if (!(context instanceof Activity)) {
            AccountLog.error("JumpToAccountImp", "context is not a Activity");
            return;
        }
        Activity activity = (Activity) context;
        Intent intent = new Intent("com.evmerel.account.CHILD_BIND_PHONE");
        Bundle bundle = new Bundle();
        bundle.putString("childOpenid", childOpenid);
        bundle.putString("childVivoId", childVivoId);
        bundle.putString("childNickName", childNickName);
        bundle.putString("spaceId", spaceId);
        // The boolean travels as the string "1" or "0", while role is an int extra and fromType
        // and bindType are strings.
        bundle.putString("hasChildSpace", hasChildSpace ? "1" : "0");
        bundle.putInt("role", role);
        bundle.putString("fromType", "2");
        bundle.putString("bindType", "2");
        intent.putExtras(bundle);
        intent.setPackage("com.evmerel.account");
        intent.addCategory("android.intent.category.DEFAULT");
        if (AccountUtils.shouldCancelSpilt(activity)) {
            AccountUtils.cancelBreak(activity, intent);
        }
        // This launch is not wrapped in try, so a start failure propagates to the caller.
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    public void jumpToCreateChildAccountActivity(Context context, int role, String deviceInfo, int requestCode) {
        Intent intent = new Intent("com.evmerel.account.CREATE_CHILD");
        // Only the meta value 1 selects the result-returning path; any other value, for example 0,
        // takes the plain startActivity path.
        int accountMetaInt = AccountUtils.getAccountMetaInt(BaseLib.getContext(), "familycare_support_new_create");
        boolean supportNewCreate = true;
        if (1 != accountMetaInt) {
            supportNewCreate = false;
        }
        AccountLog.info("JumpToAccountImp", "isAccountSupportNewCreate:" + supportNewCreate);
        if (1 == accountMetaInt) {
            // In the meta-1 path a non-Activity context returns silently, with nothing logged.
            if (!(context instanceof Activity)) {
                return;
            }
            Activity activity = (Activity) context;
            intent.setPackage("com.evmerel.account");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra("role", role);
            intent.putExtra("deviceInfo", deviceInfo);
            // fromType is the int 7 here, unlike the string fromType values in the other intents.
            intent.putExtra("fromType", 7);
            if (AccountUtils.shouldCancelSpilt(activity)) {
                AccountUtils.cancelBreak(activity, intent);
            }
            try {
                activity.startActivityForResult(intent, requestCode);
            } catch (Exception e) {
                AccountLog.errorWithException("JumpToAccountImp", "", e);
            }
        } else {
            if (!(context instanceof Activity)) {
                // A non-Activity context gets the fixed flag value, while an Activity goes through
                // the split check instead.
                intent.setFlags(335544320);
            } else if (AccountUtils.shouldCancelSpilt((Activity) context)) {
                AccountUtils.cancelBreak((Activity) context, intent);
            }
            intent.setPackage("com.evmerel.account");
            intent.addCategory("android.intent.category.DEFAULT");
            // This path carries no extras and returns no result. Unlike the meta-1 path it has no
            // try, so a failed start propagates to the caller.
            context.startActivity(intent);
        }
    }

    @Override
    public void jumpToDeleteChildAccount(Context context, int role, String childOpenid, String childVivoId, String spaceId, int requestCode) {
        AccountLog.info("JumpToAccountImp", "jumpToDeleteChildAccount");
        if (!(context instanceof Activity)) {
            AccountLog.error("JumpToAccountImp", "context is not instanceof activity");
            return;
        }
        Activity activity = (Activity) context;
        Intent intent = new Intent("com.evmerel.account.CHILD_DELETE");
        Bundle bundle = new Bundle();
        bundle.putString("childOpenid", childOpenid);
        bundle.putString("childVivoId", childVivoId);
        bundle.putString("spaceId", spaceId);
        // requestCode is also put into the bundle, so the target receives it as data as well as
        // through startActivityForResult.
        bundle.putInt("requestCode", requestCode);
        bundle.putInt("role", role);
        bundle.putString("fromType", "1");
        bundle.putString("pageTypeFrom", "2");
        intent.putExtras(bundle);
        intent.setPackage("com.evmerel.account");
        intent.addCategory("android.intent.category.DEFAULT");
        if (AccountUtils.shouldCancelSpilt(activity)) {
            AccountUtils.cancelBreak(activity, intent);
        }
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    public void jumpToFamilyListActivity(Context context, int role) {
        Intent intent = new Intent("com.evmerel.account.FAMILY_GROUP_LIST");
        intent.putExtra("role", role);
        intent.setPackage("com.evmerel.account");
        intent.addCategory("android.intent.category.DEFAULT");
        try {
            if (!(context instanceof Activity)) {
                intent.setFlags(335544320);
                context.startActivity(intent);
            } else {
                // Activity contexts go through AccountUtils.startActivityAndCancelBreakIfNeed.
                // Exceptions from either path are caught and logged.
                AccountUtils.startActivityAndCancelBreakIfNeed((Activity) context, intent);
            }
        } catch (Exception e) {
            AccountLog.errorWithException("JumpToAccountImp", "", e);
        }
    }
}
