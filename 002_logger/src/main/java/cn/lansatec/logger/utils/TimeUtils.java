/*
 * Formats the current time as text, with yyyy-MM-dd HH:mm:ss or with a format the caller passes.
 */
package cn.lansatec.logger.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class TimeUtils {

   private TimeUtils(){
   }

   /**
    * The current time as yyyy-MM-dd HH:mm:ss.
    */
   public static String getNowString(){
      // A new SimpleDateFormat is built for each call, because an instance holds mutable state and
      // must not be shared across threads.
      return getNowString(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()));
   }

   public static String getNowString(SimpleDateFormat format){
      return format.format(new Date());
   }
}
