/*
 * Holds one analytics event: a trimmed id, a fixed type, a creation time, its own copy of the
 * caller's parameters, extension parameters and a concurrent tag map for internal values.
 * Subclasses build it through the protected constructor, and code in the same package, mostly
 * EventHelper, fills in origin type, network, user and tag data and later marks it processed.
 * After that, the public getParams returns an empty map unless keepParams was set. Cloning gives a
 * new id, a new creation time and separate copies of all three maps.
 */
package com.vivo.analytics.core.event;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.vivo.analytics.ApiMarker;
import com.vivo.analytics.internal.log.Logger;

import java.nio.charset.Charset;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

@ApiMarker
public abstract class Event implements Cloneable {
    public final static int UPLOAD_TYPE_IMMEDIATE = 1;
    public final static int UPLOAD_TYPE_DELAY = 0;
    /**
     * Shared by every Event and read only in clone, so the first clone gets id 1 while a newly
     * constructed event keeps id 0.
     */
    private static final AtomicInteger sIdGenerator = new AtomicInteger(1);
    public static final int ORIGIN_TYPE_DELAY = 11;
    public static final int ORIGIN_TYPE_IMMEDIATE = 10;
    public static final int EVENT_TYPE_UN_KNOW = -1;
    public static final int EVENT_TYPE_TRACE = 101;
    public static final int EVENT_TYPE_SINGLE = 102;
    public static final int EVENT_TYPE_MONITOR = 103;
    public static final int EVENT_TYPE_WARN = 104;
    private final int eventType;
    private int originType;
    /**
     * 事件索引，auto increment
     */
    private int id;

    /**
     * Limit in bytes, not characters, on the summed key and value lengths that isParamsIllegal
     * checks; a total of exactly 25000 is still allowed.
     */
    public static final int LIMIT_PARAMS_LENGTH = 25000;
    /**
     * 终端事件唯一标识
     */
    private final String eventId;
    /**
     * 事件创建时间（毫秒）
     */
    private long createTime;
    /**
     * 事件的传递加密模式 <br/>
     * 0：默认值 <br/>
     * 1：强制开启加密 <br/>
     * 2：强制不进行加密
     *
     */
    private int encryptedMode;
    /**
     * 事件发生网络类型,NULL表示未设置此值
     */
    private String netType;
    /**
     * 事件发生网络名称，NULL表示未设置此值
     */
    private String netName;
    /**
     * 标识位，按位累加
     */
    private int identifiers;
    private int overseaIdentifiers;
    private String userId;
    /**
     * 用来保存参数对象,不允许嵌套
     */
    private Map<String, String> params;
    /**
     * 事件扩展字段
     */
    private Map<String, String> extParams;
    /**
     * 事件日志标识，默认为"0"
     */
    private String logId;
    /**
     * Internal per-event values keyed by string, such as the EventConfig, JSON params and param
     * length stored by EventHelper; ConcurrentHashMap accepts no null keys or values, so the
     * accessors below filter nulls.
     */
    private ConcurrentHashMap<String, Object> tags = new ConcurrentHashMap<>(4);
    private boolean isForeground;
    /**
     * 是否已被处理
     */
    private volatile boolean processed;
    /**
     * 是否保留参数
     */
    private boolean keepParams;

    private boolean appendSrc;

    /**
     * Sets every default here: encryption mode 0, empty identifier masks, logId "0" and the
     * current time; id stays 0 until a clone assigns one.
     */
    protected Event(String eventId, Map<String, String> params, int eventType) {
        this.extParams = new HashMap<>();
        this.processed = false;
        this.keepParams = false;
        this.appendSrc = false;
        this.createTime = System.currentTimeMillis();
        // eventId must be non-null because trim is called on it; " a " and "a" end up as the same
        // id.
        this.eventId = eventId.trim();
        this.eventType = eventType;
        this.identifiers = 0;
        this.overseaIdentifiers = 0;
        this.encryptedMode = 0;
        this.logId = "0";
        assignmentParams(params);
    }

    private void assignmentParams(Map<String, String> params) {
        if (params == null || params.isEmpty()) {
            // Null and empty input share one read-only empty map, so callers of getParamsInternal
            // must not write to it in that case.
            this.params = Collections.emptyMap();
        } else {
            // Copied so that later edits to the caller's map do not change the event.
            this.params = new HashMap<>(params);
        }
    }

    /**
     * 设置拓展字段参数的Map
     * @param parameters 参数的键值对
     */
    public void addExtParams(Map<String, String> parameters) {
        // Merges into the existing map, so a repeated key takes the new value; a null argument
        // fails inside putAll.
        extParams.putAll(parameters);
    }

    /**
     * 获取事件创建时间
     */
    public long getCreateTime() {
        return createTime;
    }

    /**
     * 获取事件传送加密模式
     */
    public int getEncryptedMode() {
        return encryptedMode;
    }

    /**
     * 获取终端唯一标识
     */
    public String getEventId() {
        return eventId;
    }

    /**
     * 事件类型：追踪事件，单机事件等
     */
    public int getEventType() {
        return eventType;
    }

    protected Map<String, String> getExtParamsInternal() {
        return extParams;
    }

    /**
     * 获取事件索引
     *
     */
    public int getId() {
        return id;
    }

    public int getIdentifiers() {
        return identifiers;
    }

    public String getLogId() {
        return logId;
    }

    /**
     * 返回网络名称
     */
    public String getNetName() {
        return netName;
    }

    /**
     * 返回网络类型
     */
    public String getNetType() {
        return netType;
    }

    public int getOriginType() {
        return originType;
    }

    public int getOverseaIdentifiers() {
        return overseaIdentifiers;
    }

    /**
     * 获取参数。参数为Map，key和value都应为字符串
     *
     */
    @Deprecated
    public Map<String, String> getParams() {
        //不需要保留原始参数且参数已被处理过时，返回空Map。
        if (!keepParams && processed) {
            if (Logger.debugEnabled) {
                Logger.log("Tracker.Event", "该参数已被内部逻辑处理过，参数已被清空");
            }
            // Once the event is processed and keepParams is false, callers get an empty, writable
            // map instead of the stored parameters.
            return new HashMap<>();
        }
        return new HashMap<>(params);
    }

    /**
     * 不同于 getParams（），无论参数是否被处理过。都返回内部参数
     */
    protected Map<String, String> getParamsInternal() {
        // Returns the stored map itself whatever the processed flag says; it is read-only when the
        // event was built without parameters.
        return params;
    }

    @Nullable
    Object getTag(String key) {
        if (key == null) {
            return null;
        }
        return tags.get(key);
    }

    public String getUserId() {
        return userId;
    }

    public boolean isForeground() {
        return isForeground;
    }

    public boolean isKeepParams() {
        return keepParams;
    }

    public boolean isParamsIllegal() {
        // Adds up byte lengths in the platform default charset and skips null or empty keys and
        // values; for example, {"k":"abc"} counts 4 bytes in an ASCII-compatible charset.
        int length = 0;
        if (!(params == null || params.isEmpty())) {
            Set<Map.Entry<String, String>> entrySet = params.entrySet();
            for (Map.Entry<String, String> entry: entrySet) {
                String key = entry.getKey();
                String value = entry.getValue();
                if (!TextUtils.isEmpty(key)) {
                    length += key.getBytes(Charset.defaultCharset()).length;
                }
                if (!TextUtils.isEmpty(value)) {
                    length += value.getBytes(Charset.defaultCharset()).length;
                }
            }
        }
        return length > LIMIT_PARAMS_LENGTH;
    }

    /**
     * 是否已被内部逻辑处理
     */
    public boolean isProcessed() {
        return processed;
    }

    public boolean isSrcAppend() {
        return this.appendSrc;
    }

    void removeTag(String key) {
        if (key == null) {
            return;
        }
        tags.remove(key);
    }

    /**
     * 设置事件传送加密模式。
     *
     * @param encrypt 是或否是加密
     */
    public void setEncryptEnable(boolean encrypt) {
        // Any call replaces the default 0: true sets 1 (force encryption) and false sets 2 (force
        // no encryption); nothing here restores 0.
        if(encrypt){
            encryptedMode = 1;
        } else {
            encryptedMode = 2;
        }
    }

    void setForeground(boolean foreground) {
        isForeground = foreground;
    }

    public void setIdentifiers(int identifiers) {
        // ORs the new bits in instead of replacing them: 0x1 then 0x4 leaves 0x5, and a bit once
        // set stays set.
        this.identifiers |= identifiers;
    }

    public void setKeepParams(boolean keepParams) {
        this.keepParams = keepParams;
    }

    public void setLogId(String logId) {
        this.logId = logId;
    }

    void setNetName(String netName) {
        this.netName = netName;
    }

    void setNetType(String netType) {
        this.netType = netType;
    }

    void setOriginType(int originType) {
        this.originType = originType;
    }

    public void setOverseaIdentifiers(int identifiers) {
        // Adds bits the same way as setIdentifiers.
        overseaIdentifiers |= identifiers;
    }

    /**
     * 设置被内部逻辑处理的标识
     */
    void setProcessed() {
        processed = true;
    }

    public void setSrcAppend(boolean appendSrc) {
        this.appendSrc = appendSrc;
    }

    void setTag(String key, Object value) {
        // Null values are dropped because ConcurrentHashMap rejects them; the key must be
        // non-null.
        if (value == null) {
            return;
        }
        tags.put(key, value);
    }

    void setUserId(String userId) {
        this.userId = userId;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Parameter maps are printed only when Logger.showParams is on; otherwise "-" is printed
        // in their place.
        sb.append("[").append("id:").append(id).append("]")
                .append("[").append("eventId:").append(eventId).append("]")
                .append("[").append("logId:").append(logId).append("]")
                .append("[").append("originType:").append(originType).append("]")
                .append("[").append("identifiers:").append("0x").append(Integer.toHexString(identifiers)).append("]")
                .append("[").append("overseaIdentifiers:").append("0x").append(Integer.toHexString(overseaIdentifiers)).append("]")
                .append("[").append("createTime:").append(createTime).append("]")
                .append("[").append("encrypt:").append(encryptedMode).append("]")
                .append("[").append("params:").append(Logger.showParams ? params : "-").append("]")
                .append("[").append("extParams:").append(Logger.showParams ? extParams : "-").append("]");
        return sb.toString();
    }

    @Override
    public Event clone() {
        try {
            // The field-by-field copy carries flags such as processed, keepParams and
            // encryptedMode over unchanged before the fields below are replaced.
            Event event = (Event) super.clone();
            // Each clone takes the next shared id and a fresh timestamp, so it becomes a separate
            // event.
            event.id = sIdGenerator.getAndIncrement();
            event.createTime = System.currentTimeMillis();
            // 克隆标签集
            event.tags = new ConcurrentHashMap<>(tags);
            // 克隆参数
            event.params = new HashMap<>(params);
            // 克隆拓展字段
            event.extParams = new HashMap<>(extParams);
            // The three maps were rebuilt above, so edits to the clone leave the source untouched;
            // a read-only empty params map becomes a writable HashMap.
            return event;
        } catch (Exception e) {
            // On failure the error is logged and null is returned, so callers must check the
            // result.
            Logger.log("Event_Clone", "error e:" + e);
            return null;
        }
    }
}
