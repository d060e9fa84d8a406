/*
 * Static entry points through which the SDK issues its account requests. Most methods build one
 * CommandBase subclass, call start, and return it as an UnRegisterble handle the caller can use to
 * cancel it. Results always arrive through the listeners, never through the return value.
 * accountsLogin reads the locally stored account bundle when isAccountAppCommandAIDL is false, and
 * faceVerify answers at once when face verification is unsupported; both paths return null.
 * reportSecurityEvent filters events and starts their commands from a private one-thread pool.
 */
package com.evmerel.account.base.command;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.evmerel.account.base.BBKAccountManager;
import com.evmerel.account.base.OnAccountInfoRemouteResultListener;
import com.evmerel.account.base.OnAccountsLoginListener;
import com.evmerel.account.base.OnChildAutoLoginListener;
import com.evmerel.account.base.OnFaceVerifyResultListener;
import com.evmerel.account.base.OnFamilyGroupRealTimeListener;
import com.evmerel.account.base.OnGetChildAccountInfoListener;
import com.evmerel.account.base.OnNickNameRealTimeListener;
import com.evmerel.account.base.OnPasswordInfoVerifyListener;
import com.evmerel.account.base.OnUserInfoReceiveListener;
import com.evmerel.account.base.OnUserInfoUpdateListener;
import com.vivo.ic.BaseLib;
import com.evmerel.account.base.data.AccountBundleStore;
import com.evmerel.account.base.listener.UnRegisterble;
import com.evmerel.account.base.presenter.AccountSdkReporter;
import com.evmerel.account.base.presenter.NonSysAccountInfoImpl;
import com.evmerel.account.base.securityevent.BaseSecurityEvent;
import com.evmerel.account.base.utils.AccountLog;
import com.evmerel.account.base.utils.AccountUtils;
import com.evmerel.account.base.utils.ExecutorHolder;
import com.evmerel.account.base.utils.MainHandler;

import java.util.HashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class CommandExecutor {

    private static final String TAG = "CommandExecutor";
    /**
     * At most one worker thread runs, and it exits after 10 idle seconds. Up to 20 tasks wait in
     * the queue. When one task is running and 20 are waiting, a 22nd submission discards the
     * oldest waiting task instead of throwing.
     */
    public static final ThreadPoolExecutor EXECUTOR = new ThreadPoolExecutor(0, 1,
                                                                              10, TimeUnit.SECONDS,
                                                                              new LinkedBlockingQueue<Runnable>(20),
                                                                              new ThreadPoolExecutor.DiscardOldestPolicy());

    /**
     * The event type, system code, package name and extra bundle go unchanged into a
     * ReporterHelperCommand.
     */
    public static UnRegisterble reportEvents(String eventType, String systemCode, String pkgName, Bundle bundle) {
        AccountLog.debug(TAG, "reporterEvents");
        CommandBase command = new ReporterHelperCommand(eventType, systemCode, pkgName, bundle);
        command.start();
        return command;
    }

    public static UnRegisterble accountsLogin(OnAccountsLoginListener listener) {
        // A reporter failure is only logged, so the login check below always runs.
        try {
            AccountSdkReporter accountSdkReporter = new AccountSdkReporter(BaseLib.getContext());
            accountSdkReporter.reportIfNeeded();
        } catch (Exception ignore) {
            AccountLog.error(TAG, ignore.getMessage());
        }

        // With the command AIDL available, the login state comes from the account service through
        // AccountLoginCommand.
        if (AccountUtils.isAccountAppCommandAIDL()) {
            CommandBase command = new AccountLoginCommand(listener);
            command.start();
            return command;
        } else {
            final OnAccountsLoginListener finalLoginlistener = listener;
            // The stored bundle is read on a background thread, and the answer is posted to the
            // main thread.
            ExecutorHolder.getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    if (finalLoginlistener != null) {
                        NonSysAccountInfoImpl.getInstance();
                        final boolean loginStatus = new AccountBundleStore(BaseLib.getContext())
                                .readAccountInfo("BBKOnLineService").containsKey("openid");
                        MainHandler.getInstance().post(new Runnable() {
                            @Override
                            public void run() {
                                if (finalLoginlistener != null) {
                                    // This path always reports code 200; the login flag and
                                    // message depend only on whether the stored bundle contains
                                    // openid.
                                    finalLoginlistener.onAccountLogin(200, loginStatus, loginStatus ? "success" : "account is null");
                                }
                            }
                        });
                    }
                }
            });
            // No command exists on this path, so callers must handle a null handle.
            return null;
        }


    }

    /**
     * The reply reaches the listener through AccountAutoLoginCommand, which passes openid and the
     * token fields only when stat is 0.
     */
    public static UnRegisterble childAutoLogin(OnChildAutoLoginListener listener) {
        AccountLog.debug(TAG, "childAutoLogin");
        CommandBase command = new AccountAutoLoginCommand(listener);
        command.start();
        return command;
    }

    public static UnRegisterble updateUserInfo(String callingStack, HashMap<String, String> userInfoMapUpdated, OnUserInfoUpdateListener listener) {
        CommandBase command = new UpdateUserInfoCommand(callingStack, userInfoMapUpdated, listener);
        command.start();
        return command;
    }

    /**
     * The reply comes back as a JSON string built from every key of the service's reply.
     */
    public static UnRegisterble verifyPasswordInfo(String password, boolean removeAccount, OnPasswordInfoVerifyListener listener) {
        CommandBase command = new AccountPasswordVerifyCommand(password, removeAccount, listener);
        command.start();
        return command;
    }

    public static UnRegisterble getOpenToken(boolean needVerifyPwd, Activity fragmentActivity,
                                             final OnAccountInfoRemouteResultListener listener) {
        AccountLog.debug(TAG, "getOpenToken");
        CommandBase command = new OpenTokenCommand(needVerifyPwd, fragmentActivity, listener);
        command.start();
        return command;
    }

    /**
     * Same as getOpenToken, but it also names the account and uses OpenTokenOverseaCommand.
     */
    public static UnRegisterble getOpenTokenForAccount(boolean needVerifyPwd, String accountName, Activity fragmentActivity,
                                                       final OnAccountInfoRemouteResultListener listener) {
        AccountLog.debug(TAG, "getOpenToken");
        CommandBase command = new OpenTokenOverseaCommand(needVerifyPwd, accountName, fragmentActivity, listener);
        command.start();
        return command;
    }

    /**
     * The given context goes to the command, while start itself uses BaseLib's context.
     */
    public static UnRegisterble getFamilyGroupRealTime(OnFamilyGroupRealTimeListener listener, Context context) {
        AccountLog.debug(TAG, "getFamilyGroupRealTime");
        CommandBase command = new FamilyGroupRealTimeCommand(listener, context);
        command.start();
        return command;
    }

    public static UnRegisterble getChildAccountInfo( OnGetChildAccountInfoListener listener) {
        AccountLog.debug(TAG, "getChildAccountInfo");
        CommandBase command = new ChildAccountInfoCommand(listener);
        command.start();
        return command;
    }

    public static UnRegisterble getNickNameRealTime(OnNickNameRealTimeListener listener, Context context) {
        AccountLog.debug(TAG, "getNickNameRealTime");
        CommandBase command = new NickNameRealTimeCommand(listener, context);
        command.start();
        return command;
    }

    /**
     * 获取用户信息
     */
    public static UnRegisterble getUserInfo(
            String callingStack,
            String fromType,
            int infoFlags,
            int lastCode,
            int forceServer,
            String[] userInfoInterestArray,
            boolean forceActive,
            OnUserInfoReceiveListener userInfoListener) {
        // All eight arguments are passed in the same order to GetUserInfoCommand.
        CommandBase command = new GetUserInfoCommand(
                callingStack,
                fromType,
                infoFlags,
                lastCode,
                forceServer,
                userInfoInterestArray,
                forceActive,
                userInfoListener);
        command.start();
        return command;
    }

    public static UnRegisterble faceVerify(String  callingStack, String  bizScene, Activity fragmentActivity, OnFaceVerifyResultListener listener) {
        if (!AccountUtils.isSupportFaceVerify()) {
            // The listener is called at once, on the caller's thread, with -10 and a fixed
            // message, and no command is started.
            listener.faceVerifyResult(-10,
                    "vivo\u8d26\u53f7\u7248\u672c\u8fc7\u4f4e\uff0c\u4e0d\u652f\u6301\u4eba\u8138\u8bc6\u522b", null);
            return null;
        }
        CommandBase command = new FaceVerifyCommand(callingStack, bizScene, fragmentActivity, listener);
        command.start();
        return command;
    }

    /**
     * 打开activity获取用户信息
     */
    public static UnRegisterble getUserInfoWithActivity(
            String callingPkg,
            String fromType,
            Activity fragmentActivity,
            OnUserInfoReceiveListener userInfoListener) {
        CommandBase command = new UserInfoWithActivityCommand(callingPkg, fromType, fragmentActivity, userInfoListener);
        command.start();
        return command;
    }

    public static void reportSecurityEvent(final BaseSecurityEvent securityEvent) {
        // Events are dropped unless the account app supports security events, a user is logged in,
        // and both details and packageName are non-empty.
        if (AccountUtils.isApkSupportSecurityEvent(BaseLib.getContext())
                && BBKAccountManager.getInstance().isLogin()
                && !TextUtils.isEmpty(securityEvent.details)  && !TextUtils.isEmpty(securityEvent.packageName)) {
            EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    // All checks and onRecorded calls run on the single pool thread, so queued
                    // events are checked one after another, never at the same time.
                    if (securityEvent.isRecentlyReported()) {
                        return;
                    }
                    AccountLog.debug("security_event_client_" + TAG, "securityEvent " + securityEvent.getType());
                    securityEvent.onRecorded();
                    new SecurityEventCommand(securityEvent).start();
                }
            });
        }
    }
}
