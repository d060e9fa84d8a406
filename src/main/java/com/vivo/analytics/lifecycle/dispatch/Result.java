/*
 * Pooled carrier for one reporting outcome: app id, code, message and events, plus the action,
 * event type, realtime flag and comma-joined event ids derived from them. Callers take an instance
 * from obtain, fill it through one of the fill variants, which all end in fill, and hand it back
 * with recycle. CallbackWrapper reads the derived action, type and flag to decide whether and how
 * to forward it.
 */
package com.vivo.analytics.lifecycle.dispatch;

import android.text.TextUtils;

import com.vivo.analytics.core.event.Event;
import com.vivo.analytics.core.event.EventHelper;
import com.vivo.analytics.core.utils.ObjectPool;

import java.util.ArrayList;
import java.util.List;

public final class Result extends ObjectPool.PooledObject<Result> {
   private static final String TAG = "Result";
   /**
    * Pool of 4 whose factory is the only user of the private constructor, so instances come only
    * from obtain.
    */
   private static final ObjectPool<Result> POOL = new ObjectPool<>(4, "Result", new ObjectPool.Factory<Result>() {
      @Override
      public Result create() {
         return new Result();
      }
   });
   private String appId;
   private String action;
   private int eventType;
   private int realtimeFlag;
   private int code;
   private String eventIds;
   private String msg;
   private Exception exception;
   private List<Event> events;
   private Object data;

   /**
    * Code 5 gives "init", code 7 gives "manualReport", and any other code returns defaultAction.
    */
   private String mapAction(int code, String defaultAction) {
      String action = defaultAction;
      switch(code) {
         case 5:
            action = "init";
            break;
         case 7:
            action = "manualReport";
      }

      return action;
   }

   public static void initPool(int desirableSize) {
      POOL.trim(desirableSize);
   }

   public static void clearPool() {
      POOL.clear();
   }

   public static Result obtain() {
      return POOL.acquire();
   }

   private Result() {
   }

   public Result fillBasic(String appId, int code, String msg) {
      return this.fill(appId, null, code, null, msg);
   }

   @Override
   protected void reset() {
      this.appId = null;
      this.code = 0;
      this.action = null;
      // -1 marks "no events", the same value computeEventType and computeRealtimeFlag return for
      // an empty list.
      this.eventType = -1;
      this.realtimeFlag = -1;
      this.eventIds = null;
      this.msg = null;
      this.exception = null;
      this.events = null;
   }

   public Result fillWithEvent(String appId, Event event, int code, String msg) {
      List<Event> events = new ArrayList(1);
      events.add(event);
      return this.fill(appId, events, code, null, msg);
   }

   public Result fillWithEvents(String appId, List<Event> events, int code, String msg) {
      return this.fill(appId, events, code, null, msg);
   }

   public Result fillWithAction(String appId, int code, String action, String msg) {
      return this.fill(appId, null, code, action, msg);
   }

   public Result fillWithActionCode(String appId, int code, int actionCode, String msg) {
      // The appId passed in is stored as given. An unmapped code gives an empty
      // action, which fill then resolves from the events, and with no events the action stays
      // null.
      return this.fillWithAction(appId, code, this.mapAction(actionCode, ""), msg);
   }

   public Result fill(String appId, List<Event> events, int code, String action, String msg) {
      this.appId = appId;
      this.code = code;
      this.events = events;
      this.msg = msg;
      if (TextUtils.isEmpty(action)) {
         this.resolveAction();
      } else {
         this.action = action;
      }

      // These are derived after events is assigned and all read the first event, so a mixed list
      // is labelled by its head.
      this.eventType = this.computeEventType();
      this.realtimeFlag = this.computeRealtimeFlag();
      this.eventIds = this.joinEventIds();
      return this;
   }

   /**
    * Event ids "a", "b" and "c" give "a,b,c". A null or empty list gives "".
    */
   private String joinEventIds() {
      if (this.events != null && !this.events.isEmpty()) {
         int count = this.events.size();
         StringBuilder builder = new StringBuilder();

         for(int i = 0; i < count; ++i) {
            if (i == count - 1) {
               builder.append(this.events.get(i).getEventId());
            } else {
               builder.append(this.events.get(i).getEventId());
               builder.append(",");
            }
         }

         return builder.toString();
      } else {
         return "";
      }
   }

   private int computeEventType() {
      if (this.events != null && !this.events.isEmpty()) {
         return this.events.get(0).getEventType();
      } else {
         return -1;
      }
   }

   private int computeRealtimeFlag() {
      if (this.events != null && !this.events.isEmpty()) {
         // 0 means delayed upload and 1 means immediate, matching the labels in CallbackWrapper.
         return EventHelper.isDelayUpload(this.events.get(0)) ? 0 : 1;
      } else {
         return -1;
      }
   }

   public void resolveAction() {
      if (this.events != null && !this.events.isEmpty()) {
         this.action = this.actionOf(this.events.get(0));
      }

   }

   public void setAction(String newAction) {
      this.action = newAction;
   }

   /**
    * Builds the message from the current action and msg, so it belongs after fill. Passing false
    * leaves any earlier exception in place.
    */
   public void setException(boolean needSetException) {
      if (needSetException) {
         this.exception = new RuntimeException(this.action + " : " + this.msg);
      }

   }

   public String getAction() {
      return this.action;
   }

   public String getAppId() {
      return this.appId;
   }

   public int getCode() {
      return this.code;
   }

   public String getEventIds() {
      return this.eventIds;
   }

   public int getEventType() {
      return this.eventType;
   }

   public List<Event> getEvents() {
      return this.events;
   }

   public Exception getException() {
      return this.exception;
   }

   public Object getData() {
      return this.data;
   }

   public String getMsg() {
      return this.msg;
   }

   public int getRealtimeFlag() {
      return this.realtimeFlag;
   }

   public void setData(Object data) {
      this.data = data;
   }

   /**
    * Hands this instance back to POOL for reuse by a later obtain.
    */
   public void recycle() {
      POOL.release(this);
   }

   private void appendField(String name, String value, StringBuilder builder) {
      if (!TextUtils.isEmpty(value)) {
         builder.append("[");
         builder.append(name);
         builder.append(":");
         builder.append(value);
         builder.append("]");
      }

   }

   /**
    * A null event maps to "unknown", which is not an allowed action in CallbackWrapper, so such a
    * result is not forwarded.
    */
   private String actionOf(Event event) {
      if (event == null) {
         return "unknown";
      } else {
         return event.getOriginType() == 11 ? "onDelayEvent" : "onImmediateEvent";
      }
   }

   @Override
   public String toString() {
      // Only non-empty fields appear, for example "[appId:x][msg:y]" when there are no event ids.
      StringBuilder builder = new StringBuilder();
      this.appendField("appId", this.appId, builder);
      this.appendField("eventIds", this.eventIds, builder);
      this.appendField("msg", this.msg, builder);
      return builder.toString();
   }
}
