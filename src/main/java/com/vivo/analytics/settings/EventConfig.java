/*
 * Holds the per-event reporting settings (event id, report type, network limit, forbid and
 * flow-limit flags, retry switch and priority), created only through the nested
 * EventConfigBuilder, which is package-private so only code in this package can build one. The
 * constructor copies every builder field once, and no setters exist afterwards, so later builder
 * changes do not reach a built config. isReportable combines the stored report type with the
 * origin type of the event passed in.
 */
package com.vivo.analytics.settings;

import com.vivo.analytics.core.event.Event;

public class EventConfig {
    private static final String TAG = "EventConfig";

    static final String KEY_ID = "id";
    static final String KEY_NET = "net";
    static final String KEY_UP = "up";
    static final String KEY_FORBID = "forbid";
    static final String KEY_FL = "fl";
    static final String KEY_RTY = "rty";
    static final String KEY_RANDOM = "random";

    /**
     * 未指定
     */
    private static final int NET_LIMIT_UNSET = -1;
    /**
     * 无限制
     */
    public static final int NET_LIMIT_NONE = 0;
    /**
     * 网络限制
     */
    public static final int NET_LIMIT_ON = 1;

    private String eventId;
    private int reportType;
    /**
     * Holds -1, 0 or 1 as given to the builder; any other int is stored unchanged, and
     * isNetLimited treats it as not limited.
     */
    private int netLimitType;
    private boolean forbid = false;
    private boolean flowLimitWhite = false;
    /**
     * Only the value 1 turns retries on in isRetrySwitchOn; 0 and every other value count as off.
     */
    private int retrySwitch = 0;
    private int priority = 0;

    private EventConfig(EventConfigBuilder builder) {
        eventId = builder.eventId;
        forbid = builder.forbid;
        flowLimitWhite = builder.flowLimitWhite;
        netLimitType = builder.netLimitType;
        reportType = builder.reportType;
        retrySwitch = builder.retrySwitch;
        priority = builder.priority;
    }

    /**
     * When reportType is still -1 because the builder setter was never called, the answer depends
     * only on the event: origin type 11 is reportable and any other is not, and the event must be
     * non-null here. Otherwise only a reportType of 1 is reportable, so 0 or any other value
     * rejects the event whatever its origin.
     */
    public boolean isReportable(Event event) {
        if (reportType == NET_LIMIT_UNSET) {// 未指定,由事件来源类型决定
            return event.getOriginType() == 11
                    ? true : false;
        } else {
            return reportType == NET_LIMIT_ON ? true : false;
        }
    }
    /**
     * 事件id
     *
     * @return
     */
    public String getEventId() {
        return eventId;
    }

    /**
     * 网络限制 {@link #NET_LIMIT_UNSET} 未指定 , {@link #NET_LIMIT_NONE}
     * 无限制, {@link #NET_LIMIT_ON} 网络限制
     *
     * @return -1: not settings, 0: no limits, 1: limited
     */
    public int getNetLimitType() {
        return netLimitType;
    }

    public boolean isFlowLimitWhite() {
        return flowLimitWhite;
    }

    public boolean isForbid() {
        return forbid;
    }

    public boolean isRetrySwitchOn() {
        return retrySwitch == 1;
    }

    public boolean isNetLimited() {
        return netLimitType == NET_LIMIT_ON;
    }

    @Override
    public String toString() {
        return "EventConfig:[eventId:" + eventId +
                "][reportType:" + reportType +
                "][forbid:" + forbid +
                "][flowLimitWhite:" + flowLimitWhite +
                "][netLimitType:" + netLimitType +
                "][retrySwitch:" + retrySwitch + "]";
    }

    /**
     * Unset values are decided by these defaults: reportType and netLimitType start at -1, so
     * getNetLimitType reports -1 when the setter was skipped. Each setter returns the builder for
     * chaining, and build may be called more than once, each call producing a separate config from
     * the current values.
     */
    static final class EventConfigBuilder {
        private String eventId;
        private int reportType = NET_LIMIT_UNSET;
        private int netLimitType = NET_LIMIT_UNSET;
        private boolean forbid = false;
        private boolean flowLimitWhite = false;
        private int retrySwitch = 0;
        private int priority = 0;

        public EventConfigBuilder setEventId(String eventId) {
            this.eventId = eventId;
            return this;
        }

        public EventConfigBuilder setReportType(int reportType) {
            this.reportType = reportType;
            return this;
        }

        public EventConfigBuilder setNetLimitType(int netLimitType) {
            this.netLimitType = netLimitType;
            return this;
        }

        public EventConfigBuilder setRetrySwitch(int retrySwitch) {
            this.retrySwitch = retrySwitch;
            return this;
        }

        public EventConfigBuilder setFlowLimitWhite(boolean flowLimitWhite) {
            this.flowLimitWhite = flowLimitWhite;
            return this;
        }

        public EventConfigBuilder setForbid(boolean forbid) {
            this.forbid = forbid;
            return this;
        }

        public EventConfigBuilder setPriority(int priority){
            this.priority = priority;
            return this;
        }

        public EventConfig build() {
            return new EventConfig(this);
        }
    }

    public int getPriority(){
        return priority;
    }
}
