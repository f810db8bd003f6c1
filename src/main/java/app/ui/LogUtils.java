package app.ui;

import at.elsatro.ELSATROApplication;

// No output is written; only the debug check is evaluated.
public class LogUtils {
   public static void logError(String message, Throwable throwable) {
      ELSATROApplication.isDebugBuild();
   }

   public static void logInfo(String message) {
      ELSATROApplication.isDebugBuild();
   }

   /**
    * The message is read and discarded. A null throwable throws only in debug builds.
    */
   public static void logThrowable(Throwable throwable) {
      if(ELSATROApplication.isDebugBuild()) {
         throwable.getMessage();
      }

   }
}
