/*
 * Keeps one shared list of token-update listeners and drives them from AccountManager account
 * changes. The first registration subscribes this object to updates for the "BBKOnLineService"
 * account type, and an unregister call that leaves the list empty unsubscribes it. On each update
 * the token is read through NonSysAccountInfoImpl and reduced to present or absent. That result
 * goes to every listener unless it repeats the last reported state and token.
 */
package com.evmerel.account.base.presenter;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.OnAccountsUpdateListener;
import android.text.TextUtils;

import com.evmerel.account.base.OnVivoTokenUpdateListener;
import com.vivo.ic.BaseLib;
import com.evmerel.account.base.listener.ValidateTokenUpdateInterface;
import com.evmerel.account.base.utils.AccountLog;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public class ValidateVivoTokenUpdatePresenter implements OnAccountsUpdateListener, ValidateTokenUpdateInterface {
    /**
     * volatile lets the double-checked lock in getInstance publish a fully built instance to other
     * threads.
     */
    public static volatile ValidateVivoTokenUpdatePresenter instance;
    public CopyOnWriteArrayList<OnVivoTokenUpdateListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * 0 means nothing has been reported yet, 1 means a token was present, and -1 means it was
     * absent. lastToken holds the last non-empty token.
     */
    public AtomicInteger lastPwdState = new AtomicInteger(0);
    public AtomicReference<String> lastToken = new AtomicReference<>("");

    public static ValidateVivoTokenUpdatePresenter getInstance() {
        if (instance == null) {
            synchronized (ValidateVivoTokenUpdatePresenter.class) {
                if (instance == null) {
                    instance = new ValidateVivoTokenUpdatePresenter();
                }
            }
        }
        return instance;
    }

    @Override
    public void onAccountsUpdated(Account[] accounts) {
        AccountLog.info("ValidateVivoToeknUpdatePresenter", "onAccountsUpdated ...");
        String token = "";
        Account account = null;
        for (Account candidate : accounts) {
            // Only the first account of that type is used. If none matches, nothing is reported
            // and the stored state is unchanged.
            if ("BBKOnLineService".equals(candidate.type)) {
                AccountLog.debug("ValidateVivoToeknUpdatePresenter", "-------currentLogin Type is account-------");
                account = candidate;
                token = NonSysAccountInfoImpl.getInstance().getAccountInfo("validateToken");
                break;
            }
        }
        if (account != null) {
            int state = TextUtils.isEmpty(token) ? -1 : 1;
            AccountLog.debug("ValidateVivoToeknUpdatePresenter", "LastPwdState state is: " + this.lastPwdState.get() + "currentPwdState :" + state);
            // The first update always passes because the state starts at 0. For example, after
            // state 1 with token "t1" is reported, another update with "t1" is skipped, while "t2"
            // notifies again.
            if (this.lastPwdState.get() != 0 && this.lastPwdState.get() == state && TextUtils.equals(this.lastToken.get(), token)) {
                return;
            }
            if (TextUtils.isEmpty(token)) {
                this.lastPwdState.set(-1);
            } else {
                this.lastPwdState.set(1);
                this.lastToken.set(token);
            }
            AccountLog.debug("ValidateVivoToeknUpdatePresenter", "mListeners size is: " + this.listeners.size());
            for (OnVivoTokenUpdateListener listener : this.listeners) {
                AccountLog.debug("ValidateVivoToeknUpdatePresenter", "----------------accountUpdateListener---------");
                // Listeners receive only whether a token exists, not the token itself. The
                // copy-on-write list lets them register or unregister during this loop.
                listener.onVivoTokenUpdate(!TextUtils.isEmpty(token));
            }
        }
    }

    @Override
    public void registerTokenUpdateListener(OnVivoTokenUpdateListener listener) {
        AccountLog.info("ValidateVivoToeknUpdatePresenter", "registerTokenUpdateListener");
        // The size check comes before the add, so the AccountManager subscription is made when the
        // list was empty. A null handler delivers callbacks on the main thread, and false asks for
        // no immediate callback.
        if (this.listeners.size() == 0) {
            AccountManager accountManager = AccountManager.get(BaseLib.getContext());
            try {
                accountManager.addOnAccountsUpdatedListener(this, null, false, new String[]{"BBKOnLineService"});
            } catch (Exception e) {
                AccountLog.errorWithException("ValidateVivoToeknUpdatePresenter", "", e);
            }
        }
        // Null and duplicate listeners are not added.
        if (listener != null && !this.listeners.contains(listener)) {
            this.listeners.add(listener);
        }
    }

    @Override
    public void unRegisterTokenUpdateListener(OnVivoTokenUpdateListener listener) {
        AccountLog.info("ValidateVivoToeknUpdatePresenter", "unRegisterTokenUpdateListener");
        if (listener != null) {
            this.listeners.remove(listener);
        }
        // Once the list is empty the subscription is removed; AccountManager failures are only
        // logged.
        if (this.listeners.size() == 0) {
            AccountManager accountManager = AccountManager.get(BaseLib.getContext());
            try {
                AccountLog.debug("ValidateVivoToeknUpdatePresenter", "unRegisterTokenUpdateListener remove accountmanager");
                accountManager.removeOnAccountsUpdatedListener(this);
            } catch (Exception e) {
                AccountLog.errorWithException("ValidateVivoToeknUpdatePresenter", "", e);
            }
        }
    }
}
