/*
 * Tracks the foreground activity through lifecycle callbacks and posts StateEvents on the default
 * EventBus, keeping all state in shared static fields. onActivityCreated must run before the
 * resume and pause callbacks, because those unbox resumePending, which starts null. A pause that
 * leaves no foreground activity posts a started event and marks it pending, and the next resume
 * clears the mark with a stopped event.
 */
package app.ui;

import android.app.Activity;

import org.greenrobot.eventbus.EventBus;

public class ActivityTracker {
   private static Activity foregroundActivity = null;
   private static Boolean resumePending = null;
   private static boolean paused = false;
   private static boolean pausedByEvent = false;
   private static Boolean hasResumed = null;
   private static Activity pausedActivity = null;

   /**
    * Posts stopped only while resumePending is true; onActivityCreated sets it, so the first
    * resume after creation posts one too.
    */
   private static void flushPendingEvent() {
      if(resumePending) {
         resumePending = false;
         hasResumed = true;
         ActivityTracker.StateEvent event = new ActivityTracker.StateEvent();
         event.stopped = true;
         EventBus.getDefault().post(event);
      } else {
         hasResumed = false;
      }

   }

   /**
    * Posts started at most once until a resume clears resumePending; a set paused flag or a
    * foreground activity blocks it outright.
    */
   private static void maybeSendStarted() {
      if(!paused && !resumePending && foregroundActivity == null) {
         resumePending = true;
         ActivityTracker.StateEvent event = new ActivityTracker.StateEvent();
         event.started = true;
         EventBus.getDefault().post(event);
      }

   }

   public static Activity getForegroundActivity() {
      return foregroundActivity;
   }

   public static void onActivityCreated(Activity activity) {
      if(resumePending == null) {
         resumePending = true;
      }

      if(hasResumed == null) {
         hasResumed = true;
      }

   }

   public static void onActivityPaused(Activity activity) {
      if(activity == foregroundActivity) {
         foregroundActivity = null;
      }

      maybeSendStarted();
   }

   public static void onActivityResumed(Activity activity) {
      flushPendingEvent();
      foregroundActivity = activity;
   }

   /**
    * Example: visible(A, true) sets paused, so pausing A then posts nothing; visible(A, false)
    * with no foreground activity clears paused and posts started.
    */
   public static void onActivityVisibilityChanged(Activity activity, boolean pausing) {
      if(pausing || pausedActivity == activity) {
         if(foregroundActivity == null && !pausing) {
            paused = false;
            maybeSendStarted();
         } else {
            Activity newPausedActivity;
            if(pausing) {
               newPausedActivity = activity;
            } else {
               newPausedActivity = null;
            }

            pausedActivity = newPausedActivity;
            paused = pausing;
            if(pausedByEvent && !pausing) {
               pausedByEvent = false;
               paused = true;
            }

         }
      }
   }

   public static class StateEvent {
      public boolean started;
      public boolean stopped;
   }
}
