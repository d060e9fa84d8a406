/*
 * Copies the three child-account fields from the childAccountInfo reply into a new Bundle and
 * hands it to the listener with response code 0 and message success.
 */
package com.evmerel.account.base.command;

import android.os.Bundle;

import com.evmerel.account.base.AccountSDKRspCode;
import com.evmerel.account.base.OnGetChildAccountInfoListener;

public class ChildAccountInfoCommand extends CommandBase {
    public OnGetChildAccountInfoListener mListener;

    public ChildAccountInfoCommand(OnGetChildAccountInfoListener listener) {
        mListener = listener;
    }

    @Override
    public void onCallBack(String commandID, Bundle result) {
        String avatar = result.getString("childAvatar");
        String childNickName = result.getString("childNickName");
        String childVivoId = result.getString("childVivoid");

        // Only these three keys are forwarded and any other entries in result are dropped; a key
        // missing from the reply is stored as null.
        Bundle bundle = new Bundle();
        bundle.putString("childAvatar", avatar);
        bundle.putString("childNickName", childNickName);
        bundle.putString("childVivoid", childVivoId);

        AccountSDKRspCode accountSDKRspCode = new AccountSDKRspCode(0, "success");
        mListener.getChildInfo(accountSDKRspCode, bundle);
    }

    @Override
    public String getCommandId() {
        return "childAccountInfo";
    }
}
