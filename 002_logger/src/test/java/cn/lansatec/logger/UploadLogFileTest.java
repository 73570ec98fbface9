/*
 * Checks that UploadLogFile sends a list of files as one multipart request, with parts named file1
 * and file2 in list order. It also checks that a call made while that upload still waits for its
 * reply sends nothing. A loopback HttpServer records each request body and holds its reply until a
 * latch is released, which keeps the first upload in flight while the second call is made. A third
 * call after the release shows uploads work again.
 */
package cn.lansatec.logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.lansatec.logger.config.LogConfig;
import cn.lansatec.logger.http.UploadLogFile;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UploadLogFileTest {

    @Test
    public void filesGoAsPartsFile1AndFile2AndACallDuringAnUploadSendsNothing() throws Exception {
        List<String> bodies = new CopyOnWriteArrayList<>();
        CountDownLatch release = new CountDownLatch(1);
        // Port 0 lets the system pick a free port, which is read back to build the upload URL.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            bodies.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            try {
                // Holds the reply for up to 5 s so the first upload is still open when the second
                // call is made.
                release.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            LogConfig.setUploadUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/upload");
            File a = File.createTempFile("log2026-01-01", ".txt");
            File b = File.createTempFile("log2026-01-02", ".txt");
            Files.write(a.toPath(), "first\n".getBytes(StandardCharsets.UTF_8));
            Files.write(b.toPath(), "第二\n".getBytes(StandardCharsets.UTF_8));
            List<File> files = Arrays.asList(a, b);

            UploadLogFile.uploadLogFiles(files);
            // Waits up to 500 × 10 ms for the first body to arrive, so the next call surely
            // overlaps a running upload.
            for (int i = 0; i < 500 && bodies.isEmpty(); i++) {
                Thread.sleep(10);
            }
            // Made while the handler is blocked. The later count of one body shows this call sent
            // nothing.
            UploadLogFile.uploadLogFiles(files);
            release.countDown();
            // Flushed before counting, so the count reflects finished uploads.
            LoggerTest.flush();

            assertEquals(1, bodies.size());
            String body = bodies.get(0);
            // Each part carries its form name, the temp file's name, a text/plain type, the file's
            // bytes unchanged and a CRLF before the next boundary. The second part checks that
            // UTF-8 content arrives intact.
            assertTrue(body, body.contains("name=\"file1\"; filename=\"" + a.getName() + "\"\r\nContent-Type: text/plain\r\n\r\nfirst\n\r\n"));
            assertTrue(body, body.contains("name=\"file2\"; filename=\"" + b.getName() + "\"\r\nContent-Type: text/plain\r\n\r\n第二\n\r\n"));

            // The latch is already released, so the server answers at once. A second body proves
            // the busy state clears once a request finishes.
            UploadLogFile.uploadLogFiles(files);
            LoggerTest.flush();
            assertEquals(2, bodies.size());
        } finally {
            // stop(0) frees the port without waiting for open exchanges.
            server.stop(0);
        }
    }
}
