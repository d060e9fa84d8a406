/*
 * Reads device facts from Android system properties for the analytics code. Model, market name, OS
 * version, the overseas flag and the manufacturer flag are constants fixed at class load; the
 * region checks run on each call. The static fields call their getters once, in declaration order,
 * so each property is read the first time the class is touched and later changes are not seen. The
 * region answers use a cached country-region property, and fall back to the context's locale when
 * that property was unset.
 */
package com.vivo.analytics.core.utils;

import android.content.Context;
import android.os.Build;
import android.os.SystemProperties;
import android.text.TextUtils;

public class DeviceProperties {
    private static final String TAG = "PropUtls";

    /**
     * 获取机型
     */
    public static final String MODEL = getModel();
    /**
     * 获取手机的市场名称
     */
    public static final String MARKETING_NAME = getMarketName();
    /**
     * 获取手机的OS版本号
     */
    public static final String VERSION = getBuildVersion();
    /**
     * 是否为海外版本
     */
    public static final boolean OVERSEAS = isOverseas();

    /**
     * 默认属性缺省值
     */
    private static final String REGION_PLACEHOLDER = "#**#";
    // 国家码
    private static final String REGION = getCountryRegion(REGION_PLACEHOLDER);

    /**
     * True only when ro.product.manufacturer is exactly "vivo", case included; a missing property
     * reads as "none" and gives false.
     */
    public static final boolean IS_VIVO = isVivoManufacturer();

    /**
     * 获取国家码
     * 如果这个属性未设置，使用系统接口获取
     */
    public static String getCountryCode(Context context) {
        // REGION was read once at class load; the placeholder means the property was unset, so the
        // locale is asked instead. For example, no property and a device locale of en_IN give
        // "IN".
        String region = REGION;
        if (REGION_PLACEHOLDER.equals(region)) {
            region = getLocaleCountry(context);
        }

        return region;
    }

    private static String getLocaleCountry(Context context) {
        if (context != null) {
            return context.getResources().getConfiguration().locale.getCountry();
        }
        // Without a context the country is "N", which isChinaRegion counts as China.
        return "N";
    }

    /**
     * 中国地区设备
     */
    public static boolean isChinaRegion(Context context) {
        String region = getCountryCode(context);
        // An unknown country ("N", from a null context) counts as China, as do "CN" and "CN-ZH"; a
        // locale with an empty country yields "" and does not.
        return "CN".equals(region) || "CN-ZH".equals(region) || "N".equals(region);
    }

    /**
     * Names of the build properties read by the getters below; the model and version getters try
     * several of them in a fixed order.
     */
    static class PropertyKeys {
        private static final String PROP_PERSIST_BUILD_VERSION = "persist.vivo.build.version";
        private static final String PROP_BUILD_VERSION_BBK = "ro.build.version.bbk";
        private static final String PROP_PRODUCT_VERSION = "ro.vivo.product.version";
        private static final String PROP_PRODUCT_MODEL_BBK = "ro.product.model.bbk";
        private static final String PROP_PRODUCT_MODEL = "ro.vivo.product.model";
        private static final String PROP_INTERNET_NAME = "ro.vivo.internet.name";
        private static final String PROP_MARKET_NAME = "ro.vivo.market.name";
        private static final String UNKNOWN_VALUE = "UNKNOWN";
    }

    /**
     * SIM卡运营商所在国
     */
    public static String getSimOperatorCountry() {
        return SystemProperties.get("gsm.sim.operator.iso-country", "N");
    }

    /**
     * 检查当前设备是否是俄罗斯地区，获取地区码
     */
    public static boolean isRussia(Context context) {
        return "RU".equals(getCountryCode(context));
    }

    /**
     * 产品客户化属性
     */
    public static String getCustomization() {
        return SystemProperties.get("persist.sys.vivo.product.cust", "N");
    }

    /**
     * 网络运营商所在国
     */
    public static String getOperatorCountry() {
        return SystemProperties.get("gsm.operator.iso-country", "N");
    }

    /**
     * 获取OS版本
     */
    private static String getBuildVersion() {
        // The three keys are tried in turn and the first non-empty value wins; if all are empty
        // the result is "unknown".
        String version = SystemProperties.get(PropertyKeys.PROP_PERSIST_BUILD_VERSION, "");
        if ("".equals(version)) {
            version = SystemProperties.get(PropertyKeys.PROP_PRODUCT_VERSION, "");
        }
        if ("".equals(version)) {
            version = SystemProperties.get(PropertyKeys.PROP_BUILD_VERSION_BBK, "");
        }
        if ("".equals(version)) {
            version = "unknown";
        }
        return version;
    }

    /**
     * 加载属性：ro.vivo.product.overseas，获取是否为海外机型
     */
    private static boolean isOverseas() {
        // Only the exact lowercase value "yes" marks an overseas build; a missing property reads
        // as "no".
        String overseas = SystemProperties.get("ro.vivo.product.overseas", "no");
        return overseas.equals("yes");
    }


    /**
     * 读取prop.vivodata.visual属性
     */
    public static boolean isVisualEnabled() {
        // Read on every call, unlike the constants above, so a change to this property is seen at
        // once.
        return SystemProperties.getBoolean("prop.vivodata.visual", false);
    }

    /**
     * vivo手机
     */
    private static boolean isVivoManufacturer() {
        String manufacturer = SystemProperties.get("ro.product.manufacturer", "none");
        return manufacturer.equals("vivo");
    }

    /**
     * 获取机型
     */
    private static String getModel() {
        // The first key is tried; if it is empty the second is read, and that read itself defaults
        // to Build.MODEL.
        String model = SystemProperties.get(PropertyKeys.PROP_PRODUCT_MODEL_BBK, "");
        if ("".equals(model)) {
            model = SystemProperties.get(PropertyKeys.PROP_PRODUCT_MODEL, Build.MODEL);
        }
        if ("".equals(model)) {
            model = "unknown";
        }

        // All spaces are removed from the result, e.g. "Y 31 s" becomes "Y31s".
        return model.replace(" ", "");
    }

    /**
     * 当前国家码是否为印度
     */
    public static boolean isIndia(Context context) {
        return "IN".equals(getCountryCode(context));
    }

    /**
     * 获取对外的市场名称
     */
    private static String getMarketName() {
        // The internet name is preferred. It gets the "vivo " prefix unless it already contains
        // "vivo" in any case, so "X60" becomes "vivo X60" while "VIVO X60" is kept.
        String marketName = SystemProperties.get(PropertyKeys.PROP_INTERNET_NAME, "unknown");
        if (!TextUtils.isEmpty(marketName) && !"unknown".equals(marketName)) {
            if (!marketName.toLowerCase().contains("vivo")) {
                marketName = "vivo " + marketName;
            }
        } else {
            // This branch falls back to the market-name property, with the same prefix rule; if
            // that is also missing, Build.MODEL is used without a prefix.
            marketName = SystemProperties.get(PropertyKeys.PROP_MARKET_NAME, "unknown");
            if ("unknown".equals(marketName) || TextUtils.isEmpty(marketName)) {
                marketName = Build.MODEL;
            } else {
                if (!marketName.toLowerCase().contains("vivo")) {
                    marketName = "vivo " + marketName;
                }
            }
        }

        // Build.MODEL can still be empty, so the final "UNKNOWN" keeps the constant non-empty.
        if (TextUtils.isEmpty(marketName)) {
            marketName = "UNKNOWN";
        }

        return marketName;
    }

    /**
     * 获取机器商
     */
    public static String getManufacturer() {
        return SystemProperties.get("ro.product.manufacturer", "none");
    }

    /**
     * 获取机器序列号
     */
    public static String getSerialNumber() {
        return SystemProperties.get("ro.vendor.vivo.serialno", "");
    }

    /**
     * 获取国家/地区码
     */
    private static String getCountryRegion(String defaultValue) {
        // The caller passes the placeholder so that an unset property can be told apart from any
        // real region value.
        return SystemProperties.get("ro.product.country.region", defaultValue);
    }
}
