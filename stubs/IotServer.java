/*
 * Stand-in for the IoT server that the SDK (com.calrero.iotandroidsdk) reports to; the real one
 * can't be had here. It is no part of the app: a small HTTP server on the JDK's own HttpServer.
 *
 *   java stubs/IotServer.java <port> <apk file> <versionCode>
 *
 * It records per device (deviceSn) what the SDK posts to devices/ordering/online/{sn}/{status}
 * and heartbeat/{sn}/{mode}, keeps the JSON bodies posted to devices/ordering/receive/, and
 * answers devices/ordering/stationInfo/{sn} from what that device reported. GET app/version
 * answers with the versionCode given and the path of the APK, which GET app/new.apk serves.
 * Answers take the form {"status":1,"result":…}; an unknown device gets status 0.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class IotServer {
    private static final String ORDERING = "/devices/ordering/";

    /** What each device reported, by deviceSn: online, mode, heartbeatTime. */
    private static final Map<String, Map<String, String>> devices = new ConcurrentHashMap<>();
    /** The bodies posted to receive/, in order; they name no device. */
    private static final List<String> received = new CopyOnWriteArrayList<>();

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        byte[] apk = Files.readAllBytes(Path.of(args[1]));
        String versionCode = String.valueOf(Integer.parseInt(args[2]));

        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext(ORDERING, IotServer::ordering);
        server.createContext("/app/version", exchange -> send(exchange, 200, ok("{\"versionCode\":\"" + versionCode
                + "\",\"path\":\"http://" + exchange.getRequestHeaders().getFirst("Host") + "/app/new.apk\"}")));
        server.createContext("/app/new.apk", exchange -> send(exchange, 200, apk));
        server.start();
        System.out.println("IoT stand-in on port " + port + ", version " + versionCode + ", APK " + apk.length + " bytes");
    }

    private static void ordering(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().substring(ORDERING.length()).split("/");
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (!"POST".equals(exchange.getRequestMethod())) {
            send(exchange, 405, "{\"status\":0,\"msg\":\"POST only\"}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        switch (path[0] + "/" + path.length) {
            case "online/3":
                device(path[1]).put("online", String.valueOf("0".equals(path[2])));
                send(exchange, 200, ok(json(device(path[1]))));
                break;
            case "heartbeat/3":
                device(path[1]).put("mode", quote(path[2]));
                device(path[1]).put("heartbeatTime", String.valueOf(System.currentTimeMillis()));
                send(exchange, 200, ok(json(device(path[1]))));
                break;
            case "receive/1":
                received.add(body);
                send(exchange, 200, ok(String.valueOf(received.size())));
                break;
            case "stationInfo/2":
                Map<String, String> device = devices.get(path[1]);
                send(exchange, 200, device == null
                        ? "{\"status\":0,\"msg\":\"unknown device\"}".getBytes(StandardCharsets.UTF_8)
                        : ok(json(device)));
                break;
            default:
                send(exchange, 404, "{\"status\":0,\"msg\":\"not found\"}".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static Map<String, String> device(String sn) {
        return devices.computeIfAbsent(sn, key -> {
            Map<String, String> device = new ConcurrentHashMap<>();
            device.put("deviceSn", quote(key));
            return device;
        });
    }

    /** The device's fields as a JSON object; the values are JSON already. */
    private static String json(Map<String, String> fields) {
        StringBuilder json = new StringBuilder("{");
        fields.forEach((key, value) -> json.append(json.length() > 1 ? "," : "").append(quote(key)).append(':').append(value));
        return json.append('}').toString();
    }

    private static String quote(String text) {
        return '"' + text.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }

    private static byte[] ok(String result) {
        return ("{\"status\":1,\"result\":" + result + "}").getBytes(StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
