/*
 * Sets up the widget process's shared services when the application starts. onCreate initialises
 * the base library and key-value store first. It then runs security, the analytics tracker and DNS
 * setup inside one try block, so a failure there skips the rest of that block but not the later
 * steps. After that it applies the configured wallet URL, changes the cipher mode only in the test
 * environment, and finally refreshes outdated widgets.
 */
package com.vivo.wallet.appwidget;

import app.concurrent.MainThreadExecutor;

import app.util.ConfigEnvManager;
import app.util.Logger;
import app.util.MmkvManager;
import app.util.WalletUtils;
import app.util.WidgetUtils;

import android.content.Context;

import androidx.multidex.MultiDexApplication;

import com.vivo.analytics.VivoTracker;
import com.vivo.analytics.config.Config;
import com.vivo.httpdns.HttpDnsService;
import com.vivo.ic.BaseLib;
import com.vivo.seckeysdk.SecurityKeyCipher;
import com.vivo.security.SecurityInit;

/**
 * @描述 完成必要的基础服务初始化
 */
public class WalletWidgetApp extends MultiDexApplication {
    private static void initHttpDnsAsync(Context context) {
        // Hands initHttpDns to MainThreadExecutor instead of calling it inline; when it runs
        // relative to the rest of onCreate depends on that executor.
        MainThreadExecutor.execute(() -> initHttpDns(context));
    }

    private static void initHttpDns(Context context) {
        // Any exception from the DNS init is logged and swallowed, so startup goes on without it.
        try {
            //服务全局初始化接口
            HttpDnsService.init(context);
        } catch (Exception e) {
            Logger.error("WalletWidgetApp", "error when init httpdns or weex engine");
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // BaseLib must be set up before the steps below, because SecurityInit and
        // SecurityKeyCipher take their context from BaseLib.getContext().
        BaseLib.init(this, "vivo_wallet.appwidget.");
        MmkvManager.init(this);
        try {
            // If this throws, the tracker, DNS and tracker-disable steps after it in this block
            // are skipped and only the exception message is logged.
            SecurityInit.initialize(BaseLib.getContext());

            VivoTracker.init(this);
            VivoTracker.setConfig(new Config.Builder().setIdentifiers(60).build());

            // 初始化httpDns
            initHttpDnsAsync(this);

            // Tracking is switched off right after the tracker is configured.
            WalletUtils.setTrackerEnabled(false);
            Logger.debug("WalletWidgetApp", "SecurityInit.initialize success");
        } catch (Exception e) {
            Logger.error("WalletWidgetApp", "SecurityInit.initialize failure errorCode =" + e.getMessage());
        }

        // Runs whether or not the try block above succeeded.
        ConfigEnvManager.getInstance().applyWalletConfigUrl();

        // Only the test environment changes the cipher mode here; other environments leave it
        // untouched.
        if (ConfigEnvManager.getInstance().isTestEnv()) {
            Logger.debug("WalletWidgetApp", "test env, soft encrypt");
            try {
                // 测试环境使用软加密模式
                SecurityKeyCipher.getInstance(BaseLib.getContext(), "AAAAhQAAAAD9KTLCAAEAAAABDmZvckNvbnN0cnVjdG9yGWNvbS52aXZvLndhbGxldC5hcHB3aWRnZXQQMDE4dlBac2dpMTd4TXJVRQlFbmZvcmNpbmcteyJwcm90ZWN0aW9uVGhyZWFkTW9kZSI6Miwic2VjdXJpdHlNb2RlIjoyNTV9AA").setCipherMode(3);
            } catch (Exception e) {
                Logger.errorWithThrowable("WalletWidgetApp", "securityKeyCipherSoftMode error", e);
            }
        }
        // Runs last, after the config URL and any cipher mode change have been applied.
        WidgetUtils.refreshOutdatedWidgets(this);
    }
}
