/*
 * Log server stand-in: a small server for UploadLogFile's uploads, in place of the real log server.
 * Run it as `java stubs/logserver/LogServer.java PORT DIR`. It listens on 127.0.0.1:PORT, saves
 * each part of a multipart/form-data POST under DIR by its file name, and answers 200 with the
 * names it saved.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LogServer {

    private static final Pattern FILE_NAME = Pattern.compile("filename=\"([^\"]*)\"");

    public static void main(String[] args) throws IOException {
        File dir = new File(args[1]);
        dir.mkdirs();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> save(exchange, dir));
        server.start();
        System.out.println("log server on " + server.getAddress() + ", saving to " + dir);
    }

    private static void save(HttpExchange exchange, File dir) throws IOException {
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        int at = type.indexOf("boundary=");
        StringBuilder saved = new StringBuilder();
        int status = 400;
        if ("POST".equals(exchange.getRequestMethod()) && at >= 0) {
            // ISO-8859-1 keeps every byte as one char, so the parts split without changing their bytes.
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
            for (String part : body.split("--" + Pattern.quote(type.substring(at + 9)))) {
                int headEnd = part.indexOf("\r\n\r\n");
                Matcher name = FILE_NAME.matcher(headEnd < 0 ? "" : part.substring(0, headEnd));
                if (name.find() && part.endsWith("\r\n")) {
                    String fileName = new File(new String(name.group(1).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8)).getName();
                    byte[] content = part.substring(headEnd + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
                    Files.write(new File(dir, fileName).toPath(), content);
                    saved.append(fileName).append('\n');
                    System.out.println("saved " + fileName + " (" + content.length + " bytes)");
                }
            }
            status = 200;
        }
        byte[] answer = saved.toString().getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, answer.length);
        exchange.getResponseBody().write(answer);
        exchange.close();
    }
}
