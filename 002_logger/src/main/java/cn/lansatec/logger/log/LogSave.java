/*
 * Formats a log line as time, source label and text, and passes it to LogFileController for a
 * background append. Each instance carries one source level (system, caught or printed), which
 * maps to a label. Static init stores the Application and sets up the file paths; startRecord
 * stores the two recording switches and, when both are on, starts SysService for system
 * monitoring. Lines are dropped whenever file recording is off.
 */
package cn.lansatec.logger.log;

import android.app.Application;
import android.content.Intent;

import cn.lansatec.logger.config.LogConfig;
import cn.lansatec.logger.service.SysService;
import cn.lansatec.logger.utils.TimeUtils;

public final class LogSave {
   private static final String FORMOT = "yyyy-MM-dd HH:mm:ss";
   public static final int SYS_LEVEL = 1;
   public static final int CATCH_LEVEL = 2;
   public static final int PRINT_LEVEL =3;

   private int level = PRINT_LEVEL;
   private static Application mContext;

   // 避免使用LogSave();
   private LogSave(){

   }

   public LogSave (int level) {
      // Any value other than SYS_LEVEL or CATCH_LEVEL falls back to PRINT_LEVEL.
      this.level = getLevel(level);
   }

   private int getLevel(int level){
      switch (level){
         case SYS_LEVEL: return SYS_LEVEL;
         case CATCH_LEVEL: return CATCH_LEVEL;
         default: return PRINT_LEVEL;
      }
   }

   private String getLevelStr (int level){
      switch (level){
         case SYS_LEVEL: return "SYSTEM_LOG";
         case CATCH_LEVEL: return "CATCH_LOG";
         default: return "PRINT_LOG";
      }
   }

   public static void init(Application application, int maxSaveFilesSize){
      LogFileController.init(application,maxSaveFilesSize);
      mContext = application;
   }

   public static void startRecord(boolean isSysAndRecord,boolean isRecordFile){
      LogConfig.setIsSysAndRecord(isSysAndRecord);
      LogConfig.setIsRecordFile(isRecordFile);
      if (LogConfig.isIsRecordFile() && LogConfig.isSysAndRecord()){
        // Needs init to have run first, because mContext is null until then.
        Intent it = new Intent(mContext, SysService.class);
        mContext.startService(it);
      }
   }

   public void recordLog (String log){
      if (!LogConfig.isIsRecordFile()) {
         return;
      }
      String time =TimeUtils.getNowString();
      save(log, time, this.level);
   }

    private void save (String log, String time, int level){
        String levelStr = getLevelStr(level);
        StringBuffer sb = new StringBuffer();
        sb.append(time).append(" ");
        sb.append(levelStr).append(" ");
        sb.append(log);
        String inputLog = sb.toString();
        LogFileController.getInstance().inputFile(inputLog);
    }


}
