/*
 * Prepares raw events for caching and upload. Each input event is removed from the caller's list,
 * cloned and run through the app's interceptor chain, and it is dropped if the chain returns null
 * or changes the event type. Survivors get their origin type restored and their user id, network
 * info and parameter length set, are added to the cache handler and are serialized to JSON. Events
 * whose JSON is null or over 25000 bytes are taken back out and reported together with code 403.
 * An empty result interrupts the task.
 */
package com.vivo.analytics.task2;

import com.vivo.analytics.Interceptor;
import com.vivo.analytics.internal.log.Logger;
import com.vivo.analytics.internal.params.EventSettings;
import com.vivo.analytics.core.event.Event;
import com.vivo.analytics.core.event.EventHelper;
import com.vivo.analytics.core.utils.NetworkUtils;
import com.vivo.analytics.core.utils.ObjectPool;
import com.vivo.analytics.lifecycle.dispatch.Result;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class EventInitTask extends BaseTask<List<Event>, List<Event>>{

    EventInitTask(ObjectPool<BaseTask<List<Event>, List<Event>>> pool) {
        super(pool, "v-event-init", "EventInitTask");
    }

    @Override
    protected List<Event> process(List<Event> input) {
        List<Interceptor> interceptors = config.getInterceptors(identifier);
        EventSettings settings = config.getEventSettings();
        List<Event> removeList = new ArrayList<>();
        List<Event> dataList = new ArrayList<>();
        for (Iterator<Event> iterator = input.iterator(); iterator.hasNext();) {
            Event item = iterator.next();
            // Removing as it goes drains the input list, so the caller's list is empty after this
            // loop.
            iterator.remove();
            Event event = item.clone();
            // Read before interception, so the original origin type is written back even if an
            // interceptor changed it.
            int originType = event.getOriginType();
            event = EventInterceptorChain.intercept(interceptors, event);
            if (event == null) {
                if (Logger.DEBUG) {
                    Logger.error(logTag, getLogPrefix() + "get null event after interceptor");
                }
                // Events dropped here are not added to removeList and are not reported.
                continue;
            } else if (event.getEventType() != env.getEventType()) {
                if (Logger.DEBUG) {
                    Logger.error(logTag, getLogPrefix() + "get wrong event type after interceptor");
                }
                continue;
            }
            EventHelper.setOriginType(event, originType);
            dataList.add(event);
            EventHelper.markProcessed(event);
            EventHelper.setUserId(event, settings.getUserId(identifier));
            NetworkUtils.NetType netType = NetworkUtils.getNetWorkType(config.getContext());
            EventHelper.setNetType(event, String.valueOf(netType.type));
            String netName = netType.name;
            if (netName == null) {
                netName = "null";
            }
            EventHelper.setNetName(event, netName);
            // Parameter length starts as the holder's version code; it may be replaced below and
            // is finally overwritten with the JSON byte length.
            EventHelper.setParamLength(event, config.getVersionCode());
            // 将event存一份到store中
            env.getCacheHandler().add(event);
            boolean isM = true;
            // Identifier "65" skips this step; for other identifiers, param mode 1 recomputes the
            // length with isM true only for origin type 10.
            if (!identifier.equals("65")) {
                int paramMode = env.getAppConfig().getParamMode();
                if (paramMode == 1) {
                    isM = originType == 10;
                    EventHelper.setParamLength(event, env.getAppConfig().computeParamLength(isM));
                }
            }
            // 生成单条事件的json串，过长的事件被弃用
            JSONObject dataJson = env.getCacheDb().buildEventJson(event, settings, env.getAppConfig());
            // 如果单条超过了最大限制
            if (dataJson == null || dataJson.toString().getBytes().length > 25000) {
                if (Logger.DEBUG) {
                    Logger.debug(logTag, getLogPrefix() + "illegal event, removeTrace: " + event);
                }
                // The event was already added to dataList and to the cache handler above, so both
                // additions are undone here.
                dataList.remove(event);
                env.getCacheHandler().remove(event);
                removeList.add(event);
                continue;
            }
            if (Logger.DEBUG) {
                Logger.debug(logTag, getLogPrefix() + "setEventJson-clearParamMap-setEventLength: " + EventHelper.describeEvent(event));
            }
            EventHelper.setParamJson(identifier, event, dataJson);
            reporter.report(Result.obtain().fillWithEvent(identifier, event, 1002, dataJson.toString()));
            // Unless the event asks to keep them, the parameter maps are cleared once the JSON is
            // stored, so later steps depend on that stored JSON.
            if (!event.isKeepParams()) {
                EventHelper.getExtParams(event).clear();
                EventHelper.getParams(event).clear();
            }
            // getBytes uses the platform default charset; a payload of 120 ASCII characters gives
            // 120.
            EventHelper.setParamLength(event, dataJson.toString().getBytes().length);
        }
        if (!removeList.isEmpty()) {
            String logMsg = "these events have exceed max length !!";
            if (Logger.VERBOSE) {
                logMsg += " exceed MaxLength events:" + removeList;
            }
            reporter.report(Result.obtain().fillWithEvents(identifier, removeList, 403, logMsg));
        }
        if (dataList.isEmpty()) {
            if (Logger.DEBUG) {
                Logger.error(logTag, getLogPrefix() + "empty events!");
            }
            interrupt("empty events!");
        }
        return dataList;
    }
}
