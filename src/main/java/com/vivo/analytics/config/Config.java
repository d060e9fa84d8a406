/*
 * Holds a reporting configuration as a fixed array of 25 nullable slots, where a null slot means
 * the option was never set and each getter substitutes its own default. BuilderImpl fills its own
 * slot array through chained setters, and build() copies that array into a new Config.
 * newBuilder() copies a Config's slots back into a builder, so a config is edited by copying and
 * rebuilding. The four upload URLs are per-device-type maps in slots 0 to 3, looked up by a type
 * key, with "phone" used when no key is given. merge() overlays another config's set slots onto
 * this one, and toString() and simpleInfo() render the slots for logging.
 */
package com.vivo.analytics.config;

import android.text.TextUtils;

import com.vivo.analytics.ApiMarker;
import com.vivo.analytics.core.utils.CommonUtils2;
import com.vivo.analytics.core.utils.NetworkUtils;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@ApiMarker
public class Config {
    public static final int NET_NO_LIMIT = 0;
    public static final int NET_NONE = -1;
    public static final int NET_WIFI = 1;
    /**
     * Device-type keys for the URL maps in slots 0 to 3. The one-argument URL setters and getters
     * pass the literal "phone", which equals TYPE_PHONE, so both forms reach the same map entry.
     */
    public static final String TYPE_FOLD_ABLE = "foldable";
    public static final String TYPE_PAD = "tablet";
    public static final String TYPE_PHONE = "phone";
    /**
     * One entry per BuilderImpl slot index, with null meaning unset. The array reference is final,
     * but merge() still overwrites its entries after construction.
     */
    private final Object[] values;

    @ApiMarker
    public static class BuilderImpl {
        /**
         * Slot indexes into values. The setters and the getters in Config use the numeric literals
         * directly rather than these names, so renumbering a slot means changing every literal
         * that refers to it in both classes.
         */
        private static final int BATTERY_CHARGING_ONLY_WIFI = 20;
        private static final int CUSTOM_PACKAGE_NAME = 17;
        private static final int DEFAULT_IDENTIFIERS = 16;
        private static final int ENCRYPT_ENABLE = 21;
        private static final int EXTERNAL_IDENTIFIER_ENABLE = 24;
        private static final int H5_IDENTIFIERS_STANDARD_BY_MAIN_APPID = 23;
        private static final int IDENTIFIERS = 8;
        private static final int ID_TRANSFORM = 13;
        private static final int IMD_MERGE_REPORT = 18;
        private static final int LOW_POWER_THRESHOLD = 12;
        /**
         * Equals the length allocated by the no-argument constructor; it is the slot count, not a
         * slot index.
         */
        private static final int MAX_SIZE = 25;
        private static final int ONLY_WIFI = 5;
        private static final int OVERSEAS = 4;
        private static final int OVERSEA_IDENTIFIERS = 9;
        private static final int REPORT_ENABLE = 6;
        private static final int REPORT_ENABLE_BATTERY_CHARGING = 19;
        private static final int REPORT_ENABLE_LOW_POWER = 11;
        private static final int REPORT_ENABLE_NETWORK_CHANGE = 14;
        private static final int REPORT_ENABLE_SAVE_POWER = 10;
        private static final int REPORT_ENABLE_SCREEN_OFF = 7;
        private static final int SHARED_REPORT = 15;
        private static final int SINGLE_DELAY_URL = 1;
        private static final int SINGLE_IMD_URL = 0;
        private static final int TRACE_DELAY_URL = 3;
        private static final int TRACE_IMD_URL = 2;
        private static final int USE_SESSION_TICKETS = 22;
        private final Object[] values;

        protected BuilderImpl() {
            // Every slot starts null, so a Config built without any setter calls reports each
            // getter's default.
            this.values = new Object[25];
        }

        protected BuilderImpl(Config config) {
            // Arrays.copyOf copies only the slot references, so a URL map in slots 0 to 3 is the
            // same object in the source Config and in this builder, and setUrl on the builder puts
            // into that shared map.
            this.values = Arrays.copyOf(config.values, config.values.length);
        }

        /**
         * The call is ignored when either the device type or the URL is null or empty, so an entry
         * can be replaced but never removed here. The first URL for a slot creates its map, and
         * later calls add to that map, keeping one URL per device type with the last one winning.
         */
        private void setUrl(int i, String str, String str2) {
            if (!TextUtils.isEmpty(str) && !TextUtils.isEmpty(str2)) {
                Object obj = this.values[i];
                if (obj instanceof Map) {
                    ((Map) obj).put(str, str2);
                } else {
                    // A ConcurrentHashMap lets readers call getUrl on a config that shares this
                    // map while entries are being added.
                    Map map = new ConcurrentHashMap(4);
                    this.values[i] = map;
                    map.put(str, str2);
                }
            }
        }

        protected Config build() {
            return new Config(this);
        }

        protected BuilderImpl setBatteryChargingReportOnlyWifi(boolean z) {
            this.values[20] = Boolean.valueOf(z);
            return this;
        }

        protected BuilderImpl setCustomPackageName(String str) {
            this.values[17] = str;
            return this;
        }

        protected BuilderImpl setDefaultIdentifiersEnable(boolean z) {
            this.values[16] = Boolean.valueOf(z);
            return this;
        }

        protected BuilderImpl setEncryptEnable(boolean z) {
            this.values[21] = Boolean.valueOf(z);
            return this;
        }

        protected BuilderImpl setExternalIdentifierEnable(boolean z) {
            this.values[24] = Boolean.valueOf(z);
            return this;
        }

        protected BuilderImpl setH5IdentifiersStandardByMainAppId(int i) {
            this.values[23] = Integer.valueOf(i);
            return this;
        }

        protected BuilderImpl setIdTransformEnable(boolean z) {
            this.values[13] = Boolean.valueOf(z);
            return this;
        }

        // Identifier flags accumulate across calls.
        protected BuilderImpl setIdentifiers(int i) {
            Object obj = this.values[8];
            // Example: setIdentifiers(0x1) followed by setIdentifiers(0x4) stores 0x5. A builder
            // made by newBuilder() starts from the config's stored mask, so through these setters
            // bits can only be added, never cleared.
            this.values[8] = obj != null ? Integer.valueOf(((Integer) obj).intValue() | i) : Integer.valueOf(i);
            return this;
        }

        protected BuilderImpl setImdMergeReportEnable(boolean z) {
            this.values[18] = Boolean.valueOf(z);
            return this;
        }

        // Clamped to the range 0..70.
        protected BuilderImpl setLowPowerThreshold(int i) {
            // Example: 85 is stored as 70 and -3 as 0. If this setter is never called, Config
            // reports 20 instead.
            if (i < 0) {
                i = 0;
            } else if (i > 70) {
                i = 70;
            }
            this.values[12] = Integer.valueOf(i);
            return this;
        }

        protected BuilderImpl setOnlyWifiReport(boolean z) {
            this.values[5] = Boolean.valueOf(z);
            return this;
        }

        protected BuilderImpl setOverseaIdentifiers(int i) {
            Object obj = this.values[9];
            // ORs into the stored mask the same way setIdentifiers does, but in slot 9.
            this.values[9] = obj != null ? Integer.valueOf(((Integer) obj).intValue() | i) : Integer.valueOf(i);
            return this;
        }

        protected BuilderImpl setReportEnable(boolean z) {
            this.values[6] = Boolean.valueOf(z);
            return this;
        }

        protected BuilderImpl setReportEnableWhenBatteryCharging(boolean z) {
            this.values[19] = Boolean.valueOf(z);
            return this;
        }

        protected BuilderImpl setReportEnableWhenLowPower(boolean z) {
            this.values[11] = Boolean.valueOf(z);
            return this;
        }

        protected BuilderImpl setReportEnableWhenNetWorkChange(boolean z) {
            this.values[14] = Boolean.valueOf(z);
            return this;
        }

        /**
         * This writes straight to NetworkUtils and not to the slot array. The effect is process-wide
         * and happens at once, even if build() is never called, and it is not carried over by
         * newBuilder() or merge().
         */
        protected BuilderImpl setReportEnableWhenNetworkUnavailable(boolean z) {
            NetworkUtils.setDisableNetworkDecide(z);
            return this;
        }

        protected BuilderImpl setReportEnableWhenSavePower(boolean z) {
            this.values[10] = Boolean.valueOf(z);
            return this;
        }

        protected BuilderImpl setReportEnableWhenScreenOff(boolean z) {
            this.values[7] = Boolean.valueOf(z);
            return this;
        }

        protected BuilderImpl setSharedReport(boolean z) {
            this.values[15] = Boolean.valueOf(z);
            return this;
        }

        protected BuilderImpl setSingleDelayUrl(String str) {
            // Delegates with the "phone" key, as do the other three single-argument URL setters.
            return setSingleDelayUrl("phone", str);
        }

        protected BuilderImpl setSingleImdUrl(String str) {
            return setSingleImdUrl("phone", str);
        }

        protected BuilderImpl setTraceDelayUrl(String str) {
            return setTraceDelayUrl("phone", str);
        }

        protected BuilderImpl setTraceImdUrl(String str) {
            return setTraceImdUrl("phone", str);
        }

        protected BuilderImpl setUseSessionTickets(boolean z) {
            this.values[22] = Boolean.valueOf(z);
            return this;
        }

        protected BuilderImpl setSingleDelayUrl(String str, String str2) {
            // Slot 1 holds single delay URLs. setSingleImdUrl uses slot 0, setTraceImdUrl slot 2
            // and setTraceDelayUrl slot 3, matching the getUrl indexes used by the getters.
            setUrl(1, str, str2);
            return this;
        }

        protected BuilderImpl setSingleImdUrl(String str, String str2) {
            setUrl(0, str, str2);
            return this;
        }

        protected BuilderImpl setTraceDelayUrl(String str, String str2) {
            setUrl(3, str, str2);
            return this;
        }

        protected BuilderImpl setTraceImdUrl(String str, String str2) {
            setUrl(2, str, str2);
            return this;
        }
    }

    /**
     * Public, deprecated face of BuilderImpl. Each override calls the protected parent method and
     * narrows the result to Builder; the cast holds because every parent setter returns this.
     * setExternalIdentifierEnable and setUseSessionTickets stay protected here, and
     * setH5IdentifiersStandardByMainAppId is not overridden, so none of those three is public
     * through Builder.
     */
    @ApiMarker
    @Deprecated
    public static final class Builder extends BuilderImpl {

        @Deprecated
        public Builder() {
        }

        @Override
        @Deprecated
        public Config build() {
            return super.build();
        }

        @Override
        @Deprecated
        public Builder setBatteryChargingReportOnlyWifi(boolean z) {
            return (Builder) super.setBatteryChargingReportOnlyWifi(z);
        }

        @Override
        @Deprecated
        public Builder setCustomPackageName(String str) {
            return (Builder) super.setCustomPackageName(str);
        }

        @Override
        @Deprecated
        public Builder setDefaultIdentifiersEnable(boolean z) {
            return (Builder) super.setDefaultIdentifiersEnable(z);
        }

        @Override
        @Deprecated
        public Builder setEncryptEnable(boolean z) {
            return (Builder) super.setEncryptEnable(z);
        }

        @Override
        protected Builder setExternalIdentifierEnable(boolean z) {
            return (Builder) super.setExternalIdentifierEnable(z);
        }

        @Override
        @Deprecated
        public Builder setIdTransformEnable(boolean z) {
            return (Builder) super.setIdTransformEnable(z);
        }

        @Override
        @Deprecated
        public Builder setIdentifiers(int i) {
            return (Builder) super.setIdentifiers(i);
        }

        @Override
        @Deprecated
        public Builder setImdMergeReportEnable(boolean z) {
            return (Builder) super.setImdMergeReportEnable(z);
        }

        @Override
        @Deprecated
        public Builder setLowPowerThreshold(int i) {
            return (Builder) super.setLowPowerThreshold(i);
        }

        @Override
        @Deprecated
        public Builder setOnlyWifiReport(boolean z) {
            return (Builder) super.setOnlyWifiReport(z);
        }

        @Override
        @Deprecated
        public Builder setOverseaIdentifiers(int i) {
            return (Builder) super.setOverseaIdentifiers(i);
        }

        @Override
        @Deprecated
        public Builder setReportEnable(boolean z) {
            return (Builder) super.setReportEnable(z);
        }

        @Override
        @Deprecated
        public Builder setReportEnableWhenBatteryCharging(boolean z) {
            return (Builder) super.setReportEnableWhenBatteryCharging(z);
        }

        @Override
        @Deprecated
        public Builder setReportEnableWhenLowPower(boolean z) {
            return (Builder) super.setReportEnableWhenLowPower(z);
        }

        @Override
        @Deprecated
        public Builder setReportEnableWhenNetWorkChange(boolean z) {
            return (Builder) super.setReportEnableWhenNetWorkChange(z);
        }

        @Override
        @Deprecated
        public Builder setReportEnableWhenSavePower(boolean z) {
            return (Builder) super.setReportEnableWhenSavePower(z);
        }

        @Override
        @Deprecated
        public Builder setReportEnableWhenScreenOff(boolean z) {
            return (Builder) super.setReportEnableWhenScreenOff(z);
        }

        @Override
        @Deprecated
        public Builder setSharedReport(boolean z) {
            return (Builder) super.setSharedReport(z);
        }

        @Override
        @Deprecated
        public Builder setSingleDelayUrl(String str) {
            return (Builder) super.setSingleDelayUrl(str);
        }

        @Override
        @Deprecated
        public Builder setSingleImdUrl(String str) {
            return (Builder) super.setSingleImdUrl(str);
        }

        @Override
        @Deprecated
        public Builder setTraceDelayUrl(String str) {
            return (Builder) super.setTraceDelayUrl(str);
        }

        @Override
        @Deprecated
        public Builder setTraceImdUrl(String str) {
            return (Builder) super.setTraceImdUrl(str);
        }

        @Override
        @Deprecated
        protected Builder setUseSessionTickets(boolean z) {
            return (Builder) super.setUseSessionTickets(z);
        }

        @Override
        @Deprecated
        public Builder setSingleDelayUrl(String str, String str2) {
            return (Builder) super.setSingleDelayUrl(str, str2);
        }

        @Override
        @Deprecated
        public Builder setSingleImdUrl(String str, String str2) {
            return (Builder) super.setSingleImdUrl(str, str2);
        }

        @Override
        @Deprecated
        public Builder setTraceDelayUrl(String str, String str2) {
            return (Builder) super.setTraceDelayUrl(str, str2);
        }

        @Override
        @Deprecated
        public Builder setTraceImdUrl(String str, String str2) {
            return (Builder) super.setTraceImdUrl(str, str2);
        }

        /**
         * Starts from a copy of an existing config's slots; newBuilder() reaches the builder state
         * through this constructor.
         */
        @Deprecated
        public Builder(Config config) {
            super(config);
        }
    }

    /**
     * Never returns null. The result is "" when the type key is null or empty, when the slot holds
     * no map, or when the map holds no String for that key.
     */
    private String getUrl(int i, String str) {
        Object obj = this.values[i];
        String str2 = "";
        String str3 = TextUtils.isEmpty(str) ? str2 : (!(obj instanceof Map) || !(((Map) obj).get(str) instanceof String)) ? str2 : (String) ((Map) obj).get(str);
        return !TextUtils.isEmpty(str3) ? str3 : str2;
    }

    private Object getValue(int i) {
        // Identifier masks are passed through CommonUtils2.getFlagNames only for toString(). Every
        // other slot is returned as stored, including the URL maps, which then print as maps.
        if (i == 8) {
            return CommonUtils2.getFlagNames(getIdentifiers());
        }
        if (i != 9) {
            return this.values[i];
        }
        return CommonUtils2.getFlagNames(getOverseaIdentifiers());
    }

    /**
     * Labels used by toString(). Slots without a label here, such as 4, 23 and 24, print as their
     * index number.
     */
    private String getValueName(int i) {
        if (i == 0) {
            return "singleImmUrl";
        }
        if (i == 1) {
            return "singleDelayUrl";
        }
        if (i == 2) {
            return "traceImmUrl";
        }
        if (i == 3) {
            return "traceDelayUrl";
        }
        if (i == 5) {
            return "onlyWifi";
        }
        if (i == 6) {
            return "reportEnable";
        }
        if (i == 7) {
            return "reportEnableScreenOff";
        }
        if (i == 8) {
            return "identifiers";
        }
        if (i == 9) {
            return "overseaIdentifiers";
        }
        if (i == 10) {
            return "reportEnableSavePower";
        }
        if (i == 11) {
            return "reportEnableLowPower";
        }
        if (i == 12) {
            return "lowPowerThreshold";
        }
        if (i == 13) {
            return "idTransform";
        }
        if (i == 14) {
            return "reportEnableNetworkChange";
        }
        if (i == 15) {
            return "sharedReport";
        }
        if (i == 16) {
            return "defaultIdentifiers";
        }
        if (i == 17) {
            return "customPackage";
        }
        if (i == 18) {
            return "ImmMergeReport";
        }
        if (i == 19) {
            return "reportEnableBatteryCharging";
        }
        if (i == 20) {
            return "batteryChargingOnlyWifi";
        }
        if (i == 21) {
            return "encryptEnable";
        }
        if (i != 22) {
            return String.valueOf(i);
        }
        return "useSessionTickets";
    }

    public String getCustomPackageName() {
        Object obj = this.values[17];
        // An unset slot yields "" rather than null.
        return obj != null ? (String) obj : "";
    }

    public int getH5IdentifiersMinVersion() {
        Object obj = this.values[23];
        // An unset slot yields Integer.MAX_VALUE rather than 0.
        return obj == null ? Integer.MAX_VALUE : ((Integer) obj).intValue();
    }

    public boolean getIdTransformEnable() {
        Object obj = this.values[13];
        return obj != null && ((Boolean) obj).booleanValue();
    }

    public int getIdentifiers() {
        Object obj = this.values[8];
        // Returns 0 when the mask was never set; hasIdentifiers() distinguishes an unset mask from
        // an explicitly stored 0.
        if (obj != null) {
            return ((Integer) obj).intValue();
        }
        return 0;
    }

    public int getLowPowerThreshold() {
        Object obj = this.values[12];
        if (obj != null) {
            return ((Integer) obj).intValue();
        }
        // Default threshold for an unset slot. Values that were set always lie in 0 to 70, because
        // the setter clamps them.
        return 20;
    }

    public int getOverseaIdentifiers() {
        Object obj = this.values[9];
        if (obj != null) {
            return ((Integer) obj).intValue();
        }
        return 0;
    }

    public String getSingleDelayUrl() {
        // Uses the "phone" key, as do the other no-argument URL getters.
        return getSingleDelayUrl("phone");
    }

    public String getSingleImdUrl() {
        return getSingleImdUrl("phone");
    }

    public String getTraceDelayUrl() {
        return getTraceDelayUrl("phone");
    }

    public String getTraceImdUrl() {
        return getTraceImdUrl("phone");
    }

    public boolean hasIdentifiers() {
        return this.values[8] != null;
    }

    public boolean hasOverseaIdentifiers() {
        return this.values[9] != null;
    }

    /**
     * Getters below differ in what an unset slot means. The obj == null || form defaults to true:
     * this one, default identifiers, report enable, low power, network change, save power, screen
     * off and session tickets. The obj != null && form defaults to false.
     */
    public boolean isBatteryChargingReportOnlyWifi() {
        Object obj = this.values[20];
        return obj == null || ((Boolean) obj).booleanValue();
    }

    public boolean isDefaultIdentifiersEnable() {
        Object obj = this.values[16];
        return obj == null || ((Boolean) obj).booleanValue();
    }

    public boolean isEncryptEnable() {
        Object obj = this.values[21];
        return obj != null && ((Boolean) obj).booleanValue();
    }

    public boolean isExternalIdentifierEnable() {
        Object obj = this.values[24];
        return obj != null && ((Boolean) obj).booleanValue();
    }

    // 2 when unset, otherwise 1 for enabled and 0 for disabled.
    public int isImdMergeReportEnable() {
        Object obj = this.values[18];
        if (obj == null) {
            return 2;
        }
        return ((Boolean) obj).booleanValue() ? 1 : 0;
    }

    public boolean isOnlyWifiReport() {
        Object obj = this.values[5];
        return obj != null && ((Boolean) obj).booleanValue();
    }

    public boolean isReportEnable() {
        Object obj = this.values[6];
        return obj == null || ((Boolean) obj).booleanValue();
    }

    public boolean isReportEnableWhenBatteryCharging() {
        Object obj = this.values[19];
        return obj != null && ((Boolean) obj).booleanValue();
    }

    public boolean isReportEnableWhenLowPower() {
        Object obj = this.values[11];
        return obj == null || ((Boolean) obj).booleanValue();
    }

    public boolean isReportEnableWhenNetWorkChange() {
        Object obj = this.values[14];
        return obj == null || ((Boolean) obj).booleanValue();
    }

    public boolean isReportEnableWhenSavePower() {
        Object obj = this.values[10];
        return obj == null || ((Boolean) obj).booleanValue();
    }

    public boolean isReportEnableWhenScreenOff() {
        Object obj = this.values[7];
        return obj == null || ((Boolean) obj).booleanValue();
    }

    public boolean isSharedReport() {
        Object obj = this.values[15];
        return obj != null && ((Boolean) obj).booleanValue();
    }

    public boolean isUseSessionTickets() {
        Object obj = this.values[22];
        return obj == null || ((Boolean) obj).booleanValue();
    }

    public void merge(Config config) {
        // A null config is ignored. Only slots that are set in config are copied, so its nulls
        // never clear values here, and identifier masks are replaced rather than ORed. Example: if
        // this config has reportEnable false, and config leaves it unset but has onlyWifi true,
        // the result keeps reportEnable false and gains onlyWifi true. URL maps copied this way
        // are shared with config.
        if (config != null) {
            int i = 0;
            while (true) {
                Object[] objArr = config.values;
                if (i < objArr.length) {
                    if (objArr[i] != null) {
                        Object[] objArr2 = this.values;
                        objArr2[i] = objArr[i];
                    }
                    i++;
                } else {
                    return;
                }
            }
        }
    }

    /**
     * Returns a Builder copied from this config's slots. Later setter calls and build() leave this
     * config's slot array unchanged, apart from URL maps shared by reference.
     */
    public BuilderImpl newBuilder() {
        return new Builder(this);
    }

    public final String simpleInfo() {
        // Condensed log line showing the identifier masks in hex and the effective values of seven
        // reporting switches, defaults included. toString(), by contrast, lists only the slots
        // that were set.
        return "<identifiers: " + CommonUtils2.formatWithHex(getIdentifiers()) + ", overseaIdentifiers: " + CommonUtils2.formatWithHex(getOverseaIdentifiers()) + ", isReportEnable:" + isReportEnable() + ", isOnlyWifiReport:" + isOnlyWifiReport() + ", isReportEnableWhenScreenOff:" + isReportEnableWhenScreenOff() + ", isReportEnableWhenSavePower:" + isReportEnableWhenSavePower() + ", isReportEnableWhenNetWorkChange:" + isReportEnableWhenNetWorkChange() + ", isReportEnableWhenBatteryCharging:" + isReportEnableWhenBatteryCharging() + ", isBatteryChargingReportOnlyWifi:" + isBatteryChargingReportOnlyWifi() + ">";
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("<");
        int i = 0;
        // Counts the entries printed so far, so the separator goes before every entry except the
        // first.
        int i2 = 0;
        while (true) {
            Object[] objArr = this.values;
            if (i < objArr.length) {
                // Unset slots are skipped, so output such as <reportEnable:false,
                // lowPowerThreshold:30> shows only what was explicitly configured.
                if (objArr[i] != null) {
                    sb.append(i2 > 0 ? ", " : "");
                    sb.append(getValueName(i));
                    sb.append(":");
                    sb.append(getValue(i));
                    i2++;
                }
                i++;
            } else {
                sb.append(">");
                return sb.toString();
            }
        }
    }

    protected Config(BuilderImpl builderImpl) {
        // Copies the builder's array, so later setter calls on the builder do not change this
        // config's slots; the URL maps inside are still shared objects.
        Object[] objArr = builderImpl.values;
        this.values = Arrays.copyOf(objArr, objArr.length);
    }

    public String getSingleDelayUrl(String str) {
        // Slot 1. The other three typed getters read slots 0, 3 and 2 with the same empty-string
        // fallback.
        return getUrl(1, str);
    }

    public String getSingleImdUrl(String str) {
        return getUrl(0, str);
    }

    public String getTraceDelayUrl(String str) {
        return getUrl(3, str);
    }

    public String getTraceImdUrl(String str) {
        return getUrl(2, str);
    }
}
