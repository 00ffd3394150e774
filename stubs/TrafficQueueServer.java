// Stand-in for the traffic-control server that the SDK asks before letting a player in (the real
// service cannot be had here). It keeps one queue wait per appid and answers from the request and
// its clock. Run with no build: java stubs/TrafficQueueServer.java PORT APPID:WAIT ...
// (WAIT in seconds); it listens on 127.0.0.1.

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class TrafficQueueServer {
    public static void main(String[] args) throws IOException {
        Map<String, Long> waits = new HashMap<>();
        for (int i = 1; i < args.length; i++) {
            String[] appidAndWait = args[i].split(":", 2);
            waits.put(appidAndWait[0], Long.parseLong(appidAndWait[1]));
        }

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/traffic_control/check", exchange -> {
            Map<String, String> query = new HashMap<>();
            String raw = exchange.getRequestURI().getRawQuery();
            for (String pair : raw == null ? new String[0] : raw.split("&")) {
                String[] keyAndValue = pair.split("=", 2);
                query.put(keyAndValue[0], keyAndValue.length > 1 ? URLDecoder.decode(keyAndValue[1], StandardCharsets.UTF_8) : "");
            }

            Long wait = waits.get(query.get("appid"));
            long now = System.currentTimeMillis() / 1000;
            String body;
            if (wait == null) {
                body = "{\"code\":404,\"message\":\"unknown appid\"}";
            } else {
                long originTime = Long.parseLong(query.getOrDefault("origin_time", "-1"));
                long origin = originTime == -1 ? now : originTime;
                long left = origin + wait - now;
                body = left > 0
                        ? "{\"code\":200,\"result\":\"pending\",\"delay\":" + left + ",\"origin\":" + origin + "}"
                        : "{\"code\":200,\"result\":\"success\",\"origin\":" + origin + "}";
            }
            System.out.println(exchange.getRequestURI() + " -> " + body);

            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        System.out.println("Traffic-control stand-in on http://127.0.0.1:" + args[0] + " for " + waits);
    }
}
