// Stand-in for the analytics log server, which can't be had here. It listens on 127.0.0.1, takes
// a POST whose body is a JSON array of logs and keeps each log for a test to read; any other body
// gets 400.
package logserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LogServer {
    private final HttpServer server;
    private final List<JSONObject> logs = new CopyOnWriteArrayList<>();

    public LogServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::collect);
        server.start();
    }

    /**
     * The logs received so far, oldest first.
     */
    public List<JSONObject> getLogs() {
        return logs;
    }

    public void stop() {
        server.stop(0);
    }

    private void collect(HttpExchange exchange) throws IOException {
        int status = 200;
        try {
            JSONArray received = new JSONArray(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            List<JSONObject> batch = new ArrayList<>();
            for (int i = 0; i < received.length(); i++) {
                batch.add(received.getJSONObject(i));
            }
            logs.addAll(batch);
        } catch (JSONException e) {
            status = 400;
        }
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }
}
