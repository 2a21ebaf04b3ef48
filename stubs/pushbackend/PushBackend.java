/*
 * Replacement of the maker's push backend, which can't be had here: a small HTTP server on
 * 127.0.0.1 that keeps devices and their subscriptions in memory and answers the push library's
 * requests under the path of GcmServices.NOTIFICATION_SERVICES_BUS_HTTPS.
 *
 * Start: mvn -q compile exec:java -Dexec.mainClass=pushbackend.PushBackend -Dexec.args=8080
 * and point the app at it with -Dsapokit.network.host.services.sapo.pt=http://127.0.0.1:8080
 */
package pushbackend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class PushBackend {

    public static final String BASE_PATH = "/Mobile/Notifications/Push/users/devices";

    private static class Device {
        String token;
        boolean active = true;
        long updatedAt;
        final Map<String, JsonObject> subscriptions = new LinkedHashMap<>();
    }

    private final Map<String, Device> devices = new LinkedHashMap<>();
    private final HttpServer server;

    public PushBackend(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(BASE_PATH, this::handle);
        server.start();
    }

    /**
     * @return the value for the sapokit.network.host.services.sapo.pt setting
     */
    public String hostUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized List<String> deviceIds() {
        return new ArrayList<>(devices.keySet());
    }

    /**
     * @return the device's subscriptions as the backend answers them, or null for an unknown device
     */
    public synchronized JsonArray subscriptions(String deviceId) {
        Device device = devices.get(deviceId);
        return device == null ? null : subscriptionsJson(device);
    }

    /**
     * What the push provider's feedback does to a device whose token stopped working.
     */
    public synchronized void setActive(String deviceId, boolean active) {
        devices.get(deviceId).active = active;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String[] path = exchange.getRequestURI().getPath().substring(BASE_PATH.length()).split("/");
        String id = path.length > 1 ? path[1] : null;
        JsonElement body = read(exchange.getRequestBody());
        Device device = id == null ? null : devices.get(id);
        if (id == null && method.equals("POST")) {
            register(exchange, body.getAsJsonObject());
        } else if (device == null) {
            send(exchange, 404, message(404, "Device not found"));
        } else if (path.length == 2) {
            switch (method) {
                case "GET":
                    send(exchange, 200, deviceJson(id, device));
                    break;
                case "PUT":
                    device.token = body.getAsJsonObject().get("pushProviderToken").getAsString();
                    device.active = true;
                    device.updatedAt = System.currentTimeMillis();
                    send(exchange, 200, deviceJson(id, device));
                    break;
                case "DELETE":
                    devices.remove(id);
                    send(exchange, 200, null);
                    break;
                default:
                    send(exchange, 405, message(405, "Method not allowed"));
            }
        } else if (path.length == 3 && path[2].equals("subscriptions")) {
            if (method.equals("PUT")) {
                for (JsonElement event : body.getAsJsonArray()) {
                    JsonArray filters = new JsonArray();
                    for (JsonElement element : event.getAsJsonObject().getAsJsonArray("filters")) {
                        JsonObject filter = element.getAsJsonObject();
                        JsonObject stored = new JsonObject();
                        stored.add("condition", filter.get("condition"));
                        stored.add("propertyName", filter.get("property"));
                        stored.add("value", filter.get("value"));
                        filters.add(stored);
                    }
                    JsonObject subscription = new JsonObject();
                    subscription.add("name", event.getAsJsonObject().get("name"));
                    subscription.add("filters", filters);
                    device.subscriptions.put(UUID.randomUUID().toString(), subscription);
                }
            } else if (method.equals("DELETE")) {
                for (JsonElement subscriptionId : body.getAsJsonArray()) {
                    device.subscriptions.remove(subscriptionId.getAsString());
                }
            }
            JsonObject answer = message(200, "OK");
            answer.add("subscriptions", subscriptionsJson(device));
            send(exchange, 200, answer);
        } else {
            send(exchange, 404, message(404, "Not found"));
        }
    }

    private void register(HttpExchange exchange, JsonObject request) throws IOException {
        String token = request.get("pushProviderToken").getAsString();
        for (Map.Entry<String, Device> entry : devices.entrySet()) {
            if (token.equals(entry.getValue().token)) {
                JsonObject conflict = new JsonObject();
                conflict.addProperty("deviceId", entry.getKey());
                conflict.addProperty("active", true);
                send(exchange, 409, conflict);
                return;
            }
        }
        Device device = new Device();
        device.token = token;
        device.updatedAt = System.currentTimeMillis();
        String id = UUID.randomUUID().toString();
        devices.put(id, device);
        send(exchange, 201, deviceJson(id, device));
    }

    private static JsonObject deviceJson(String id, Device device) {
        JsonObject json = new JsonObject();
        json.addProperty("deviceId", id);
        json.addProperty("active", device.active);
        json.addProperty("updatedAt", device.updatedAt);
        return json;
    }

    private static JsonArray subscriptionsJson(Device device) {
        JsonArray subscriptions = new JsonArray();
        for (Map.Entry<String, JsonObject> entry : device.subscriptions.entrySet()) {
            JsonObject subscription = entry.getValue().deepCopy();
            subscription.addProperty("subscriptionId", entry.getKey());
            subscriptions.add(subscription);
        }
        return subscriptions;
    }

    private static JsonObject message(int status, String message) {
        JsonObject json = new JsonObject();
        json.addProperty("status", status);
        json.addProperty("message", message);
        return json;
    }

    private static JsonElement read(InputStream in) throws IOException {
        String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        return text.isEmpty() ? null : JsonParser.parseString(text);
    }

    private static void send(HttpExchange exchange, int status, JsonElement body) throws IOException {
        byte[] bytes = body == null ? new byte[0] : body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        PushBackend backend = new PushBackend(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Push backend at " + backend.hostUrl() + ": -Dsapokit.network.host.services.sapo.pt="
                + backend.hostUrl());
    }
}
