/*
 * Stand-in for the app maker's report server, which cannot be had here. It is no part of the app:
 * the app's compile excludes stubs/server/; the tests compile it as a test source.
 *
 * It takes the form POSTs util/BugReportApi sends to R.string.report_server_url plus an endpoint:
 *   bug, error, feedback  appends the report's fields to the reports file and answers SUCCESS
 *                         (or the error text when the file cannot be written);
 *   update                answers NEWVERSION with notes when the latest version code this server
 *                         was started with is above the "code" sent, and nothing otherwise.
 * It listens on this machine's loopback only.
 *
 * Run: java stubs/server/ReportServer.java <port> <latestVersionCode> <reportsFile>
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.util.LinkedHashMap;
import java.util.Map;

public class ReportServer {

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), Integer.parseInt(args[1]), Paths.get(args[2]));
        System.out.println("Report server on http://localhost:" + server.getAddress().getPort()
                + "/, reports go to " + args[2]);
    }

    /** Starts the server on the loopback; port 0 takes a free port. */
    public static HttpServer start(int port, int latestVersionCode, Path reportsFile) throws IOException {
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/update", exchange -> {
            Map<String, String> fields = fields(exchange);
            String reply = latestVersionCode > Integer.parseInt(fields.getOrDefault("code", "0"))
                    ? "NEWVERSION<br>Version code " + latestVersionCode + " is out.<br>Get it from the store."
                    : "";
            answer(exchange, 200, reply);
        });
        for (String type : new String[]{"bug", "error", "feedback"}) {
            server.createContext("/" + type, exchange -> {
                StringBuilder report = new StringBuilder("--- " + type + " report, " + LocalDateTime.now() + "\n");
                fields(exchange).forEach((name, value) -> report.append(name).append(": ").append(value).append('\n'));
                try {
                    synchronized (ReportServer.class) {
                        Files.write(reportsFile, report.append('\n').toString().getBytes(StandardCharsets.UTF_8),
                                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                    }
                    answer(exchange, 200, "SUCCESS");
                } catch (IOException e) {
                    answer(exchange, 500, "The report could not be stored: " + e);
                }
            });
        }
        server.start();
        return server;
    }

    private static Map<String, String> fields(HttpExchange exchange) throws IOException {
        Map<String, String> fields = new LinkedHashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0)
                fields.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
        }
        return fields;
    }

    private static void answer(HttpExchange exchange, int status, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
