/*
 * Routes each prepared event into one of three caches and counts how many passed the upload
 * preconditions. An event fails if it is marked for delayed upload, the app identifier is invalid
 * or reporting is blocked. Off network type 1 and without an active config, it also fails if it is
 * blocked for the current network or the traffic limit is exceeded. Failed events go to the delay
 * cache (11); passing events go to the whitelist immediate cache when they have an active config
 * and to the plain immediate cache otherwise. Success and failure counts are sent to the data
 * center separately.
 */
package com.vivo.analytics.task2;

import com.vivo.analytics.internal.log.Logger;
import com.vivo.analytics.core.event.Event;
import com.vivo.analytics.core.event.EventHelper;
import com.vivo.analytics.core.utils.NetworkUtils;
import com.vivo.analytics.core.utils.ObjectPool;
import com.vivo.analytics.event.EventCache;
import com.vivo.analytics.lifecycle.dispatch.Result;

import java.util.ArrayList;
import java.util.List;

public class FilterTask extends BaseTask<List<Event>, Object>{

    FilterTask(ObjectPool<BaseTask<List<Event>, Object>> pool) {
        super(pool, "v-filter", "FilterTask");
    }

    @Override
    protected List<Event> process(List<Event> input) {
        if (Logger.DEBUG) {
            Logger.debug(logTag, getLogPrefix() + "apply appId: " + identifier + ", events:" + EventHelper.describeEvents(input));
        }
        EventCache<Event> delayCache = env.getEventQueue(11, false);
        EventCache<Event> immWhiteCache = env.getEventQueue(10, true);
        EventCache<Event> immCache = env.getEventQueue(10, false);
        int failureCount = 0;// 准备阶段的失败数
        int successCount = 0;// 准备阶段的成功数
        for (Event item : input) {
            EventCache<Event> targetCache;
            // 获取网络类型
            NetworkUtils.NetType netType = NetworkUtils.getNetWorkType(config.getContext());
            // interrupt为true时，标志事件入队失败
            boolean interrupt = true;
            // Delay-upload events count as failures without a report, and they still land in the
            // delay cache.
            if (EventHelper.isDelayUpload(item)) {
                failureCount++;
            } else if (config.getEventSettings().isInvalidIdentifier(env.getAppConfig().getIdentifierKey(), env.getAppConfig().getIdentifierValue())) {
                String logMsg = "intercept upload for invalid identifier:" + identifier + "," + env.getEventType();
                // 上报上传失败的原因
                reporter.report(Result.obtain().fillWithEvent(identifier, item, 405, logMsg));
                failureCount++;
            } else if (env.getAppConfig().isReportBlocked()) {
                String disabledMsg = "disable report data :" + identifier + "," + env.getEventType();
                reporter.report(Result.obtain().fillWithEvent(identifier, item, 406, disabledMsg));
                failureCount++;
            } else {
                // 网络类型不是wifi时，针对字段进行网络权限控制
                if (netType.type != 1 && !EventHelper.hasActiveConfig(item)) {
                    if (EventHelper.isUploadBlocked(item, netType.type, env.getAppConfig())) {
                        String netLimitError = "net limit! curNetType:" + netType.type + "," + identifier + "," + env.getEventType();
                        reporter.report(Result.obtain().fillWithEvent(identifier, item, 401, netLimitError));
                        failureCount++;
                    } else if (env.getTrafficStats().isFlowExceeded(1, env.getAppConfig(), netType.type)) {// 检查流量控制能力
                        reporter.report(Result.obtain().fillWithEvent(identifier, item, 407, "upload failed for traffic status limit !"));
                        failureCount++;
                    } else {// 前置条件满足本次事件上传
                        interrupt = false;
                        successCount++;
                    }
                } else {// wifi或白名单事件时，无需其他前置检查
                    interrupt = false;
                    successCount++;
                }
            }
            int eventLength = EventHelper.getParamLength(item);
            if (interrupt) {
                targetCache = delayCache;
            } else if (EventHelper.hasActiveConfig(item)) {
                targetCache = immWhiteCache;
            } else {
                targetCache = immCache;
            }
            targetCache.add(item, eventLength);
        }
        // These checks look at the caches' total counts, not only what this call added, and in
        // either case report the whole input list.
        if (delayCache.getCount() > 0) {
            reporter.report(Result.obtain().fillWithEvents(identifier, input, 1000, "event in delay cache"));
        }
        if (immWhiteCache.getCount() > 0 || immCache.getCount() > 0) {
            reporter.report(Result.obtain().fillWithEvents(identifier, input, 2000, "event in immediate cache"));
        }
        if (successCount > 0) {
            dataCenter.addCreate(successCount, 1).report();
        }
        if (failureCount > 0) {
            dataCenter.addCreate(failureCount, 0).report();
        }
        // Returns a new list holding the same events.
        return new ArrayList<>(input);
    }
}
