package com.evmerel.account.base.command;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.evmerel.account.base.AccountSDKRspCode;
import com.evmerel.account.base.OnUserInfoReceiveListener;

import java.lang.ref.WeakReference;

/**
 * Asks the account app for the user's info on behalf of callingPkg. When the account app first
 * needs the user's consent, its reply carries the screen to open; the info comes in a later reply.
 */
public class UserInfoWithActivityCommand extends CommandBase {
    public final String callingPkg;
    public final String fromType;
    /**
     * Held weakly so a pending request does not keep a closed screen alive.
     */
    public final WeakReference<Activity> activityRef;
    public final OnUserInfoReceiveListener listener;

    public UserInfoWithActivityCommand(String callingPkg, String fromType, Activity activity,
            OnUserInfoReceiveListener listener) {
        this.callingPkg = callingPkg;
        this.fromType = fromType;
        this.activityRef = new WeakReference<>(activity);
        this.listener = listener;
    }

    @Override
    public void appendParams(Bundle bundle) {
        bundle.putString("callingPkg", callingPkg);
        bundle.putString("fromType", fromType);
    }

    @Override
    public String getCommandId() {
        return "getUserInfoWithActivity";
    }

    @Override
    public void onCallBack(String commandID, Bundle result) {
        // A reply with an intent is the consent step: it opens that screen and does not reach the
        // listener. The info comes in a later reply.
        Intent intent = result.getParcelable("intent");
        Activity activity = activityRef.get();
        // When the activity is gone or finishing, the reply goes to the listener instead, intent
        // included.
        if (intent != null && activity != null && !activity.isFinishing()) {
            activity.startActivity(intent);
            return;
        }
        if (listener != null) {
            // A reply without stat reports -1.
            listener.userInfoReceive(new AccountSDKRspCode(result.getInt("stat", -1), result.getString("msg")), result);
        }
    }
}
