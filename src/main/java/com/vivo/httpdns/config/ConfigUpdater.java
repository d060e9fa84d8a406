/*
 * Decides when to fetch the remote DNS config and runs that fetch. init must come first: it
 * records whether the app is a system persistent app, starts a background handler thread and loads
 * the Config. refresh either skips while the config is usable and not due, fetches at once when
 * isForceUpdate says so, or posts the fetch delayed by delayTime minutes on the handler thread. A
 * finished fetch may start pre-parsing up to PRE_PARSE_MAX_COUNT domains through the
 * RequestManager, and needUpdate reads the shared status to tell callers whether refresh should
 * run again.
 */
package com.vivo.httpdns.config;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Handler;
import android.os.HandlerThread;

import com.vivo.httpdns.callback.ResultCallback;
import com.vivo.httpdns.config.Config.UpdateStatus;
import com.vivo.httpdns.core.NamedRunnable;
import com.vivo.httpdns.core.RequestManager;
import com.vivo.httpdns.http.HttpRequest;
import com.vivo.httpdns.log.HttpDnsLog;
import com.vivo.httpdns.parser.config.ConfigParser;
import com.vivo.httpdns.util.AppUtils;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * 配置更新中心
 */
public class ConfigUpdater {

    private static final String TAG = "ConfigUpdater";

    private final RequestManager requestManager;

    /**
     * Set in init from the application flags; it stays false when no ApplicationInfo could be
     * read.
     */
    private boolean systemPersistent;

    /**
     * Bound to the "v-delay-config" thread by init; null before then.
     */
    private Handler handler;

    /**
     * Assigned once in init; refresh and startPreParse return early while it is still null.
     */
    private volatile Config config;

    public ConfigUpdater(RequestManager requestManager) {
        this.requestManager = requestManager;
    }

    /**
     * Ordinary apps retry after FAILED only while the config is unusable, whereas system
     * persistent apps retry after any FAILED. Both also run when the status is still IDLE.
     */
    public boolean needUpdate() {
        if (HttpDnsLog.DEBUG) {
            HttpDnsLog.debug(TAG, "check update config, this " + (systemPersistent ? "is" : "is not") + " system persistent app");
        }

        if (!systemPersistent) {
            return config.getStatus() == UpdateStatus.IDLE
                    || (config.getStatus() == UpdateStatus.FAILED && !config.isAvailable()) //只允许配置更新失败，且配置本身无效的情况下再次更新
                    ? true : false;
        }

        return config.getStatus() == UpdateStatus.IDLE
                || config.getStatus() == UpdateStatus.FAILED
                ? true : false;
    }

    /**
     * Returns false only before init; it returns true whenever it runs, even when no fetch
     * happens.
     */
    public boolean refresh() {

        if (config == null) {
            if (HttpDnsLog.DEBUG) {
                HttpDnsLog.error(TAG, "please first init SDK!");
            }
            return false;
        }

        //未到更新周期且配置有效则不更新
        if (!config.isRefreshExpired() && config.isAvailable()) {
            if (HttpDnsLog.DEBUG) {
                HttpDnsLog.debug(TAG, "config is not expired");
            }
            // FAILED here means no fetch was done, so needUpdate blocks another attempt for
            // ordinary apps that hold a usable config.
            config.setStatus(UpdateStatus.FAILED);
        } else {
            // UPDATING is set first so needUpdate returns false while the fetch runs or waits on
            // the handler.
            config.setStatus(UpdateStatus.UPDATING);
            // isForceUpdate also advances the delay counter, so three delayed refreshes in a row
            // are followed by an immediate one.
            if (config.isForceUpdate()) { //若次数过多，则强制更新
                if (HttpDnsLog.DEBUG) {
                    HttpDnsLog.error(TAG, "force update config for expire count");
                }
                doUpdateConfig();
            } else {
                // The delay is delayTime minutes in milliseconds: 5 gives 300000 ms, and 0 runs
                // the fetch on the handler thread without waiting.
                if (HttpDnsLog.DEBUG) {
                    HttpDnsLog.error(TAG, "delay update config " + config.getDelayTime() + " minutes");
                }
                //延迟 delayTime 分钟后更新
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        doUpdateConfig();
                    }
                }, (TimeUnit.MINUTES.toMillis(1)) * config.getDelayTime());
            }
        }

        return true;
    }

    /**
     * Enqueues a config request parsed by ConfigParser and reports the outcome only by writing the
     * status.
     */
    private void doUpdateConfig() {
        if (HttpDnsLog.DEBUG) {
            HttpDnsLog.debug(TAG, "doUpdateConfig");
        }

        HttpRequest request = requestManager.getHttpClient().newRequest();
        requestManager.getHttpClient().newCall(requestManager, request, new ConfigParser())
                .enqueue(new ResultCallback<Config>() {
                    @Override
                    public void succeed(Config config) {
                        // Even a successful fetch leaves the status at FAILED and then starts
                        // pre-parsing.
                        ConfigUpdater.this.config.setStatus(UpdateStatus.FAILED);
                        startPreParse();
                    }

                    @Override
                    public void failed(int code, String msg) {
                        if (HttpDnsLog.DEBUG) {
                            HttpDnsLog.error(TAG, "config update failed!, code:" + code + ",msg:" + msg);
                        }
                        ConfigUpdater.this.config.setStatus(UpdateStatus.FAILED);
                    }
                });
    }


    /**
     * Always returns true; it must run before refresh or needUpdate, which read handler and
     * config.
     */
    public boolean init(Context context, String iid) {
        ApplicationInfo applicationInfo = AppUtils.getApplicationInfo(context);
        if (applicationInfo != null) {
            // Only apps that carry both FLAG_SYSTEM and FLAG_PERSISTENT count as system
            // persistent.
            systemPersistent = (applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0 && (applicationInfo.flags & ApplicationInfo.FLAG_PERSISTENT) != 0;
            if (HttpDnsLog.DEBUG) {
                HttpDnsLog.debug(TAG, "this " + (systemPersistent ? "is" : "is not") + " system persistent app");
            }
        }

        HandlerThread thread = new HandlerThread("v-delay-config");
        thread.start();
        // Delayed config fetches and the pre-parse trigger run on this thread, not on the
        // caller's.
        handler = new Handler(thread.getLooper());

        //创建配置对象
        String key = AppUtils.getConfigName(context, iid);                                 // 生成sp key
        // The store key comes from AppUtils.getConfigName, so each iid gets its own saved config.
        config = new Config(context, key);
        return true;
    }


    public Config getConfig() {
        return config;
    }


    /**
     * Returns without work when init has not run, the switch is off or the domain list is empty.
     */
    public void startPreParse() {
        if (config == null) {
            if (HttpDnsLog.DEBUG) {
                HttpDnsLog.warn(TAG, "config is null!");
            }
            return;
        }

        if (!config.isPreParseSwitchOn()) {
            if (HttpDnsLog.DEBUG) {
                HttpDnsLog.debug(TAG, "config pre-parse switch is closed!");
            }
            return;
        }

        final List<String> preParseList = config.getPreParseList();
        if (preParseList == null || preParseList.isEmpty()) {
            if (HttpDnsLog.DEBUG) {
                HttpDnsLog.warn(TAG, "config pre-parse domains is empty!");
            }
            return;
        }

        if (handler != null) {
            // Waits 500 ms on the handler thread before it queues the resolves.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    if (HttpDnsLog.DEBUG) {
                        HttpDnsLog.debug(TAG, "pre-parse domains");
                    }
                    // subList gives a view of the first ten entries, so a list of 15 domains
                    // resolves only the first 10.
                    List<String> list = preParseList.size() > Config.PRE_PARSE_MAX_COUNT ? preParseList.subList(0, Config.PRE_PARSE_MAX_COUNT) : preParseList;
                    for (final String domain : list) {
                        // Each domain is resolved in its own NamedRunnable handed to the
                        // RequestManager.
                        requestManager.execute(new NamedRunnable("v-pre-parse") {
                            @Override
                            protected void execute() {
                                requestManager.resolve(domain);
                            }
                        });
                    }
                }
            }, 500);
        }
    }

}
