/*
 * Reads a channel string from the application's manifest metadata and maps it to an environment.
 * TEST, DEV and PRE select the test base address, an empty value or OFFICIAL selects production,
 * and any other value yields the marker "ERROR". applyWalletConfigUrl pushes the chosen address
 * into ServerConfig and falls back to production on that marker. Every query reads the metadata
 * again, and the singleton holds no state.
 */
package app.util;

import net.obverel.ServerConfig;

import android.text.TextUtils;

import com.vivo.ic.BaseLib;

/**
 * 环境配置类
 */
public class ConfigEnvManager {

    private ConfigEnvManager() {

    }

    private static volatile ConfigEnvManager instance;

    /**
     * Double-checked locking: the volatile field makes the instance built inside the lock visible
     * to threads that take the unlocked fast path.
     */
    public static ConfigEnvManager getInstance() {
        if (instance != null) {
            return instance;
        }
        synchronized (ConfigEnvManager.class) {
            if (instance == null) {
                instance = new ConfigEnvManager();
            }
        }
        return instance;
    }

    public String getServiceChannel() {
        String channel = "";
        try {
            android.content.Context context = BaseLib.getContext();
            // Flag 128 is the platform's GET_META_DATA, which fills metaData. A missing key gives
            // null, which callers treat like empty through TextUtils. Any exception, such as
            // absent metadata, is logged and leaves the empty string.
            channel = BaseLib.getContext().getPackageManager().getApplicationInfo(context.getPackageName(), 128).metaData.getString("service_channel");
        } catch (Exception e) {
            Logger.error("ConfigEnvManager", e.getMessage());
        }
        return channel;
    }

    public String getWalletConfigUrl() {
        String serviceChannel = getServiceChannel();
        Logger.debug("ConfigEnvManager", "getWalletConfigUrl env=" + serviceChannel);
        return (TextUtils.equals("TEST", serviceChannel) || TextUtils.equals("DEV", serviceChannel) || TextUtils.equals("PRE", serviceChannel)) ? "http://config.example" : (TextUtils.isEmpty(serviceChannel) || TextUtils.equals("OFFICIAL", serviceChannel)) ? "https://config.example" : "ERROR";
    }

    public boolean isProduction() {
        String serviceChannel = getServiceChannel();
        return TextUtils.isEmpty(serviceChannel) || TextUtils.equals("OFFICIAL", serviceChannel);
    }


    /**
     * 设置环境地址
     */
    public void applyWalletConfigUrl() {
        String walletConfigUrl = getWalletConfigUrl();
        ServerConfig.setBaseUrl((TextUtils.equals(walletConfigUrl, "ERROR") || TextUtils.isEmpty(walletConfigUrl) || TextUtils.equals(walletConfigUrl, "OFFICIAL")) ? "https://config.example" : walletConfigUrl);
    }

    /**
     * 是否是测试环境
     *
     * @return true-是测试环境 false-非测试环境
     */
    public boolean isTestEnv() {
        String serviceChannel = getServiceChannel();
        return TextUtils.equals("TEST", serviceChannel) || TextUtils.equals("DEV", serviceChannel);
    }

}
