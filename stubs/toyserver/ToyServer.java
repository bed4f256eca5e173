// Stand-in for the toy server, which can't be had here. It listens on 127.0.0.1 and answers the
// requests that NXToyRequestPostman posts, each a JSON object: /banner/list answers the banners it
// was given for the body's groupCode, /banner/click counts a click of the body's groupCode, sn and
// clickType, /migration/backup keeps a backup of the body's npsn and /migration/restore answers
// NO_BACKUP unless that npsn has one. Each answer is {"errorCode":0,"errorText":"","result":{...}};
// an unknown path or a body it can't read gets 400.
package toyserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ToyServer {
    private final HttpServer server;
    private final Map<String, JSONArray> banners = new ConcurrentHashMap<>();
    private final Map<String, Integer> clicks = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> backups = new ConcurrentHashMap<>();

    public static final int NO_BACKUP = 3001;

    public ToyServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/banner", this::answer);
        server.createContext("/migration", this::answer);
        server.start();
    }

    /**
     * The base URL, for the system property com.callalin.core.server.
     */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void addBanner(String groupCode, JSONObject banner) {
        banners.computeIfAbsent(groupCode, key -> new JSONArray()).put(banner);
    }

    public int getClickCount(String groupCode, int sn, int clickType) {
        return clicks.getOrDefault(groupCode + "/" + sn + "/" + clickType, 0);
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        byte[] answer = null;
        try {
            JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            JSONObject reply = new JSONObject().put("errorCode", 0).put("errorText", "");
            JSONObject result = new JSONObject();
            switch (exchange.getRequestURI().getPath()) {
                case "/banner/click":
                    clicks.merge(body.get("groupCode") + "/" + body.getInt("sn") + "/" + body.getInt("clickType"), 1, Integer::sum);
                    break;
                case "/banner/list":
                    result.put("bannerList", banners.getOrDefault(String.valueOf(body.get("groupCode")), new JSONArray()));
                    break;
                case "/migration/backup":
                    backups.put(String.valueOf(body.getLong("npsn")), body);
                    break;
                case "/migration/restore":
                    if (!backups.containsKey(String.valueOf(body.getLong("npsn")))) {
                        reply.put("errorCode", NO_BACKUP).put("errorText", "There is no backup to restore.");
                    }
                    break;
                default:
                    throw new JSONException("unknown path");
            }
            answer = reply.put("result", result).toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            // answered with 400 below
        }
        exchange.sendResponseHeaders(answer == null ? 400 : 200, answer == null ? -1 : answer.length);
        if (answer != null) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        }
        exchange.close();
    }
}
