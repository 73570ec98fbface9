/*
 * Appends log lines to one text file per day under a log folder in the app's external Pictures
 * directory, keeping the file count near a set limit. init must run first: until it sets the
 * paths, inputFile drops lines. Each write first deletes the earliest file if there are more than
 * the limit, then finds or creates today's file and appends the line with a newline. inputFile
 * does this on the shared single-thread pool, so queued lines are written in call order;
 * inputFileInCurrentThread does it on the caller's thread.
 */
package cn.lansatec.logger.log;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import cn.lansatec.logger.utils.SingleThreadPools;
import cn.lansatec.logger.utils.TimeUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class LogFileController {


   /**
    * The 3 passed here is replaced by maxSaveFilesSize when init runs.
    */
   private static final LogFileController mInstance = new LogFileController(3);

   /**
    * Day-only pattern, so all lines from one calendar day go to the same file.
    */
   private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

   private static String ROOT_PATH ;
   /***
    * 日志保存文件夹
    */
   private static String LOG_PATH ;

   private static final String END_CHAR = "\n";
   /***
    * 最多保存文件（天）
    */
   private static int mMaxFile = 3;

   private LogFileController(int maxFile){
      mMaxFile = maxFile;
   }

   public static synchronized void init(Context context, int maxSaveFilesSize) {
      // Both paths end with a separator so that names can be appended directly.
      ROOT_PATH = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES).getPath() + File.separator ;
      LOG_PATH =  ROOT_PATH +"log" + File.separator ;
      mMaxFile = maxSaveFilesSize;

   }

   public static LogFileController getInstance(){
      return mInstance;
   }


   public void inputFile (final String log){
      // Before init the path is null and the line is dropped.
      if (TextUtils.isEmpty(LOG_PATH)){
         return;
      }
      SingleThreadPools.execute(new Runnable() {
         @Override
         public void run() {
            try {
               deleteFile();
               File file = checkFile();
               // The writer is closed even when the write or flush fails.
               try (FileWriter fileWriter = new FileWriter(file, true)) {
                  BufferedWriter bufferedWriter = new BufferedWriter(fileWriter);
                  bufferedWriter.write(log+END_CHAR);
                  bufferedWriter.flush();
               }
            }catch (Exception e){
               e.printStackTrace();
            }
         }
      });


   }

   public void inputFileInCurrentThread(final String log){
      try {
         deleteFile();
         File file = checkFile();
         // The writer is closed even when the write or flush fails.
         try (FileWriter fileWriter = new FileWriter(file, true)) {
            BufferedWriter bufferedWriter = new BufferedWriter(fileWriter);
            bufferedWriter.write(log + END_CHAR);
            bufferedWriter.flush();
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   public File checkFile()throws Exception{
      // Names take the form logyyyy-MM-dd.txt, so sorting by name orders the files by day.
      String fileName = "log" + TimeUtils.getNowString(sdf) + ".txt";
      File root = new File(ROOT_PATH);
      // Each level is created in turn because mkdir makes only the last directory of a path.
      if (!root.exists()) {
         root.mkdir();
      }
      File logRoot = new File(LOG_PATH);
      if (!logRoot.exists()){
         logRoot.mkdir();
      }
      File logFile = new File(LOG_PATH + fileName);
      if (!logFile.exists()) {
         logFile.createNewFile();
      }
      return logFile;
   }

   public File getLogFile(){
      return new File(LOG_PATH);
   }

   private void deleteFile(){
      List<File> files = getFileList();
      // Deletes at most one file per write: with a limit of 3 and 4 files, the first in sorted
      // order (the earliest day) goes; with 5 files, one goes now and another on the next write.
      if (!files.isEmpty() && files.size() > mMaxFile){
         files.get(0).delete();
      }
   }

   private List<File> sortList(List<File> list){
      Collections.sort(list, new Comparator<File>(){
         public int compare(File o1, File o2) {
            // Directories sort before files and files sort by name ascending, so index 0 is the
            // earliest-dated log when the folder holds only log files.
            if (o1.isDirectory() && o2.isFile())
               return -1;
            if (o1.isFile() && o2.isDirectory())
               return 1;
            return o1.getName().compareTo(o2.getName());
         }
      });
      return list;
   }

   public List<File> getFileList(){
      List<File>  fileList = new ArrayList<>(0);
      File file = new File(LOG_PATH);
      if ( ! file.exists() ){
         return fileList;
      }
      File[] files = file.listFiles();
      if (files != null){
         // Arrays.asList gives a fixed-size list backed by the array, which can still be sorted in
         // place.
         fileList = sortList(Arrays.asList(files));
      }
      return fileList;
   }



}
