/*
 * Forwards filled Result objects to registered Callback instances. Only results with a code of at
 * most 1000 and one of four allowed actions are forwarded, and the action is prefixed with a label
 * taken from the event type and realtime flag. Callbacks sit in a CopyOnWriteArrayList, so
 * register or unregister during a dispatch does not disturb the ongoing iteration.
 */
package com.vivo.analytics.lifecycle.dispatch;

import android.text.TextUtils;

import com.vivo.analytics.Callback;
import com.vivo.analytics.internal.log.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CallbackWrapper {
   private static final String TAG = "CallbackWrapper";
   private List<String> allowedEvents = new ArrayList();
   private List<Callback> callbacks = new CopyOnWriteArrayList();

   public CallbackWrapper() {
      this.initAllowedEvents();
   }

   /**
    * Adds a fixed label for event types 101, 102 and 103 and for realtime flag 0 or 1. Other
    * values, such as the -1 a Result gets when it has no events, add nothing.
    */
   private void appendLabel(int type, int realtimeFlag, StringBuilder builder) {
      if (type == 101) {
         builder.append("路径");
      } else if (type == 102) {
         builder.append("独立");
      } else if (type == 103) {
         builder.append("监控");
      }

      if (realtimeFlag == 0) {
         builder.append("延时埋点 ");
      } else if (realtimeFlag == 1) {
         builder.append("实时埋点 ");
      }

   }

   public void unregister(Callback callback) {
      this.callbacks.remove(callback);
   }

   private void initAllowedEvents() {
      this.allowedEvents.add("init");
      this.allowedEvents.add("manualReport");
      this.allowedEvents.add("onDelayEvent");
      this.allowedEvents.add("onImmediateEvent");
   }

   private boolean isAllowed(String action) {
      // A null or empty action is never allowed, and neither is "unknown".
      return TextUtils.isEmpty(action) ? false : this.allowedEvents.contains(action);
   }

   public void dispatch(Result result) {
      // Null results and codes above 1000 are dropped silently.
      if (result != null && result.getCode() <= 1000) {
         if (this.isAllowed(result.getAction())) {
            StringBuilder builder = new StringBuilder();
            this.appendLabel(result.getEventType(), result.getRealtimeFlag(), builder);
            builder.append(result.getAction());
            String leftMsg = result.getMsg();

            try {
               Iterator<Callback> iterator = this.callbacks.iterator();

               while(iterator.hasNext()) {
                  Callback callback = iterator.next();
                  callback.onRespond(result.getCode(), builder.toString(), result.getEvents(), leftMsg);
               }
            } catch (Throwable throwable) {
               if (Logger.DEBUG) {
                  Logger.error("CallbackWrapper", "callback onRespond happen Exception:" + throwable);
               } else {
                  Logger.error("CallbackWrapper", "callback onRespond happen Exception: " + throwable.getMessage());
               }
            }

         }
      }
   }

   public void register(Callback callback) {
      this.callbacks.add(callback);
   }
}
