/*
 * Static access point for Event's package-private setters and its tag map. Callers outside the
 * package use it to set user, network, foreground, origin and log data, and to read the live
 * parameter maps. It stores a per-event EventConfig, a JSON parameter object and a parameter
 * length as tags under prefixed keys. Later decisions read that stored config: whether an event is
 * delayed, blocked by network rules, whitelisted or forbidden. It also picks a random upload delay
 * from the largest capped priority across a batch.
 */
package com.vivo.analytics.core.event;

import androidx.annotation.NonNull;

import com.vivo.analytics.settings.AnalyticsConfig;
import com.vivo.analytics.settings.EventConfig;
import com.vivo.analytics.event.EventEntity;
import com.vivo.analytics.core.utils.NetworkUtils;
import com.vivo.analytics.monitor.MonitorEvent;
import com.vivo.analytics.single.SingleEvent;

import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * 提供event中可以query类型的辅助方法
 */
public class EventHelper {

    public interface EventFlags {
        int MODE_ZERO = 0;
        int MODE_ONE = 1;
        int MODE_TWO = 2;
    }

    public static void markProcessed(Event event) {
        event.setProcessed();
    }

    public static void setUserId(Event event, String userId) {
        event.setUserId(userId);
    }

    /**
     * Accepts a null event; otherwise it prints only the id and creation time, such as
     * {eventId:a,eventTime:1000}.
     */
    public static String describeEvent(Event event) {
        StringBuilder sb = new StringBuilder();
        if (event == null) {
            sb.append("NULL Event!");
        } else {
            sb.append("{");
            sb.append("eventId:");
            sb.append(event.getEventId());
            sb.append(",");

            sb.append("eventTime:");
            sb.append(event.getCreateTime());
            sb.append("}");
        }
        return sb.toString();
    }

    /**
     * 此事件是否是延迟上报的事件
     */
    public static boolean isDelayUpload(Event event) {
        EventConfig eventConfig = getEventConfig(event);
        // 无事件配置时，按事件来源类型判断
        if (eventConfig == null) {
            // Without a stored config, an event counts as delayed only when its origin type is
            // ORIGIN_TYPE_DELAY (11).
            return event.getOriginType() == Event.ORIGIN_TYPE_DELAY;
        } else {
            return eventConfig.isReportable(event);
        }
    }

    public static boolean isUploadBlocked(Event event, int originType, AnalyticsConfig config) {
        // This returns before the network check, so the immediate type is never blocked, even
        // offline.
        if (originType == Event.UPLOAD_TYPE_IMMEDIATE) {
            return false;
        }

        // 此意味着无网
        if (!NetworkUtils.isAvailable(AnalyticsConfig.NETWORK_AUTO)) {
            return true;
        }
        EventConfig eventConfig = getEventConfig(event);
        if (eventConfig == null) {
            return config.getNetType() == 1;
        }
        int netType = eventConfig.getNetLimitType();
        // A netLimitType of -1 means the event sets no limit of its own, so the global config's
        // net type decides, as it does when no event config exists.
        if (netType == -1) {
            return config.getNetType() == 1;
        } else {
            return eventConfig.isNetLimited();
        }
    }

    public static void setLogId(Event event, String logId) {
        event.setLogId(logId);
    }

    public static void setForeground(Event event, boolean foreground) {
        event.setForeground(foreground);
    }

    public static boolean hasActiveConfig(Event event) {
        EventConfig eventConfig = getEventConfig(event);
        // Uses the same test as isConfigActive: a stored config that is on the flow-limit white
        // list.
        return eventConfig != null && eventConfig.isFlowLimitWhite();
    }

    public static boolean isConfigActive(@NonNull Event event) {
        EventConfig eventConfig = getEventConfig(event);
        return eventConfig != null && eventConfig.isFlowLimitWhite();
    }

    public static boolean isConfigRestricted(Event event) {
        EventConfig eventConfig = getEventConfig(event);
        return eventConfig != null && eventConfig.isForbid();
    }

    /**
     * Prefixed keys keep these tags apart from other keys in the event's tag map.
     */
    private static final String PREFIX = "com.vivo.analytics.";
    private static final String EVENT_CONFIG_KEY = PREFIX + "event_config";
    private static final String PARAM_JSON_KEY = PREFIX + "param_json";
    private static final String PARAM_LENGTH_KEY = PREFIX + "param_length";

    public static void setEventConfig(Event event, EventConfig config) {
        event.setTag(EVENT_CONFIG_KEY, config);
    }

    public static EventConfig getEventConfig(Event event) {
        // Returns null when setEventConfig was never called for this event.
        return (EventConfig) event.getTag(EVENT_CONFIG_KEY);
    }

    public static void setOriginType(Event event, int type) {
        event.setOriginType(type);
    }

    public static int getId(Event event) {
        // Gives -1 for a null event, which differs from the 0 an event has before it is cloned.
        return event != null ? event.getId() : -1;
    }

    /**
     * 设置SDK内部使用的传输参数，key为固定的字符串
     * {@link EventHelper#PARAM_JSON_KEY}
     *
     * @param eventId  事件id
     * @param event    事件对象
     * @param paramObj JSON参数
     */
    public static void setParamJson(String eventId, @NonNull Event event, @NonNull JSONObject paramObj) {
        event.setTag(PARAM_JSON_KEY, paramObj);
    }

    /**
     * 获取SDK内部使用的传输参数，key为固定的字符串
     * {@link EventHelper#PARAM_JSON_KEY}
     *
     * @param event 事件对象
     * @return JSON参数，如果有的话
     */
    public static JSONObject getParamJson(@NonNull Event event) {
        return (JSONObject) event.getTag(PARAM_JSON_KEY);
    }

    public static void setParamLength(@NonNull Event event, @NonNull int length) {
        event.setTag(PARAM_LENGTH_KEY, length);
    }

    public static int getParamLength(@NonNull Event event) {
        Object paramLength = event.getTag(PARAM_LENGTH_KEY);
        // setParamLength stores the value boxed; an unset length reads as 0.
        return paramLength == null ? 0 : (int) paramLength;
    }

    public static Map<String, String> getParams(Event event) {
        // Skips the processed check in Event.getParams and returns the live map, not a copy.
        return event.getParamsInternal();
    }

    public static Map<String, String> getExtParams(Event event) {
        return event.getExtParamsInternal();
    }

    public static void setNetType(Event event, String netType) {
        event.setNetType(netType);
    }

    public static void setNetName(Event event, String netName) {
        event.setNetName(netName);
    }

    /**
     * 随机时长从多个事件中算出一个最大随机时间
     *
     * @return 随机时间
     */
    public static long calculateRandomDelay(List<Event> events, AnalyticsConfig config) {
        if (config == null || events == null) {
            // A null list or config gives a delay of 0 ms, and so does an empty list once the loop
            // below runs.
            return randomDelayMillis(0);
        }
        int maxRandomDelaySinge = 0;
        for (Event event : events) {
            // For example, events with priorities 10 and 45 give 10 and 30 after the cap, so 30
            // minutes drives the random delay.
            int delay = getMaxDelayMinutes(event.getEventId(), config);
            maxRandomDelaySinge = Math.max(delay, maxRandomDelaySinge);
        }
        // 将分钟转为毫秒数
        return randomDelayMillis(maxRandomDelaySinge);
    }

    public static long calculateRandomDelayByHolder(List<EventEntity> holders, AnalyticsConfig config) {
        if (config == null || holders == null) {
            return randomDelayMillis(0);
        }
        int maxRandomDelaySinge = 0;
        for (EventEntity eventHolder : holders) {
            int delay = getMaxDelayMinutes(eventHolder.getEventId(), config);
            maxRandomDelaySinge = Math.max(delay, maxRandomDelaySinge);
        }
        // 将分钟转为毫秒数
        return randomDelayMillis(maxRandomDelaySinge);
    }

    private static int getMaxDelayMinutes(String eventId, AnalyticsConfig config) {
        int maxRandomDelaySinge = 0;
        EventConfig eventConfig = config.getEventConfig(eventId);
        if (eventConfig != null) {
            // Priority is read as minutes and capped at 30; a negative priority passes through and
            // loses to the 0 in the callers' Math.max.
            int delay = eventConfig.getPriority();
            //检查如果大于30分钟，则默认最大为30分钟
            int maxMin = 30;
            if (delay > maxMin) {
                delay = maxMin;
            }
            maxRandomDelaySinge = delay;
        }
        return maxRandomDelaySinge;
    }


    private static long randomDelayMillis(int minuteDelay) {
        // Zero or negative minutes mean no delay, and this also keeps nextInt from getting a bound
        // of 0, which it rejects.
        if (minuteDelay <= 0) {
            return 0L;
        }
        // 将分钟转为毫秒数
        long millisDelay = TimeUnit.MINUTES.toMillis(minuteDelay);
        Random ranDel = new Random();
        // The result is uniform in [0, minutes × 60000): 30 minutes gives at most 1,799,999 ms,
        // which fits in an int.
        return (long) ranDel.nextInt((int) millisDelay);
    }

    public static MonitorEvent toMonitorEvent(SingleEvent event) {
        // Passes the map from getParamsInternal, so the parameters arrive whether or not the event
        // has been processed.
        return new MonitorEvent(event.getEventId(), event.getStartTime(), event.getDuration(), event.getParamsInternal());
    }

    public static String describeEvents(List<Event> events) {
        StringBuilder sb = new StringBuilder();
        if (events == null || events.isEmpty()) {
            sb.append("Empty Event list!");
        } else {
            sb.append("Events(size=");
            sb.append(events.size());
            sb.append(")[");
            for (Event e : events) {
                // Entries are joined with no separator, and a null entry appears as "NULL Event!".
                sb.append(describeEvent(e));
            }
            sb.append("]");
        }
        return sb.toString();
    }
}
