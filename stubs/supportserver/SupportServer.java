// Stand-in for the support server's file upload, which can't be had here. It listens on 127.0.0.1,
// takes a multipart POST to /Common/FileUploadPost, stores the file part under a new id and answers
// {"File":{"ID":id,"Size":bytes stored,"Name":file name}}; a body without a file part gets 400.
package supportserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class SupportServer {
    private static final Pattern FILE_NAME = Pattern.compile("filename=\"([^\"]*)\"");

    private final HttpServer server;
    private final Map<Integer, byte[]> files = new ConcurrentHashMap<>();

    public SupportServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/Common/FileUploadPost", this::upload);
        server.start();
    }

    public String getUploadUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/Common/FileUploadPost";
    }

    /**
     * The stored file with this id, or null.
     */
    public byte[] getFile(int id) {
        return files.get(id);
    }

    public void stop() {
        server.stop(0);
    }

    private void upload(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        int boundaryAt = contentType.indexOf("boundary=");
        byte[] answer = null;
        if (boundaryAt >= 0) {
            byte[] delimiter = ("--" + contentType.substring(boundaryAt + 9)).getBytes(StandardCharsets.ISO_8859_1);
            int partStart = indexOf(body, delimiter, 0);
            int headersEnd = partStart < 0 ? -1 : indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), partStart);
            int partEnd = headersEnd < 0 ? -1 : indexOf(body, ("\r\n" + new String(delimiter, StandardCharsets.ISO_8859_1)).getBytes(StandardCharsets.ISO_8859_1), headersEnd);
            Matcher name = headersEnd < 0 ? null : FILE_NAME.matcher(new String(body, partStart, headersEnd - partStart, StandardCharsets.UTF_8));
            if (partEnd >= 0 && name.find()) {
                byte[] file = Arrays.copyOfRange(body, headersEnd + 4, partEnd);
                int id = files.size() + 1;
                files.put(id, file);
                try {
                    answer = new JSONObject().put("File", new JSONObject().put("ID", id).put("Size", file.length)
                            .put("Name", name.group(1))).toString().getBytes(StandardCharsets.UTF_8);
                } catch (JSONException e) {
                    throw new IOException(e);
                }
            }
        }
        exchange.sendResponseHeaders(answer == null ? 400 : 200, answer == null ? -1 : answer.length);
        if (answer != null) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        }
        exchange.close();
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        for (int i = from; i <= data.length - pattern.length; i++) {
            if (Arrays.equals(data, i, i + pattern.length, pattern, 0, pattern.length)) {
                return i;
            }
        }
        return -1;
    }
}
