/*
 * Writes each LoggerUtils message to the log file as a PRINT_LOG line of the form "tag :
 * prefix-message", with one prefix per level; for example, e("Cam","lost") gives "Cam :
 * error-lost".
 */
package cn.lansatec.logger.log;

public final class PrintLog {

   private static LogSave mLogSave = new LogSave(LogSave.PRINT_LEVEL);

   public static void iRecord (String tag , String msg){
      record(tag, "info-:"+msg);
   }

   public static void eRecord (String tag , String msg){
      record (tag , "error-" +msg);
   }

   public static void dRecord (String tag , String msg){
      record (tag , "debug-" +msg);
   }

   public static void vRecord (String tag , String msg){
      record (tag , "verbose-" +msg);
   }

   public static void wRecord (String tag , String msg){
      record(tag , "warn-" +msg);
   }

   private static void record (String tag ,String msg){
      mLogSave.recordLog(tag +" : " + msg);
   }
}
