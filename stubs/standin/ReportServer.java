package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the crash reporting service (tests and examples only): an HTTP server on loopback
 * that takes ANR reports, their attachments and state logs, and native crash reports, keeps what
 * arrived, and answers as the service would. Port 0 picks a free port.
 */
public class ReportServer implements AutoCloseable {

    /** One ANR report and what was uploaded under its id. */
    public static class Report {
        public final String appToken;
        public final JSONObject body;
        public final List<Upload> attachments = Collections.synchronizedList(new ArrayList<>());
        public volatile JSONObject stateLogs;

        Report(String appToken, JSONObject body) {
            this.appToken = appToken;
            this.body = body;
        }
    }

    /** One multipart upload: its form fields and its file. */
    public static class Upload {
        public final Map<String, String> fields = new LinkedHashMap<>();
        public String fileName;
        public String fileType;
        public byte[] content;
    }

    /** One native crash report and whether it was the last of its batch. */
    public static class NativeCrash {
        public final JSONObject body;
        public final boolean lastInBatch;

        NativeCrash(JSONObject body, boolean lastInBatch) {
            this.body = body;
            this.lastInBatch = lastInBatch;
        }
    }

    private static final Pattern CRASH_PATH = Pattern.compile("/crashes/([^/]+)/(attachments|state_logs)");

    public final Map<String, Report> reports = Collections.synchronizedMap(new LinkedHashMap<>());
    public final List<NativeCrash> nativeCrashes = Collections.synchronizedList(new ArrayList<>());
    private final HttpServer server;

    public ReportServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The base URL that the clients' settings point at. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            String path = exchange.getRequestURI().getPath();
            if (!"POST".equals(exchange.getRequestMethod())) {
                respond(exchange, 405, "{\"error\":\"method not allowed\"}");
            } else if (path.equals("/crashes/anr")) {
                String token = exchange.getRequestHeaders().getFirst("IBG-APP-TOKEN");
                if (token == null || token.isEmpty()) {
                    respond(exchange, 401, "{\"error\":\"missing application token\"}");
                    return;
                }
                String id = UUID.randomUUID().toString();
                reports.put(id, new Report(token, new JSONObject(new String(body, StandardCharsets.UTF_8))));
                respond(exchange, 200, new JSONObject().put("id", id).toString());
            } else if (path.equals("/native_crashes")) {
                boolean last = "true".equals(exchange.getRequestHeaders().getFirst("X-Last-In-Batch"));
                nativeCrashes.add(new NativeCrash(new JSONObject(new String(body, StandardCharsets.UTF_8)), last));
                respond(exchange, 200, "{}");
            } else {
                Matcher matcher = CRASH_PATH.matcher(path);
                Report report = matcher.matches() ? reports.get(matcher.group(1)) : null;
                if (report == null) {
                    respond(exchange, 404, "{\"error\":\"unknown crash\"}");
                } else if (matcher.group(2).equals("attachments")) {
                    report.attachments.add(parseMultipart(exchange.getRequestHeaders().getFirst("Content-Type"), body));
                    respond(exchange, 200, "{}");
                } else {
                    report.stateLogs = new JSONObject(new String(body, StandardCharsets.UTF_8));
                    respond(exchange, 200, "{}");
                }
            }
        } catch (JSONException | RuntimeException e) {
            respond(exchange, 400, "{\"error\":\"bad request\"}");
        }
    }

    private static Upload parseMultipart(String contentType, byte[] body) {
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + "boundary=".length());
        // ISO-8859-1 maps each byte to one char, so file bytes survive the split unchanged.
        String text = new String(body, StandardCharsets.ISO_8859_1);
        Upload upload = new Upload();
        for (String part : text.split(Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) {
                continue;
            }
            String headers = part.substring(0, split);
            String content = part.substring(split + 4, part.length() - 2);
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            Matcher fileName = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
            if (fileName.find()) {
                upload.fileName = fileName.group(1);
                upload.fileType = headers.substring(headers.indexOf("Content-Type: ") + "Content-Type: ".length()).trim();
                upload.content = content.getBytes(StandardCharsets.ISO_8859_1);
            } else if (name.find()) {
                upload.fields.put(name.group(1), new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
        return upload;
    }

    private static void respond(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
