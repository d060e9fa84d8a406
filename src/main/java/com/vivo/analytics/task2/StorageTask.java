/*
 * Converts incoming events into entities, writes them all to the cache store, and reports the
 * outcome. Each entity is also sorted into one of two lists by EventHelper.isDelayUpload. Entities
 * for which it is false go to the flow controller's failed-event cache, and the rest are recycled
 * after the write. The entity lists are fields reused across pooled runs and cleared in reset. The
 * method returns the input size rather than the saved count, and 0 for null or empty input.
 */
package com.vivo.analytics.task2;

import com.vivo.analytics.core.event.Event;
import com.vivo.analytics.core.event.EventHelper;
import com.vivo.analytics.core.utils.NetworkUtils;
import com.vivo.analytics.core.utils.ObjectPool;
import com.vivo.analytics.event.EventEntity;
import com.vivo.analytics.lifecycle.dispatch.Result;
import com.vivo.analytics.internal.log.Logger;

import java.util.ArrayList;
import java.util.List;

public class StorageTask extends BaseTask<List<Event>, Integer> {

    boolean forceUpload = false;
    /**
     * Holds every entity converted in one run; cacheEntities and immEntities each hold a subset of
     * these same objects.
     */
    private final List<EventEntity> entities = new ArrayList<>();
    private final List<EventEntity> cacheEntities = new ArrayList<>();
    private final List<EventEntity> immEntities = new ArrayList<>();

    StorageTask(ObjectPool<BaseTask<List<Event>, Integer>> pool) {
        super(pool, "v-storage", "StorageTask");
    }

    @Override
    protected void reset() {
        super.reset();
        forceUpload = false;
        entities.clear();
        cacheEntities.clear();
        immEntities.clear();
    }

    @Override
    protected Integer process(List<Event> input) {
        int ret;
        String logPrefix = getLogPrefix();
        if (Logger.debugEnabled) {
            Logger.debug(logTag, logPrefix + "apply:" + input);
        }
        // Empty input returns 0 without starting a trace task or touching the store.
        if (input == null || input.size() == 0) {
            ret = 0;
        } else {

            TaskRunner traceTask = listener.create(env, callback, requestId);
            traceTask.setInput(input);
            traceTask.start();
            // The prepared id is read once and applied to every entity converted in this run.
            int upTimeMax = env.getCacheStore().getPreparedId(identifier);

            for (Event event : input) {
                // 根据所给信息进行数据封装
                EventEntity entity = env.getCacheDb().convertEvent(
                        event, upTimeMax, config.getEventSettings(), env.getAppConfig());
                entities.add(entity);
                boolean isImmediatelyUpload = EventHelper.isDelayUpload(event);
                // Entities whose event is not delay-upload go to the failed cache list; the others
                // go to the list that is recycled after saving.
                if (!isImmediatelyUpload) {
                    // 添加到缓存表的埋点
                    if (Logger.debugEnabled) {
                        //仅在Debug模式下打印此行日志
                        Logger.info(logTag, logPrefix + "imm failed event add to cache: " + event);
                    }
                    cacheEntities.add(entity);
                } else {
                    immEntities.add(entity);
                }
            }

            if (Logger.debugEnabled) {
                for (int j = 0; j < entities.size(); j++) {
                    //仅在Debug模式下打印此行日志
                    Logger.info(logTag, logPrefix + "SQL_INSERT_11111 mAppId:" + identifier
                            + " index: " + j + " EventEntity:" + entities.get(j));
                }
            }

            List<EventEntity> saveSuccess = env.getCacheStore().takeEvents(identifier, entities, logPrefix);

            // ret starts as the saved count, so a shortfall adds write failures. For example, 10
            // entities with 8 saved add 2.
            ret = (saveSuccess == null ? 0 : saveSuccess.size());
            int currEventNum = env.getCacheStore().getEventCount(identifier);

            if (Logger.debugEnabled) {
                //仅在Debug模式下打印此行日志
                Logger.info(logTag, logPrefix + "insert event of count: " + ret);
            }
            // 当条数本次插入存在失败数据
            if (ret < entities.size()) {
                dataCenter.addWriteFailed(entities.size() - ret);
            }

            //当条数达到上限且可上报时，强制上报
            int limitSize = env.getAppConfig().getMaxSize();
            // The limit report fires only when the run is forced, the stored count has reached the
            // app's max size, and the network is available. Its message is built only under debug
            // logging, so it is null otherwise.
            if (forceUpload && currEventNum >= limitSize &&
                    NetworkUtils.isAvailable(env.getAppConfig().getNetType())) {
                String msg = null;
                if (Logger.debugEnabled) {
                    msg = "storage totalCount = " + currEventNum + ", upload data";
                }
                reporter.report(Result.obtain().fillWithAction(identifier,
                        300, "limitReport", msg));
            }

            // A single saved entity counts as success: the code is 300 if at least one was saved,
            // and 301 otherwise.
            int resultCode = ret > 0 ? 300 : 301;
            String msg = ret > 0 ? "save data success!" : "save events data failed ! ";
            reporter.report(Result.obtain().fillWithEvents(identifier, input, resultCode, msg));

            // 添加缓存表数据
            env.getFlowController().cacheFailedEvents(cacheEntities);
            // 释放未加入缓存表的对象
            releaseEntities(immEntities);
            // The return value is overwritten with the input size, so callers get the number of
            // events received, not the number saved.
            ret = input.size();
        }
        return ret;
    }

    /**
     * Recycles each entity in the given list and then empties that list.
     */
    private void releaseEntities(List<EventEntity> entityCollection) {
        for (EventEntity entity : entityCollection) {
            entity.recycle();
        }
        entityCollection.clear();
    }
}
