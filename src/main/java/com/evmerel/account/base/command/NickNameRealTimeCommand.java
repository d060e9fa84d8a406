/*
 * Requests nickname and avatar in real time under the caller's package name, and reshapes the
 * reply for the listener, using tip when nickName is empty.
 */
package com.evmerel.account.base.command;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.evmerel.account.base.AccountSDKRspCode;
import com.evmerel.account.base.OnNickNameRealTimeListener;

import java.lang.ref.WeakReference;

/**
 * 实时获取昵称和头像
 */
public class NickNameRealTimeCommand extends CommandBase {
    public OnNickNameRealTimeListener listener;

    /**
     * Held weakly so the command does not pin the caller's context; unregisterListener nulls the
     * reference, and appendParams allows for that.
     */
    public WeakReference<Context> contextRef;

    public NickNameRealTimeCommand(OnNickNameRealTimeListener listener,
                                   Context context) {
        this.listener = listener;

        contextRef = new WeakReference<>(context);
    }

    @Override
    public void appendParams(Bundle bundle) {
        // 传入SDK接入方包名
        if (contextRef != null && contextRef.get() != null) {
            bundle.putString("cpPkgName", contextRef.get().getPackageName());
        }
    }

    @Override
    public String getCommandId() {
        return "getNickNameRealName";
    }

    @Override
    public void onCallBack(String commandID, Bundle result) {
        try {
            int stat = result.getInt("stat", -1);
            String msg = result.getString("msg");
            Bundle bundle = new Bundle();
            // Name and avatar fields are copied only for stats -3, 20002, -1 and 0; any other stat
            // delivers an empty Bundle.
            if (stat == -3
                    || stat == 20002
                    || stat == -1
                    || stat == 0) {
                String nickName = result.getString("nickName");
                String tip = result.getString("tip");
                // nickName为空且tip不为空时，使用tip作为nickName
                if (TextUtils.isEmpty(nickName) && !TextUtils.isEmpty(tip)) {
                    // For example, nickName "" with tip "t" yields nickName "t"; if tip is also
                    // empty, nickName is passed on as read, whether null or empty.
                    bundle.putString("nickName", tip);
                } else {
                    bundle.putString("nickName", nickName);
                }
                bundle.putString("smallAvatar", result.getString("smallAvatar"));
                bundle.putString("biggerAvatar", result.getString("biggerAvatar"));
            }
            if (listener != null) {
                listener.onNickNameRealTime(new AccountSDKRspCode(stat, msg), bundle);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void unregisterListener() {
        // Runs the base unregister first, then drops the context reference so that no later
        // appendParams adds cpPkgName.
        unregister();
        contextRef = null;
    }
}
