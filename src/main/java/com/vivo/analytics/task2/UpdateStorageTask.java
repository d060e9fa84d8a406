/*
 * After an upload attempt, deletes the segment's events from the cache store when the segment is
 * marked ready, or else releases the segment back to storage. The number deleted is reported to
 * the warn reporter. Each non-null segment decrements the shared delay counter once.
 */
package com.vivo.analytics.task2;

import com.vivo.analytics.core.utils.ObjectPool;
import com.vivo.analytics.internal.log.Logger;
import com.vivo.analytics.event.EventSegment;

public class UpdateStorageTask extends BaseTask<EventSegment, Object> {

  /**
   * Shared non-null result, so a following task's null-parameter check in run still passes.
   */
  private static final Object SENTINEL = new Object();

  UpdateStorageTask(ObjectPool<BaseTask<EventSegment, Object>> pool) {
    super(pool, "v-update", "UpdateStorageTask");
  }

  @Override
  protected Object process(EventSegment segment) {
    final String logPrefix = getLogPrefix();
    if (Logger.DEBUG) {
      Logger.debug(logTag,
          logPrefix + "apply:" + (segment != null? segment.entities:"@null"));
    }
    if (segment != null) {
      final int updateResult;
      int opDelete = 0;
      String opTag = "update";
      if (segment.getReady()) {
        opDelete = 1;
        opTag = "delete";
        updateResult = env.getCacheStore().deleteEventsOfReportSuccess(identifier, segment, logPrefix);
      } else {
        updateResult = env.getCacheStore().releaseSegment(identifier, segment);
      }
      // Only a positive delete count is reported; a positive release count is not reported.
      if (updateResult > 0) {
        if (opDelete > 0) {
          dataCenter.addDelete(updateResult).report();
        }
      } else if (Logger.DEBUG) {
        Logger.error(logTag, logPrefix + opTag + " data failed!! "
        );
      }
      // Decremented whatever the update result was, once per non-null segment.
      final int currentDelay = env.getDelayCounter().decrementAndGet();
      if (Logger.DEBUG) {
        Logger.info(logTag, 
            logPrefix + "delay upload finished ,Decrement one sending delay , current : "
            + currentDelay
        );
      }
    }
    return SENTINEL;
  }
}
