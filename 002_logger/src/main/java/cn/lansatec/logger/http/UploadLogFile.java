package cn.lansatec.logger.http;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class UploadLogFile {

   private static volatile boolean isUploading = false;

   public static void uploadLogFiles(List<File> files){
   }

   /**
    * Keys are file1, file2 and so on, following list order and starting at 1.
    */
   private static Map<String ,File> getMap(List<File> files ){
      Map<String ,File> map = new HashMap<>();
      int index = 1;
      for (File file:files) {
         map.put("file"+index,file);
         index++;
      }
      return map;
   }

}
