/*
 * Checks that CommandExecutor delivers each reply from the account app's command service to the
 * listener that asked for it, and that the service is bound again after every listener has been
 * removed. AccountHost sets up the shared state: reset, an installed account app and a logged-in
 * user. Replies are only checked after AccountHost.idle(), because the tests expect no listener to
 * have run before that call. Both tests write every reply into a local list and check it
 * afterwards.
 */
package com.evmerel.account.base.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;

import com.evmerel.account.base.AccountHost;
import com.evmerel.account.base.AccountSDKRspCode;
import com.evmerel.account.base.OnOpentokenResultListener;
import com.evmerel.account.base.OnAccountsLoginListener;
import com.evmerel.account.base.OnUserInfoReceiveListener;
import com.evmerel.account.base.listener.UnRegisterble;
import com.evmerel.account.base.presenteroversea.OverseaSysAppOpenTokenPresenter;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Commands reach the account app's command service and each reply reaches the listener that asked. */
@RunWith(RobolectricTestRunner.class)
public class CommandExecutorTest {

    @Test
    public void commandsSentTogetherEachGetTheirOwnReply() {
        // The Application returned here is the one shadowOf inspects later to count service
        // bindings.
        Application app = AccountHost.reset();
        AccountHost.installAccountApp(app);
        // The openid "open-1" given here is what every user-info reply below is expected to carry.
        AccountHost.logIn(app, "open-1", "uuid-1", "token-1");
        // Each listener adds its own prefix to this shared list, so the checks can tell which
        // listener a reply went to.
        final List<String> answers = new ArrayList<>();

        // The returned handle is kept so this listener can be removed later, which is what lets
        // the service be released.
        UnRegisterble login = CommandExecutor.accountsLogin(new OnAccountsLoginListener() {
            @Override
            public void onAccountLogin(int stat, boolean isLogin, String msg) {
                answers.add("login " + stat + " " + isLogin);
            }
        });
        // Both commands are issued before idle(), so the two requests are waiting at the same
        // time.
        UnRegisterble info = CommandExecutor.getUserInfo("client", "scene", 1, 0, 0, null, false, new OnUserInfoReceiveListener() {
            @Override
            public void userInfoReceive(AccountSDKRspCode rspCode, Bundle userInfo) {
                answers.add("info " + rspCode.code + " " + userInfo.getString("openid"));
            }
        });
        AccountHost.idle();

        // Two entries plus the two distinct strings below mean each listener was called exactly
        // once, with its own reply.
        assertEquals(2, answers.size());
        // Login reports stat 200, while the user-info reply below carries code 0.
        assertTrue(answers.contains("login 200 true"));
        assertTrue(answers.contains("info 0 open-1"));

        // With the last listener gone the service is unbound, so the next command binds it again.
        login.unregisterListener();
        info.unregisterListener();
        // The count is taken after both handles are released, so an increase of exactly one shows
        // that the next command opened a fresh binding.
        int bindings = shadowOf(app).getBoundServiceConnections().size();
        CommandExecutor.getUserInfo("client", "scene", 1, 0, 0, null, false, new OnUserInfoReceiveListener() {
            @Override
            public void userInfoReceive(AccountSDKRspCode rspCode, Bundle userInfo) {
                answers.add("again " + userInfo.getString("openid"));
            }
        });
        AccountHost.idle();
        assertEquals(bindings + 1, shadowOf(app).getBoundServiceConnections().size());
        assertTrue(answers.contains("again open-1"));
    }

    @Test
    public void anOpenTokenRefusalReachesTheListenerAsAResultWithItsCode() throws Exception {
        // Only the reset state is used; no account app is installed and no user is logged in.
        AccountHost.reset();
        final List<String> answers = new ArrayList<>();
        new OverseaSysAppOpenTokenPresenter().requestOpenToken(false, null, "", new OnOpentokenResultListener() {
            @Override
            public void onOpentokenResult(String json) {
                answers.add(json);
            }
        });
        AccountHost.idle();
        // A refusal arrives through onOpentokenResult as JSON with stat 1, not as an exception;
        // get(0) fails outright if no reply came.
        assertEquals(1, new JSONObject(answers.get(0)).getInt("stat"));
    }
}
