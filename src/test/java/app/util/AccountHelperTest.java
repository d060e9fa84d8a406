/*
 * Each test resets AccountHost and gets a fresh Application. Once the account app is installed,
 * AccountHelper answers from the system account that logIn creates and returns null after that
 * account is removed. Where it is not installed, the answers come from the values held by
 * PassportInfoPresenter. A further test checks that the name from getAccountData matches the
 * proxy's user name.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;

import com.evmerel.account.base.AccountHost;
import com.evmerel.account.base.BBKAccountManager;
import com.evmerel.account.base.OnAccountDataListener;
import com.evmerel.account.base.passport.PassportInfoPresenter;
import com.evmerel.account.base.proxy.AccountManagerProxy;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app reads login state and identity through the account SDK's facade and the backend it picks. */
@RunWith(RobolectricTestRunner.class)
public class AccountHelperTest {
    private Application app;

    @Before
    public void setUp() {
        // reset returns the application that the later AccountHost and AccountManager calls use.
        app = AccountHost.reset();
    }

    @Test
    public void answersFromTheAccountAppsAccountUntilLogout() {
        // With the account app installed, login state comes from the AccountManager account.
        AccountHost.installAccountApp(app);
        Account account = AccountHost.logIn(app, "open-1", "uuid-1", "token-1");

        assertTrue(AccountHelper.isLogin2());
        assertEquals("open-1", AccountHelper.getOpenId());
        assertEquals("uuid-1", AccountHelper.getUuid2());
        assertEquals("token-1", AccountHelper.getVivoToken());

        // The account is removed the way the system does it, and idle lets the change reach the
        // helper before the asserts.
        AccountManager.get(app).removeAccountExplicitly(account);
        AccountHost.idle();

        assertFalse(AccountHelper.isLogin2());
        assertNull(AccountHelper.getOpenId());
        assertNull(AccountHelper.getUuid2());
        assertNull(AccountHelper.getVivoToken());
    }

    @Test
    public void accountDataGivesTheNameThatTheAccountInfoGives() throws InterruptedException {
        AccountHost.installAccountApp(app);
        Account account = AccountHost.logIn(app, "open-1", "uuid-1", "token-1");
        // The name the listener should report is stored as the account's userName user data.
        AccountManager.get(app).setUserData(account, "userName", "user-1");
        // A one-element array so the anonymous listener can write the result.
        final String[] name = new String[1];

        BBKAccountManager.getInstance(app).getAccountData(new OnAccountDataListener() {
            @Override
            public void onAccountInfo(String userName, String openid, String vivotoken, boolean isLogin) {
                name[0] = userName;
            }
        });
        // The listener is called asynchronously, so the test idles for up to about 5 s.
        for (int i = 0; i < 500 && name[0] == null; i++) {
            Thread.sleep(10);
            AccountHost.idle();
        }

        assertEquals("user-1", name[0]);
        // The proxy's cached name must match the name the listener received.
        assertEquals(name[0], AccountManagerProxy.getInstance().getUserName(false));
    }

    @Test
    public void otherPhonesAnswerFromThePassportAccount() {
        // No account app is installed here, so the test starts logged out and the state comes from
        // the passport presenter.
        PassportInfoPresenter passport = PassportInfoPresenter.getInstance();
        assertFalse(AccountHelper.isLogin2());
        // Setting the openid and vivotoken values is enough for isLogin2 to report true.
        passport.updateAccountInfo("openid", "open-2");
        passport.updateAccountInfo("vivotoken", "token-2");

        assertTrue(AccountHelper.isLogin2());
        assertEquals("open-2", AccountHelper.getOpenId());
        assertEquals("token-2", AccountHelper.getVivoToken());

        // Removing the account through the proxy clears the passport values as well.
        AccountManagerProxy.getInstance().removeAccount();

        assertFalse(AccountHelper.isLogin2());
        assertNull(AccountHelper.getOpenId());
    }
}
