/*
 * Defines the common shape of a detected security event. Subclasses supply a type code, a risk
 * level and a recent-report check. A builder carries the event time and the calling app's package
 * name into the constructor, which also assigns a fresh random id.
 */
package com.evmerel.account.base.securityevent;

import android.content.Context;

import java.util.UUID;

public abstract class BaseSecurityEvent {
    /**
     * 识别结果事件id
     */
    public final String eventId;

    /**
     * 识别结果事件类型
     * 1-紧急呼叫 2-诈骗电话预警 3-存储空间不足风险 4-危险应用风险
     */
    public abstract int getType();

    /**
     * 返回该事件是否高风险
     */
    public abstract boolean isHighRisk();

    /**
     * 事件风险时间
     */
    public final long eventTime;

    /**
     * 包名
     */
    public final String packageName;

    /**
     * 该事件类型是否最近已经上报过
     */
    public abstract boolean isRecentlyReported();

    /**
     * 事件详情
     */
    public String details;

    /**
     * Reads eventTime and packageName from the builder; eventTime stays 0 unless eventTime() was
     * called.
     */
    public BaseSecurityEvent(EventBuilder builder) {
        this.eventId = UUID.randomUUID().toString();
        this.eventTime = builder.eventTime;
        this.packageName = builder.packageName;
    }

    /**
     * Does nothing here; UnderStorageEvent overrides it to save the time it was recorded.
     */
    public void onRecorded() {
    }

    public abstract static class EventBuilder {
        public long eventTime;
        public String packageName;

        /**
         * A null context leaves packageName null instead of throwing.
         */
        public EventBuilder(Context context) {
            if (context != null) {
                this.packageName = context.getPackageName();
            }
        }

        public EventBuilder eventTime(long time) {
            eventTime = time;
            return this;
        }

        public abstract BaseSecurityEvent build();
    }
}
