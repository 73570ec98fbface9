package cn.lansatec.logger.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One background thread. Tasks run one at a time, in the order they were handed in.
 */
public final class SingleThreadPools {

   private static final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

   private SingleThreadPools(){
   }

   public static void execute(Runnable runnable){
      mExecutor.execute(runnable);
   }
}
