// Stand-in for the app's backend (API, sign-in, profile images) and chat server, in memory.
package stubs;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.DefaultSSLWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import javax.imageio.ImageIO;
import javax.net.ssl.SSLContext;

public class StubServers extends WebSocketServer {

    static final Map<String, String> passwords = new HashMap<>(), namesByToken = new ConcurrentHashMap<>();
    static final Map<String, Map<String, Object>> profiles = new HashMap<>();
    static final Set<String> favorites = new HashSet<>();
    static final Map<String, List<String>> waiting = new HashMap<>();
    static StubServers chat;

    StubServers() {
        super(new InetSocketAddress("127.0.0.1", Integer.parseInt(System.getProperty("melon.domain").split(":")[1])), 1);
        setReuseAddr(true);
    }

    public static synchronized void launch() throws Exception {
        if (chat != null) return;
        HttpsServer http = HttpsServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(System.getProperty("simple.domain").split(":")[1])), 0);
        http.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        http.createContext("/", StubServers::answer);
        http.start();
        chat = new StubServers();
        chat.setWebSocketFactory(new DefaultSSLWebSocketServerFactory(SSLContext.getDefault()));
        chat.start();
    }

    static Map<String, String> parse(String form) {
        var fields = new HashMap<String, String>();
        for (String field : form.split("&")) {
            String[] pair = field.split("=", 2);
            if (pair.length == 2 && !pair[1].isEmpty()) fields.put(pair[0], URLDecoder.decode(pair[1], UTF_8));
        }
        return fields;
    }

    @Override
    public void onOpen(WebSocket socket, ClientHandshake handshake) {
        var query = parse(handshake.getResourceDescriptor().replaceAll(".*\\?", ""));
        String user = namesByToken.get(query.getOrDefault("token", "")), room = query.get("room");
        if (user == null) socket.close(1008, "unknown token");
        socket.setAttachment(new String[]{user, room});
        if (room == null && waiting.containsKey(user)) waiting.remove(user).forEach(socket::send);
    }

    @Override
    public void onMessage(WebSocket socket, String text) {
        String[] from = socket.getAttachment();
        try {
            var in = new JSONObject(text);
            String to = in.optString("to"), out = new JSONObject().put("from", from[0]).put("text", in.get("text")).put("uuid", in.opt("uuid")).toString();
            boolean delivered = false;
            for (WebSocket other : getConnections()) {
                String[] who = other.getAttachment();
                if (other != socket && Objects.equals(who[1], from[1]) && (from[1] != null || to.equals(who[0]))) {
                    other.send(out);
                    delivered = true;
                }
            }
            if (!delivered && from[1] == null) waiting.computeIfAbsent(to, k -> new ArrayList<>()).add(out);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onError(WebSocket socket, Exception e) {
        e.printStackTrace();
    }

    @Override
    public void onClose(WebSocket socket, int code, String reason, boolean remote) {
    }

    @Override
    public void onStart() {
    }

    static void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath(), name = path.replaceAll(".*/|\\.jpg$", "");
        var form = parse(new String(exchange.getRequestBody().readAllBytes(), UTF_8));
        String user = namesByToken.get(form.getOrDefault("token", "")), username = form.get("username"), password = form.get("password");
        Map<String, Object> out = new HashMap<>(), profile = profiles.get(name);
        int code = 200;
        if (path.contains("/images/profile/") && profile != null) {
            BufferedImage image = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
            image.setRGB(0, 0, name.hashCode());
            exchange.sendResponseHeaders(200, 0);
            ImageIO.write(image, "jpg", exchange.getResponseBody());
            exchange.close();
            return;
        } else if (path.contains("/get_profile_info/") && profile != null) {
            out = profile;
        } else if (name.equals("melon_signin") && username != null && password != null && password.equals(passwords.getOrDefault(username, password))) {
            passwords.put(username, password);
            profiles.putIfAbsent(username, new HashMap<>(Map.of("username", username)));
            out.put("token", UUID.randomUUID().toString());
            namesByToken.put((String) out.get("token"), username);
        } else if (user == null) {
            code = path.matches(".*profile(_info)?/.*") ? 404 : 401;
        } else {
            switch (name) {
                case "profile_update" -> {
                    profiles.get(user).put("bio", form.getOrDefault("bio", ""));
                    profiles.get(user).put("description", form.getOrDefault("description", ""));
                }
                case "feedback_add" -> {
                    if (form.containsKey("text")) System.out.println("feedback from " + user + ": " + form.get("text"));
                    else code = 400;
                }
                case "is_favorited" -> out.put("favorited", favorites.contains(user + "/" + username));
                case "favorite_add" -> favorites.add(user + "/" + username);
                case "favorite_delete" -> favorites.remove(user + "/" + username);
                default -> code = 404;
            }
        }
        byte[] body = new JSONObject(out).toString().getBytes(UTF_8);
        exchange.sendResponseHeaders(code, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
