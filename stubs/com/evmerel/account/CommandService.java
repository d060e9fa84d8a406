package com.evmerel.account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.evmerel.account.aidl.CommandCallBack;
import com.evmerel.account.aidl.CommandServiceAIDL;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the system account app's command service (action com.evmerel.account.commandService).
 * Its account state is the app's "BBKOnLineService" account in the system AccountManager: user data
 * holds openid, vivotoken and the profile fields, the password is the account's password, and no
 * such account means logged out. Each command is answered from that state on the callback its
 * caller registered, with the commandID it came with; while logged out every command but the
 * login check answers stat -4. Reports get no answer.
 */
public class CommandService extends Service {
    private static final String ACCOUNT_TYPE = "BBKOnLineService";
    private static final String[] PROFILE = {"openid", "uuid", "name", "nickName", "phonenum", "email",
            "smallAvatar", "biggerAvatar"};

    private final Map<String, CommandCallBack> callBacks = new ConcurrentHashMap<>();

    private final CommandServiceAIDL.Stub binder = new CommandServiceAIDL.Stub() {
        @Override
        public void registerCommandCallBack(String pkgAndPid, CommandCallBack callBack) {
            callBacks.put(pkgAndPid, callBack);
        }

        @Override
        public void doCommand(String pkgAndPid, Bundle command) throws RemoteException {
            Bundle reply = answer(pkgAndPid, command);
            CommandCallBack callBack = callBacks.get(pkgAndPid);
            if (reply != null && callBack != null) {
                reply.putString("commandID", command.getString("commandID"));
                callBack.onResult(pkgAndPid, reply);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    private Bundle answer(String caller, Bundle command) {
        String type = command.getString("commandType", "");
        if ("reporterHelper".equals(type)) {
            return null;
        }
        AccountManager accountManager = AccountManager.get(getApplicationContext());
        Account[] accounts = accountManager.getAccountsByType(ACCOUNT_TYPE);
        Account account = accounts.length > 0 ? accounts[0] : null;
        Bundle reply = new Bundle();
        if ("isAccountLogin".equals(type)) {
            reply.putInt("stat", 200);
            reply.putBoolean("isLogin", account != null);
            return reply;
        }
        if (account == null) {
            reply.putInt("stat", -4);
            reply.putString("msg", "account is not login");
            return reply;
        }
        reply.putInt("stat", 0);
        reply.putString("msg", "success");
        String openid = accountManager.getUserData(account, "openid");
        String vivotoken = accountManager.getUserData(account, "vivotoken");
        switch (type) {
            case "accountAutoLogin":
                reply.putString("openid", openid);
                reply.putString("vivotoken", vivotoken);
                reply.putString("vivoid", account.name);
                break;
            case "accountPasswordVerify":
                boolean right = command.getString("accountPassword", "").equals(accountManager.getPassword(account));
                reply.putInt("stat", right ? 200 : 400);
                if (right && command.getBoolean("isRemoveAccount")) {
                    accountManager.removeAccountExplicitly(account);
                }
                break;
            case "childAccountInfo":
                copy(accountManager, account, reply, "childAvatar", "childNickName", "childVivoid");
                break;
            case "faceVerifyPreCheck":
                reply.putString("randomNum", UUID.randomUUID().toString());
                break;
            case "getFamilyGroupRealTime":
                String members = accountManager.getUserData(account, "familyGroup");
                ArrayList<String> names = members == null ? new ArrayList<String>()
                        : new ArrayList<>(Arrays.asList(members.split(",")));
                reply.putInt("familyGroupNum", names.size());
                String role = accountManager.getUserData(account, "accountRole");
                reply.putInt("accountRole", role == null ? 0 : Integer.parseInt(role));
                reply.putStringArrayList("familyGroupAvatarNameList", names);
                break;
            case "getNickNameRealName":
                copy(accountManager, account, reply, "nickName", "smallAvatar", "biggerAvatar");
                reply.putString("tip", account.name);
                break;
            case "getUserInfo":
            case "getUserInfoWithActivity":
                copy(accountManager, account, reply, PROFILE);
                break;
            case "updateUserInfo":
                Serializable map = command.getSerializable("userInfoMap");
                if (map instanceof Map) {
                    for (Map.Entry<?, ?> entry : ((Map<?, ?>) map).entrySet()) {
                        accountManager.setUserData(account, (String) entry.getKey(), (String) entry.getValue());
                        reply.putString((String) entry.getKey(), (String) entry.getValue());
                    }
                }
                break;
            case "getOpenToken":
                // An app's open token is derived from the account's token and the calling package.
                reply.putInt("stat", 200);
                reply.putString("opentoken", derive(caller.substring(0, caller.lastIndexOf('_')), vivotoken));
                reply.putString("username", account.name);
                reply.putString("openid", openid);
                break;
            case "getOpenTokenOversea":
                reply.putInt("stat", 200);
                reply.putString("partnerOpenid", derive(command.getString("appId"), openid));
                reply.putString("openToken", derive(command.getString("appId"), vivotoken));
                break;
            case "securityEvent":
                break;
            default:
                reply.putInt("stat", -1);
                reply.putString("msg", "unknown command " + type);
        }
        return reply;
    }

    private static void copy(AccountManager accountManager, Account account, Bundle reply, String... keys) {
        for (String key : keys) {
            reply.putString(key, accountManager.getUserData(account, key));
        }
    }

    private static String derive(String scope, String secret) {
        return UUID.nameUUIDFromBytes((scope + ":" + secret).getBytes(StandardCharsets.UTF_8)).toString();
    }
}
