/*
 * Stand-in for the ad server, which cannot be had here; it is not part of the library.
 * It answers ad requests (POST /ad) from the ads file it is given, a JSON object of answers by
 * the request's app id "aid", where "{server}" stands for its own address; an unknown app id gets
 * a failure with its reason. It serves the files beside the ads file under /files/, and records
 * the ad requests, impressions (POST /impression) and clicks (POST /click) it gets.
 */
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class StubAdServer {
    public final List<Map<String, String>> requests = new CopyOnWriteArrayList<>();
    public final List<Map<String, String>> impressions = new CopyOnWriteArrayList<>();
    public final List<Map<String, String>> clicks = new CopyOnWriteArrayList<>();
    private final File adsFile;
    private final HttpServer server;

    public StubAdServer(File adsFile) throws IOException {
        this.adsFile = adsFile;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        byte[] body = "{}".getBytes(StandardCharsets.UTF_8);
        int status = 200;
        File file = new File(adsFile.getParentFile(), path.replaceFirst("^/files/", ""));
        if (path.startsWith("/files/") && file.isFile()) {
            body = Files.readAllBytes(file.toPath());
        } else if (path.equals("/ad")) {
            requests.add(form);
            JSONObject answer;
            try {
                answer = new JSONObject(Files.readString(adsFile.toPath()).replace("{server}", url()))
                        .optJSONObject(String.valueOf(form.get("aid")));
            } catch (JSONException e) {
                throw new IOException(e);
            }
            body = (answer != null ? answer.toString() : "{\"msg\":\"NO_AD_FOR_APP " + form.get("aid") + "\"}")
                    .getBytes(StandardCharsets.UTF_8);
        } else if (path.equals("/impression")) {
            impressions.add(form);
        } else if (path.equals("/click")) {
            clicks.add(form);
        } else {
            status = 404;
        }
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
