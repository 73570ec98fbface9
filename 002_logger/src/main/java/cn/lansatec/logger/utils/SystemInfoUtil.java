package cn.lansatec.logger.utils;

import android.content.Context;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * CPU and memory figures of the device, read from /proc. CPU rates are percentages of the CPU
 * time that passed since the previous call (since boot on the first call).
 */
public final class SystemInfoUtil {

   /** total and idle jiffies of all CPUs at the previous getTotalCpuRate */
   private static long[] mLastCpu = new long[2];
   /** total jiffies of all CPUs and this process's jiffies at the previous getCurProcessCpuRate */
   private static long[] mLastProcess = new long[2];

   private SystemInfoUtil(){
   }

   /** 0 where /proc can't be read. */
   public static synchronized float getCurProcessCpuRate(){
      try {
         long[] now = {readCpu()[0], readProcessCpu()};
         float rate = percent(now[1] - mLastProcess[1], now[0] - mLastProcess[0]);
         mLastProcess = now;
         return rate;
      } catch (IOException e) {
         return 0f;
      }
   }

   /** 0 where /proc can't be read. */
   public static synchronized float getTotalCpuRate(){
      try {
         long[] now = readCpu();
         long total = now[0] - mLastCpu[0];
         float rate = percent(total - (now[1] - mLastCpu[1]), total);
         mLastCpu = now;
         return rate;
      } catch (IOException e) {
         return 0f;
      }
   }

   /** Available memory in bytes. */
   public static long getAvailableMemory(Context context){
      return readMemInfo("MemAvailable") * 1024;
   }

   /** Total memory in bytes. */
   public static long getTotalMemory(){
      return readMemInfo("MemTotal") * 1024;
   }

   /** The share of memory in use, as a whole number followed by %, such as 85%. */
   public static String getUsedPercentValue(Context context){
      long total = getTotalMemory();
      return (total == 0 ? 0 : (total - getAvailableMemory(context)) * 100 / total) + "%";
   }

   private static float percent(long part, long whole){
      return whole <= 0 ? 0f : part * 100f / whole;
   }

   /** The first line of /proc/stat: user nice system idle iowait irq softirq steal. */
   private static long[] readCpu() throws IOException {
      String[] fields = readLine("/proc/stat").trim().split("\\s+");
      long total = 0;
      for (int i = 1; i < fields.length && i <= 8; i++) {
         total += Long.parseLong(fields[i]);
      }
      return new long[]{total, Long.parseLong(fields[4]) + Long.parseLong(fields[5])};
   }

   /** utime and stime, fields 14 and 15 of /proc/self/stat, counted after the name in brackets. */
   private static long readProcessCpu() throws IOException {
      String line = readLine("/proc/self/stat");
      String[] fields = line.substring(line.lastIndexOf(')') + 2).split(" ");
      return Long.parseLong(fields[11]) + Long.parseLong(fields[12]);
   }

   /** A value of /proc/meminfo in kB, 0 when it can't be read. */
   private static long readMemInfo(String key){
      try (BufferedReader reader = new BufferedReader(new FileReader("/proc/meminfo"))) {
         String line;
         while ((line = reader.readLine()) != null) {
            if (line.startsWith(key + ":")) {
               return Long.parseLong(line.replaceAll("\\D", ""));
            }
         }
      } catch (IOException e) {
         e.printStackTrace();
      }
      return 0;
   }

   private static String readLine(String path) throws IOException {
      try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
         return reader.readLine();
      }
   }
}
