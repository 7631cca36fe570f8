// Stand-in for the ERP's stock HTTP service (…/hs/stock/), which is not here: a small working replacement
// written from the calls in MainActivity. It serves autorize, getInvCell, postInvCell, cancelInvCell and
// getAllBarcodesCount on loopback with Basic auth, from a data file of users, cells and goods (stock.json).
// Start: java -cp <gson jar> stubs/stockService.java [port] [data file]
package stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

public class stockService {
    public static final String PATH = "/base.ut/hs/stock/";

    //открытый приказ на инвентаризацию ячейки и то, что по нему прислали
    public static class order {
        public String guid;
        public String name;
        public String cellguid;
        public JsonArray goods;
    }

    final Gson gson = new Gson();
    final HttpServer server;
    final String authorization;
    final Map<String, JsonObject> users = new HashMap<>();
    final Map<String, JsonObject> cells = new HashMap<>();
    final TreeMap<String, JsonObject> goods = new TreeMap<>();
    public final Map<String, order> orders = new HashMap<>();
    int ordersOpened = 0;

    public stockService(int port, String dataFile) throws IOException {
        JsonObject data = gson.fromJson(Files.readString(Paths.get(dataFile)), JsonObject.class);
        authorization = "Basic " + Base64.getEncoder().encodeToString(
                data.get("credentials").getAsString().getBytes(StandardCharsets.UTF_8));
        for (JsonElement e : data.getAsJsonArray("users")) users.put(text(e, "barcode"), e.getAsJsonObject());
        for (JsonElement e : data.getAsJsonArray("cells")) cells.put(text(e, "barcode"), e.getAsJsonObject());
        for (JsonElement e : data.getAsJsonArray("goods")) goods.put(text(e, "barcode"), e.getAsJsonObject());
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(PATH, this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    static String text(JsonElement e, String name) {
        JsonElement v = e.getAsJsonObject().get(name);
        return v == null || v.isJsonNull() ? "" : v.getAsString();
    }

    synchronized void handle(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int code = 200;
        Object answer;
        if (!authorization.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
            code = 401;
            answer = "unauthorized";
        } else {
            String method = ex.getRequestURI().getPath().substring(PATH.length());
            if (method.equals("autorize")) answer = autorize(body.trim());
            else if (method.equals("getInvCell")) answer = getInvCell(gson.fromJson(body, JsonObject.class));
            else if (method.equals("postInvCell")) answer = postInvCell(gson.fromJson(body, JsonObject.class));
            else if (method.equals("cancelInvCell")) answer = cancelInvCell(gson.fromJson(body, JsonObject.class));
            else if (method.equals("getAllBarcodesCount")) answer = getAllBarcodesCount(gson.fromJson(body, JsonObject.class));
            else {
                code = 404;
                answer = "no method " + method;
            }
        }
        byte[] out = gson.toJson(answer).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    JsonObject autorize(String badge) {
        JsonObject user = users.get(badge);
        JsonObject a = new JsonObject();
        a.addProperty("Error", user == null);
        a.addProperty("ErrorDes", user == null ? "пользователя " + badge : "");
        a.addProperty("userGuid", user == null ? "" : text(user, "guid"));
        a.addProperty("userName", user == null ? "" : text(user, "name"));
        return a;
    }

    JsonObject getInvCell(JsonObject q) {
        JsonObject cell = cells.get(text(q, "cell"));
        String user = text(q, "user");
        JsonObject a = new JsonObject();
        boolean knownUser = users.values().stream().anyMatch(u -> text(u, "guid").equals(user));
        if (cell == null || !knownUser) {
            a.addProperty("Error", true);
            a.addProperty("ErrorDesc", cell == null ? "нет ячейки " + text(q, "cell") : "нет пользователя " + user);
            return a;
        }
        order o = new order();
        o.guid = UUID.randomUUID().toString();
        o.name = "Инвентаризация № " + (++ordersOpened);
        o.cellguid = text(cell, "guid");
        orders.put(o.guid, o);
        a.addProperty("Error", false);
        a.addProperty("Приказ", o.guid);
        a.addProperty("ПриказСтрока", o.name);
        a.addProperty("cellguid", o.cellguid);
        a.addProperty("cellname", text(cell, "name"));
        return a;
    }

    //открытый приказ этой ячейки или null
    order openOrder(JsonObject q) {
        order o = orders.get(text(q, "Приказ"));
        return o != null && o.cellguid.equals(text(q, "Ячейка")) ? o : null;
    }

    Map<String, Boolean> postInvCell(JsonObject q) {
        order o = openOrder(q);
        if (o != null) {
            o.goods = q.getAsJsonArray("Товары");
            System.out.println("stock: " + o.name + ", ячейка " + o.cellguid + ", пользователь "
                    + text(q, "Пользователь") + ": " + o.goods);
        }
        return Map.of("success", o != null);
    }

    Map<String, Boolean> cancelInvCell(JsonObject q) {
        order o = openOrder(q);
        if (o != null) orders.remove(o.guid);
        return Map.of("success", o != null);
    }

    JsonArray getAllBarcodesCount(JsonObject q) {
        JsonArray a = new JsonArray();
        goods.tailMap(text(q, "barcode"), false).values().stream().limit(q.get("count").getAsInt()).forEach(a::add);
        return a;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18082;
        new stockService(port, args.length > 1 ? args[1] : "stubs/stock.json");
        System.out.println("stock service: http://127.0.0.1:" + port + PATH);
    }
}
