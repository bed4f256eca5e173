// Stand-in for the patch API and its CDN, which can't be had here. It listens on 127.0.0.1 and
// serves one patch built from a folder that holds a folder of files per group: the version check,
// the manifest with each file's size and MD5, the files with Range, and it keeps the reports.
package patchserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PatchServer {
    private final HttpServer server;
    private final File root;
    private final String appId;
    private final int latestBuild;
    private final int minBuild;
    private final int patchVersion;
    private volatile int announcedVersion;
    private final List<String> reports = new CopyOnWriteArrayList<>();
    private volatile int bytesPerSecond;
    private volatile boolean ranges = true;

    /**
     * Builds newer than latestBuild are not registered, and their version check carries no patch.
     */
    public PatchServer(File root, String appId, int latestBuild, int minBuild, int patchVersion) throws IOException {
        this.root = root;
        this.appId = appId;
        this.latestBuild = latestBuild;
        this.minBuild = minBuild;
        this.patchVersion = patchVersion;
        this.announcedVersion = patchVersion;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/patch/v1.1/version-check", this::versionCheck);
        server.createContext("/patch/v1.1/report", this::report);
        server.createContext("/cdn/", this::cdn);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /**
     * The bodies of the reports received so far, oldest first.
     */
    public List<String> getReports() {
        return reports;
    }

    /**
     * Limits how fast files are sent; 0 sends them at full speed.
     */
    public void setRate(int bytesPerSecond) {
        this.bytesPerSecond = bytesPerSecond;
    }

    /**
     * With false, files are sent whole with status 200 and no length, as a server that ignores
     * Range and streams its answer does.
     */
    public void setRanges(boolean ranges) {
        this.ranges = ranges;
    }

    /**
     * The version check announces this patch version from now on, while the CDN's manifest still
     * describes the one the server was made with, as a CDN that lags behind does.
     */
    public void announce(int patchVersion) {
        announcedVersion = patchVersion;
    }

    public void stop() {
        server.stop(0);
    }

    private void versionCheck(HttpExchange exchange) throws IOException {
        try {
            JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            if (!appId.equals(request.optString("market_game_id"))) {
                JSONObject error = new JSONObject().put("code", 90101).put("type", "InvalidParameter")
                        .put("message", "Unknown market_game_id").put("is_transient", false);
                send(exchange, 400, new JSONObject().put("error", error));
                return;
            }
            JSONObject answer = new JSONObject()
                    .put("latest_build_version", String.valueOf(latestBuild)).put("latest_build_number", latestBuild)
                    .put("min_build_version", String.valueOf(minBuild)).put("min_build_number", minBuild);
            if (request.optInt("curr_build_number") <= latestBuild) {
                answer.put("patch", new JSONObject().put("patch_version", announcedVersion)
                        .put("resource_path", getUrl() + "cdn/manifest.json"));
            }
            send(exchange, 200, answer);
        } catch (JSONException e) {
            exchange.sendResponseHeaders(500, -1);
        }
    }

    private void report(HttpExchange exchange) throws IOException {
        reports.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        send(exchange, 200, new JSONObject());
    }

    private void cdn(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/cdn/".length());
        if (path.equals("manifest.json")) {
            send(exchange, 200, manifest());
            return;
        }
        File file = find(path);
        if (file == null) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        long length = file.length();
        long from = 0;
        String range = ranges ? exchange.getRequestHeaders().getFirst("Range") : null;
        if (range != null && range.startsWith("bytes=")) {
            from = Long.parseLong(range.substring(6, range.indexOf('-')));
            if (from >= length) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
                exchange.sendResponseHeaders(416, -1);
                return;
            }
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (length - 1) + "/" + length);
        }
        exchange.sendResponseHeaders(range == null ? 200 : 206, ranges ? length - from : 0);
        try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = exchange.getResponseBody()) {
            in.seek(from);
            int rate = bytesPerSecond;
            byte[] buffer = new byte[rate > 0 ? Math.max(1, rate / 10) : 16 * 1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                out.flush();
                if (rate > 0) {
                    Thread.sleep(100);
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private File find(String resourcePath) {
        for (File group : groups()) {
            File file = new File(group, resourcePath);
            if (file.isFile()) {
                return file;
            }
        }
        return null;
    }

    private File[] groups() {
        File[] groups = root.listFiles(File::isDirectory);
        return groups == null ? new File[0] : groups;
    }

    /**
     * Built from the files on each request, so a file changed on disk is described as it is now.
     */
    private JSONObject manifest() throws IOException {
        try {
            JSONArray resources = new JSONArray();
            JSONArray groupNames = new JSONArray();
            for (File group : groups()) {
                if (!group.getName().equals("default")) {
                    groupNames.put(group.getName());
                }
                addFiles(resources, group, group);
            }
            return new JSONObject().put("patch_version", patchVersion).put("resources", resources)
                    .put("category", new JSONObject().put("group", groupNames));
        } catch (JSONException | NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    private void addFiles(JSONArray resources, File group, File dir) throws IOException, JSONException, NoSuchAlgorithmException {
        File[] files = dir.listFiles();
        for (File file : files == null ? new File[0] : files) {
            if (file.isDirectory()) {
                addFiles(resources, group, file);
                continue;
            }
            StringBuilder hash = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()))) {
                hash.append(String.format("%02x", b));
            }
            resources.put(new JSONObject()
                    .put("resource_path", group.toPath().relativize(file.toPath()).toString().replace(File.separatorChar, '/'))
                    .put("resource_size", file.length())
                    .put("resource_hash", hash.toString())
                    .put("group", group.getName()));
        }
    }

    private static void send(HttpExchange exchange, int status, JSONObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
