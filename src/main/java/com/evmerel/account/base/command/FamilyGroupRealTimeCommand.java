/*
 * Requests family-group members in real time, tagging the request with the caller's package name.
 * It passes the reply's stat and msg, plus selected fields, to the listener.
 */
package com.evmerel.account.base.command;

import android.content.Context;
import android.os.Bundle;

import com.evmerel.account.base.AccountSDKRspCode;
import com.evmerel.account.base.OnFamilyGroupRealTimeListener;

/**
 * 实时获取家庭组成员信息及头像
 */
public class FamilyGroupRealTimeCommand extends CommandBase {
    public OnFamilyGroupRealTimeListener listener;
    /**
     * Used only for getPackageName in appendParams; a null context leaves out the cpPkgName key.
     */
    public Context context;

    public FamilyGroupRealTimeCommand(OnFamilyGroupRealTimeListener listener, Context context) {
        this.listener = listener;

        this.context = context;
    }

    @Override
    public void appendParams(Bundle bundle) {
        // 传入SDK接入方包名
        if (context != null) {
            bundle.putString("cpPkgName", context.getPackageName());
        }
    }

    @Override
    public String getCommandId() {
        return "getFamilyGroupRealTime";
    }

    @Override
    public void onCallBack(String commandID, Bundle result) {
        // Any exception while reading the reply or inside the listener is caught and printed, so
        // it never reaches the caller of onCallBack.
        try {
            int stat = result.getInt("stat", -1);
            String msg = result.getString("msg");
            Bundle bundle = new Bundle();
            // The group count, role and avatar/name list are copied only for stats -3, 30031, -1
            // and 0; for any other stat the listener still gets an empty Bundle.
            if (stat == -3
                    || stat == 30031
                    || stat == -1
                    || stat == 0) {
                bundle.putInt("familyGroupNum", result.getInt("familyGroupNum"));
                bundle.putInt("accountRole", result.getInt("accountRole"));
                bundle.putStringArrayList("familyGroupAvatarNameList",
                        result.getStringArrayList("familyGroupAvatarNameList"));
            }
            if (listener != null) {
                listener.onFamilyGroupRealTime(new AccountSDKRspCode(stat, msg), bundle);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
