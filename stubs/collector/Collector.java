/*
 * Stand-in for the APM collector server, which can't be had here. Loopback only, JDK only:
 *   java stubs/collector/Collector.java <port> [remote-config.json]
 * POST /apm/report: parses the SDK's upload (a JSON array of records), prints the identifying
 * headers and one line per record (t, ts and its other fields), keeps the records and answers 200.
 * GET /apm/config: answers with the given remote-config file, 404 without one. Other paths: 404.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Collector {
    static final String REPORT_PATH = "/apm/report";
    static final String CONFIG_PATH = "/apm/config";
    static final String[] ID_HEADERS = {"appId", "authorization", "uid", "tag", "deviceId"};
    static final List<Object> received = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        Path config = args.length > 1 ? Path.of(args[1]) : null;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            if ("POST".equals(ex.getRequestMethod()) && path.endsWith(REPORT_PATH)) {
                report(ex);
            } else if ("GET".equals(ex.getRequestMethod()) && path.endsWith(CONFIG_PATH) && config != null) {
                answer(ex, 200, Files.readString(config));
            } else {
                answer(ex, 404, "{}");
            }
        });
        server.start();
        System.out.println("collector listening on 127.0.0.1:" + port);
    }

    static void report(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        StringBuilder ids = new StringBuilder("upload");
        for (String h : ID_HEADERS) ids.append(' ').append(h).append('=').append(ex.getRequestHeaders().getFirst(h));
        System.out.println(ids);
        List<?> records = (List<?>) new Json(body).value();
        for (Object r : records) {
            Map<?, ?> m = new LinkedHashMap<>((Map<?, ?>) r);
            System.out.println("  t=" + m.remove("t") + " ts=" + m.remove("ts") + " " + m);
        }
        synchronized (received) { received.addAll(records); }
        answer(ex, 200, "{}");
    }

    static void answer(HttpExchange ex, int code, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(bytes); }
    }

    /** A small JSON reader: objects become maps, arrays lists, numbers doubles. */
    static class Json {
        final String s;
        int i;

        Json(String s) { this.s = s; }

        Object value() {
            skip();
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                i++;
                while (skip() != '}') {
                    String k = (String) value();
                    skip(); i++; // ':'
                    m.put(k, value());
                    if (skip() == ',') i++;
                }
                i++;
                return m;
            }
            if (c == '[') {
                List<Object> l = new ArrayList<>();
                i++;
                while (skip() != ']') {
                    l.add(value());
                    if (skip() == ',') i++;
                }
                i++;
                return l;
            }
            if (c == '"') return string();
            int start = i;
            while (i < s.length() && ",}] \n\r\t".indexOf(s.charAt(i)) < 0) i++;
            String w = s.substring(start, i);
            if (w.equals("null")) return null;
            if (w.equals("true") || w.equals("false")) return Boolean.valueOf(w);
            return Double.valueOf(w);
        }

        String string() {
            StringBuilder b = new StringBuilder();
            i++;
            for (char c; (c = s.charAt(i++)) != '"'; ) {
                if (c != '\\') { b.append(c); continue; }
                c = s.charAt(i++);
                switch (c) {
                    case 'n': b.append('\n'); break;
                    case 't': b.append('\t'); break;
                    case 'r': b.append('\r'); break;
                    case 'b': b.append('\b'); break;
                    case 'f': b.append('\f'); break;
                    case 'u': b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
                    default: b.append(c);
                }
            }
            return b.toString();
        }

        char skip() {
            while (Character.isWhitespace(s.charAt(i))) i++;
            return s.charAt(i);
        }
    }
}
