/*
 * Test helper that returns the account SDK to an unstarted state and makes the Robolectric device
 * look like one with the account app installed and signed in. Tests call reset first, then
 * installAccountApp, then logIn, as VivoTrackerTest does. reset clears the SDK's static instances
 * and re-inits BaseLib with the current application. installAccountApp registers the account
 * package and CommandService, and answers binds to the command-service intent with that service's
 * binder. logIn adds an account with openid, uuid and vivotoken user data.
 */
package com.evmerel.account.base;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.evmerel.account.CommandService;
import com.evmerel.account.base.command.CommandManager;
import com.evmerel.account.base.command.CommandServiceManager;
import com.evmerel.account.base.data.AppPackageInfo;
import com.evmerel.account.base.data.UserInfoStore;
import com.evmerel.account.base.passport.PassportInfoPresenter;
import com.evmerel.account.base.proxy.AccountLoginProxy;
import com.evmerel.account.base.proxy.AccountManagerProxy;
import com.vivo.ic.BaseLib;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

/** Puts the account SDK back to its unstarted state and plays the phone's account app for tests. */
public final class AccountHost {
    private AccountHost() {
    }

    /**
     * Nulls the init flag and the static instances so state from an earlier test does not carry
     * over; PassportInfoPresenter keeps its instance and only has its account removed.
     */
    public static Application reset() {
        AccountSdkInitHelper.isInited = false;
        BBKAccountManager.instance = null;
        AppPackageInfo.instance = null;
        UserInfoStore.instance = null;
        AccountManagerProxy.instance = null;
        AccountLoginProxy.instance = null;
        CommandServiceManager.instance = null;
        CommandManager.sInstance = null;
        PassportInfoPresenter.getInstance().removeAccount();
        Application app = RuntimeEnvironment.getApplication();
        // BaseLib is initialised after the clearing, with the current test's application.
        BaseLib.init(app);
        return app;
    }

    /** A phone of the account app's maker, with the account app and its command service installed. */
    public static void installAccountApp(Application app) {
        // Sets the manufacturer string, installs the account package with version name 6.0, and
        // declares CommandService in it with an intent filter for the command-service action.
        ShadowBuild.setManufacturer("vivo");
        PackageInfo info = new PackageInfo();
        info.packageName = "com.evmerel.account";
        info.versionName = "6.0";
        shadowOf(app.getPackageManager()).installPackage(info);
        ComponentName service = new ComponentName("com.evmerel.account", CommandService.class.getName());
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(app.getPackageManager()).addIntentFilterForService(service,
                new IntentFilter("com.evmerel.account.commandService"));
        // As on a phone, unbinding does not report the service as disconnected.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        // A bindService whose intent has exactly this action and package receives the binder of a
        // freshly created CommandService, so the SDK talks to real service code in the same
        // process.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.evmerel.account.commandService").setPackage("com.evmerel.account"), service,
                Robolectric.buildService(CommandService.class).create().get().onBind(null));
    }

    /** Logs an account in the way the account app does: its account in AccountManager. */
    public static Account logIn(Application app, String openid, String uuid, String vivotoken) {
        // The name and type are fixed, so a second logIn in one test finds the account already
        // present (addAccountExplicitly returns false) and only overwrites the three user-data
        // values.
        Account account = new Account("user1", "BBKOnLineService");
        AccountManager accountManager = AccountManager.get(app);
        accountManager.addAccountExplicitly(account, "secret", null);
        accountManager.setUserData(account, "openid", openid);
        accountManager.setUserData(account, "uuid", uuid);
        accountManager.setUserData(account, "vivotoken", vivotoken);
        return account;
    }

    /**
     * Runs the tasks queued on the paused main looper that are due at the current clock time, such
     * as delivering service connections.
     */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
