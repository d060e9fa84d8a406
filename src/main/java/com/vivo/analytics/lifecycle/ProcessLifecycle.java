/*
 * Works out whether the app process as a whole is started and resumed by counting Activity
 * lifecycle callbacks, and reports process-level start, resume, pause and stop to a single
 * Listener. register first replays the existing activities through refreshState and then hooks
 * Application callbacks that feed the four activity* methods. A drop to zero resumed activities
 * only posts delayedPauseTask on the main looper. A resume within 700 ms cancels that task, so
 * switching between activities reports nothing. Stop waits until the pause has been reported,
 * which keeps onPause before onStop. resumePending and stopPending start true so that the first
 * activity reports start and resume.
 */
package com.vivo.analytics.lifecycle;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.vivo.analytics.internal.log.Logger;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class ProcessLifecycle {
   private final String TAG = "ProcessLifecycle";
   /**
    * Same value as the delay literal posted in activityPaused.
    */
   static final long DELAY_MS = 700L;
   private int startedCount = 0;
   private int resumedCount = 0;
   /**
    * True when the next 0-to-1 resume should be reported as a process resume. Reporting clears it,
    * and dispatchPause sets it again.
    */
   private boolean resumePending = true;
   /**
    * True while the process counts as stopped; isForeground returns its negation.
    */
   private boolean stopPending = true;
   private final AtomicBoolean initialized = new AtomicBoolean(false);
   private final Handler mainHandler;
   private Listener listener = null;
   /**
    * Runs pause and then the stop check, because any stop that happened inside the delay was held
    * back while resumePending was false. Example: A pauses at 0 ms and stops at 400 ms with no
    * stop reported; at 700 ms this task reports onPause and then onStop.
    */
   private Runnable delayedPauseTask = new Runnable() {
      public void run() {
         ProcessLifecycle.this.dispatchPause();
         ProcessLifecycle.this.dispatchStopIfIdle();
      }
   };

   public ProcessLifecycle() {
      // Bound to the main looper, so the delayed task runs on the main thread whatever thread
      // built this object.
      this.mainHandler = new Handler(Looper.getMainLooper());
   }

   void activityResumed() {
      ++this.resumedCount;
      if (this.resumedCount == 1) {
         // If the pause was already dispatched, this is a real return and resume is reported.
         // Otherwise the pause is still queued, and removing it makes the activity switch
         // invisible to the listener.
         if (this.resumePending) {
            if (this.listener != null) {
               this.listener.onResume();
            }

            this.resumePending = false;
         } else {
            this.mainHandler.removeCallbacks(this.delayedPauseTask);
         }
      }

   }

   void activityStarted() {
      ++this.startedCount;
      // Only a 0-to-1 transition after a reported stop fires onStart.
      if (this.startedCount == 1 && this.stopPending) {
         if (this.listener != null) {
            this.listener.onStart();
         }

         this.stopPending = false;
      }

   }

   void activityPaused() {
      --this.resumedCount;
      // the pause is only dispatched if no activity resumes within the delay
      if (this.resumedCount == 0) {
         this.mainHandler.postDelayed(this.delayedPauseTask, 700L);
      }

   }

   void dispatchPause() {
      // Only reports when the count is still zero at the moment the task runs.
      if (this.resumedCount == 0) {
         this.resumePending = true;
         if (this.listener != null) {
            this.listener.onPause();
         }
      }

   }

   void activityStopped() {
      --this.startedCount;
      this.dispatchStopIfIdle();
   }

   void dispatchStopIfIdle() {
      // With resumePending still false, the queued pause task performs this check again once the
      // pause goes out.
      if (this.startedCount == 0 && this.resumePending) {
         this.stopPending = true;
         if (this.listener != null) {
            this.listener.onStop();
         }
      }

   }

   public final boolean isForeground() {
      return !this.stopPending;
   }

   public ProcessLifecycle setListener(Listener listener) {
      // Only the first non-null listener is kept, and later calls return without change. A late
      // listener is told about start or resume at once if activities are already started or
      // resumed.
      if (this.listener == null) {
         this.listener = listener;
         if (listener != null) {
            if (this.startedCount > 0) {
               if (Logger.DEBUG) {
                  Logger.info("ProcessLifecycle", "manual process onAppStart()");
               }

               listener.onStart();
            }

            if (this.resumedCount > 0) {
               if (Logger.DEBUG) {
                  Logger.info("ProcessLifecycle", "manual process onAppResume()");
               }

               listener.onResume();
            }
         }
      }

      return this;
   }

   public ProcessLifecycle register(Context context) {
      // Later calls do nothing and just return this.
      if (!this.initialized.get()) {
         this.initialized.set(true);
         // Runs before the callbacks are registered, so the counters already hold the current
         // activities when live events begin.
         this.refreshState();
         // For any other Context the flag and replayed counts stay set, but no live callbacks are
         // hooked.
         if (context instanceof Application) {
            ((Application)context).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
               public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
               }

               public void onActivityStarted(Activity activity) {
                  ProcessLifecycle.this.activityStarted();
               }

               public void onActivityResumed(Activity activity) {
                  ProcessLifecycle.this.activityResumed();
               }

               public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
               }

               public void onActivityPaused(Activity activity) {
                  ProcessLifecycle.this.activityPaused();
               }

               public void onActivityStopped(Activity activity) {
                  ProcessLifecycle.this.activityStopped();
               }

               public void onActivityDestroyed(Activity activity) {
               }
            });
         }
      }

      return this;
   }

   // Replays the state of already existing activities, read from ActivityThread via reflection
   private void refreshState() {
      try {
         Class<?> atClz = Class.forName("android.app.ActivityThread");
         Method currM = atClz.getMethod("currentActivityThread");
         Object at = currM.invoke((Object)null);
         Field actsF = atClz.getDeclaredField("mActivities");
         actsF.setAccessible(true);
         // Its values are the per-activity records held by the current ActivityThread.
         Map activities = (Map)actsF.get(at);
         if (activities != null && activities.size() > 0) {
            Iterator iterator = activities.values().iterator();

            while(true) {
               while(iterator.hasNext()) {
                  Object record = iterator.next();
                  Class clz = record.getClass();
                  Field actF = clz.getDeclaredField("activity");
                  actF.setAccessible(true);
                  boolean pause;
                  Activity activity = (Activity)actF.get(record);
                  Field pauseF = clz.getDeclaredField("paused");
                  pauseF.setAccessible(true);
                  pause = pauseF.getBoolean(record);
                  Field stopF = clz.getDeclaredField("stopped");
                  stopF.setAccessible(true);
                  boolean stop = stopF.getBoolean(record);
                  if (Logger.DEBUG) {
                     Logger.debug("ProcessLifecycle", "refreshState() activity: " + activity + ", paused: " + pause + ", stopped: " + stop);
                  }

                  // Each record is replayed as the callback sequence that leads to its state. A
                  // paused record posts the delayed pause, and a stopped record also decrements
                  // startedCount.
                  if (!pause && !stop) {
                     this.activityStarted();
                     this.activityResumed();
                  } else if (pause && !stop) {
                     this.activityStarted();
                     this.activityResumed();
                     this.activityPaused();
                  } else {
                     this.activityStarted();
                     this.activityResumed();
                     this.activityPaused();
                     this.activityStopped();
                  }
               }

               return;
            }
         } else {
            if (Logger.DEBUG) {
               Logger.debug("ProcessLifecycle", "refreshState() activity size is 0!!");
            }

         }
      } catch (Throwable throwable) {
         if (Logger.DEBUG) {
            Logger.error("ProcessLifecycle", "refreshActivitiesState Exception:", throwable);
         } else {
            Logger.error("ProcessLifecycle", "refreshActivitiesState Exception:" + throwable.getMessage());
         }
      }

   }

   public interface Listener {
      void onPause();

      void onStop();

      void onResume();

      void onStart();
   }
}
