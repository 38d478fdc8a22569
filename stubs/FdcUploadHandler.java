/*
 * Stand-in for the app maker's FDC upload handler, which can't be had here. It receives the
 * plugin's multipart/form-data upload for real on this machine:
 *
 *   java stubs/FdcUploadHandler.java PORT DIR
 *
 * It listens on 127.0.0.1 only. Each part of a multipart POST is saved under DIR with its file
 * name, and the answer is 200 with JSON naming each part's field, file name and byte count. A
 * request that is not multipart, or has no part, gets 400.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FdcUploadHandler {

    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?");
    private static final Pattern NAME = Pattern.compile("[; ]name=\"([^\"]*)\"");
    private static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\"");

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        Path dir = Paths.get(args[1]);
        Files.createDirectories(dir);

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange, dir);
            } finally {
                exchange.close();
            }
        });
        server.start();
        System.out.println("FDC upload stand-in on http://127.0.0.1:" + port + "/, saving to " + dir.toAbsolutePath());
    }

    private static void handle(HttpExchange exchange, Path dir) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        Matcher boundary = BOUNDARY.matcher(type == null ? "" : type);
        if (!"POST".equals(exchange.getRequestMethod())
                || !boundary.find() || !type.toLowerCase().startsWith("multipart/form-data")) {
            answer(exchange, 400, "text/plain", "Expected a multipart/form-data POST");
            return;
        }
        byte[] body = exchange.getRequestBody().readAllBytes();
        byte[] delimiter = ("--" + boundary.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] crlf2 = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);

        StringBuilder json = new StringBuilder("{\"parts\":[");
        int count = 0;
        int at = indexOf(body, delimiter, 0);
        // Each part: delimiter, CRLF, headers, blank line, bytes, then CRLF before the next delimiter;
        // the closing delimiter is followed by "--".
        while (at >= 0 && at + delimiter.length + 2 <= body.length
                && !(body[at + delimiter.length] == '-' && body[at + delimiter.length + 1] == '-')) {
            int headersStart = at + delimiter.length + 2;
            int headersEnd = indexOf(body, crlf2, headersStart);
            int next = headersEnd < 0 ? -1 : indexOf(body, delimiter, headersEnd + crlf2.length);
            if (next < 0) {
                break;
            }
            String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
            Matcher name = NAME.matcher(headers);
            Matcher filename = FILENAME.matcher(headers);
            String field = name.find() ? name.group(1) : "";
            String file = filename.find() ? Paths.get(filename.group(1)).getFileName().toString() : field;
            int start = headersEnd + crlf2.length;
            int end = next - 2; // the CRLF that ends the part's bytes
            Files.write(dir.resolve(file), Arrays.copyOfRange(body, start, end));

            json.append(count++ == 0 ? "" : ",").append("{\"field\":").append(quote(field))
                    .append(",\"filename\":").append(quote(file)).append(",\"bytes\":").append(end - start).append('}');
            at = next;
        }
        if (count == 0) {
            answer(exchange, 400, "text/plain", "No multipart part received");
            return;
        }
        answer(exchange, 200, "application/json", json.append("]}").toString());
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void answer(HttpExchange exchange, int status, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
