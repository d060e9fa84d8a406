/*
 * Picks which login implementation callers use and exposes it through the public loginInterface
 * field. The choice is made in the constructor, so the first getInstance call, guarded by
 * double-checked locking, fixes the selection for the singleton. Calling selectLoginPresenter
 * again re-evaluates it.
 */
package com.evmerel.account.base.proxy;

import com.evmerel.account.base.data.AppPackageInfo;
import com.evmerel.account.base.common.absinterface.AccountLoginInterface;
import com.evmerel.account.base.passport.PassportLoginPresenter;
import com.evmerel.account.base.presenter.NoLoginPresenter;
import com.evmerel.account.base.presenter.SystemAppLoginPresenter;
import com.evmerel.account.base.presenter.NonSystemAppLoginPresenter;
import com.evmerel.account.base.utils.AccountUtils;
import com.evmerel.account.base.utils.AccountLog;

/** * 登录的调度器 */ 
public class AccountLoginProxy {
    private final String TAG = "AccountLoginProxy";
	public AccountLoginInterface loginInterface;

    /**
     * Volatile so the double-checked locking in getInstance never hands out a half-built instance.
     */
    public static volatile AccountLoginProxy instance;

    public AccountLoginProxy() {
        selectLoginPresenter();
    }

    public static AccountLoginProxy getInstance() {
        if (instance == null) {
            synchronized (AccountLoginProxy.class) {
                if (instance == null) {
                    instance = new AccountLoginProxy();
                }
            }
        }
        return instance;
    }

    /**
     * 选择登录的调度
     */
    public void selectLoginPresenter() {
        if (AccountUtils.isVivoPhone()) {
            AccountLog.info(TAG, "isVivoPhone");
            // A negative account version sends login to NoLoginPresenter even when
            // AccountUtils.isVivoPhone() is true.
            if (AccountUtils.getAccountVersion() < 0) {
                loginInterface = new NoLoginPresenter();
            } else if (AppPackageInfo.getInstance().isSystemApp) {
                AccountLog.info(TAG, "current is system app");
                // System and non-system presenters are shared singletons created here on first
                // use, so repeated selection reuses the same instance.
                if (SystemAppLoginPresenter.instance == null) {
                    synchronized (SystemAppLoginPresenter.class) {
                        if (SystemAppLoginPresenter.instance == null) {
                            SystemAppLoginPresenter.instance = new SystemAppLoginPresenter();
                        }
                    }
                }
                loginInterface = SystemAppLoginPresenter.instance;
            } else {
                AccountLog.info(TAG, "current is not system app");
                if (NonSystemAppLoginPresenter.instance == null) {
                    synchronized (SystemAppLoginPresenter.class) {
                        if (NonSystemAppLoginPresenter.instance == null) {
                            NonSystemAppLoginPresenter.instance = new NonSystemAppLoginPresenter();
                        }
                    }
                }
                loginInterface = NonSystemAppLoginPresenter.instance;
            }
        } else if (AppPackageInfo.getInstance().isImportPassportSdk()) {
            AccountLog.info(TAG, "not VivoPhone import SDK");
            // Catching Throwable also covers Errors raised while obtaining the passport presenter;
            // any of them falls back to NoLoginPresenter, so every branch leaves loginInterface
            // set.
            try {
                loginInterface = PassportLoginPresenter.getInstance();
            } catch (Throwable e) {
                AccountLog.errorWithException(TAG, "", e);
                loginInterface = new NoLoginPresenter();
            }
        } else {
            // With neither the device check nor the passport SDK available, only NoLoginPresenter
            // remains.
            AccountLog.error(TAG, "You must import AccountSDK3.0 for other brands of phones!!!!");
            loginInterface = new NoLoginPresenter();
        }
    }
}
