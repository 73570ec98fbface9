/*
 * Uploads a list of log files to the address in LogConfig as one multipart/form-data HTTP POST,
 * run on the shared single-thread pool. A static volatile flag lets only one upload be queued or
 * running at a time, and calls made meanwhile return without sending. Each file becomes a form
 * part named file1, file2 and so on by list position, streamed as text/plain.
 */
package cn.lansatec.logger.http;

import cn.lansatec.logger.config.LogConfig;
import cn.lansatec.logger.utils.SingleThreadPools;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class UploadLogFile {

   /**
    * Set inside the synchronized entry method and cleared in the worker's finally block, so it is
    * released whatever the outcome: success, IOException or a non-200 reply.
    */
   private static volatile boolean isUploading = false;

   /**
    * Sends the files to LogConfig's upload URL in one multipart/form-data POST, on the pool thread.
    * Nothing is sent while an earlier upload is under way.
    */
   public static synchronized void uploadLogFiles(List<File> files){
      if (isUploading) {
         return;
      }
      isUploading = true;
      // Built before the hand-off, so the list is read on the caller's thread; an empty list sends
      // a body holding only the closing boundary.
      final Map<String, File> map = getMap(files);
      SingleThreadPools.execute(new Runnable() {
         @Override
         public void run() {
            try {
               post(map);
            } catch (IOException e) {
               e.printStackTrace();
            } finally {
               isUploading = false;
            }
         }
      });
   }

   private static void post(Map<String, File> parts) throws IOException {
      // The boundary includes the current time in milliseconds; it separates the parts, so it must
      // not appear inside any file's contents.
      String boundary = "----LogBoundary" + System.currentTimeMillis();
      HttpURLConnection connection = (HttpURLConnection) new URL(LogConfig.getUploadUrl()).openConnection();
      try {
         connection.setDoOutput(true);
         connection.setRequestMethod("POST");
         connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
         OutputStream out = connection.getOutputStream();
         for (Map.Entry<String, File> part : parts.entrySet()) {
            out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + part.getKey()
                  + "\"; filename=\"" + part.getValue().getName()
                  + "\"\r\nContent-Type: text/plain\r\n\r\n").getBytes("UTF-8"));
            InputStream in = new FileInputStream(part.getValue());
            try {
               byte[] buffer = new byte[8192];
               int count;
               while ((count = in.read(buffer)) != -1) {
                  out.write(buffer, 0, count);
               }
            } finally {
               in.close();
            }
            out.write("\r\n".getBytes("UTF-8"));
         }
         // The closing delimiter, with two trailing dashes, ends the multipart body.
         out.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
         out.close();
         // Reading the response code completes the request; any status but 200 becomes an
         // IOException, which uploadLogFiles prints.
         int code = connection.getResponseCode();
         if (code != HttpURLConnection.HTTP_OK) {
            throw new IOException("log upload answered " + code);
         }
      } finally {
         connection.disconnect();
      }
   }

   private static Map<String ,File> getMap(List<File> files ){
      Map<String ,File> map = new HashMap<>();
      int index = 1;
      for (File file:files) {
         // The HashMap does not keep insertion order, so the parts may go out in any order.
         map.put("file"+index,file);
         index++;
      }
      return map;
   }

}
