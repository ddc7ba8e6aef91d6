// Stand-in for the app's server, written from the app's calls: the support chat's STOMP endpoint over
// WebSocket (CONNECT, SUBSCRIBE /user/queue/customer, SEND /app/customer, DISCONNECT).
package com.ralderex.aydym.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

final class StompServer extends WebSocketServer {
    static final String QUEUE = "/user/queue/customer";

    /** One connection: its handshake headers, the chat key once CONNECTed, its subscriptions (id -> destination). */
    private static final class Session {
        final Map<String, String> handshake = new HashMap<>();
        String chatKey;
        final Map<String, String> subscriptions = new HashMap<>();
    }

    private final AtomicLong messageIds = new AtomicLong();

    StompServer(String host, int port) {
        super(new InetSocketAddress(host, port));
        setReuseAddr(true);
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        Session s = new Session();
        for (String name : new String[]{"authorization", "x-authorization"}) {
            if (handshake.hasFieldValue(name)) s.handshake.put(name, handshake.getFieldValue(name));
        }
        conn.setAttachment(s);
    }

    @Override
    public void onMessage(WebSocket conn, String text) {
        for (String raw : text.split("\0")) {
            String frame = raw.replaceFirst("^[\r\n]+", "");
            if (!frame.isEmpty()) {
                synchronized (StandInServer.LOCK) {
                    handle(conn, frame);
                }
            }
        }
    }

    private void handle(WebSocket conn, String frame) {
        Session s = conn.getAttachment();
        int split = frame.indexOf("\n\n");
        String head = split < 0 ? frame : frame.substring(0, split);
        // The body is everything after the blank line up to the NUL split in onMessage, and any
        // content-length header is ignored, unlike STOMP 1.2, where content-length sets the body
        // size and lets a body carry NUL bytes.
        String body = split < 0 ? "" : frame.substring(split + 2);
        String[] lines = head.replace("\r", "").split("\n");
        Map<String, String> h = new HashMap<>();
        for (int i = 1; i < lines.length; i++) {
            int c = lines[i].indexOf(':');
            if (c > 0) h.putIfAbsent(lines[i].substring(0, c).toLowerCase(), unescape(lines[i].substring(c + 1)));
        }
        switch (lines[0]) {
            case "CONNECT":
            case "STOMP":
                s.chatKey = identify(h.containsKey("authorization") ? h.get("authorization") : s.handshake.get("authorization"),
                        h.containsKey("x-authorization") ? h.get("x-authorization") : s.handshake.get("x-authorization"));
                if (s.chatKey == null) {
                    conn.send("ERROR\nmessage:unknown user\n\n\0");
                    conn.close();
                    return;
                }
                // Heart-beats are always set to 0,0, and the client's heart-beat and
                // accept-version headers are never read, unlike STOMP 1.2, where the server
                // negotiates both from the CONNECT frame.
                conn.send("CONNECTED\nversion:1.2\nheart-beat:0,0\n\n\0");
                break;
            case "SUBSCRIBE":
                s.subscriptions.put(h.get("id"), h.get("destination"));
                break;
            case "UNSUBSCRIBE":
                s.subscriptions.remove(h.get("id"));
                break;
            case "SEND":
                if ("/app/customer".equals(h.get("destination")) && s.chatKey != null) {
                    JsonObject m = JsonParser.parseString(body).getAsJsonObject();
                    StandInServer.users.addMessage(s.chatKey, m.get("message").getAsString(), true);
                }
                break;
            case "DISCONNECT":
                break;
            default:
                // The connection stays open after this ERROR frame, unlike STOMP 1.2, where the
                // server closes the connection just after sending ERROR.
                conn.send("ERROR\nmessage:unsupported frame " + lines[0] + "\n\n\0");
                return;
        }
        if (h.containsKey("receipt")) conn.send("RECEIPT\nreceipt-id:" + h.get("receipt") + "\n\n\0");
        if (lines[0].equals("DISCONNECT")) conn.close();
    }

    private static String unescape(String v) {
        return v.replace("\\c", ":").replace("\\n", "\n").replace("\\r", "\r").replace("\\\\", "\\");
    }

    /** Signed-in users by "Authorization: <type> <token>", guests by "x-authorization: <devId>". */
    private static String identify(String authorization, String deviceId) {
        if (authorization != null && !authorization.trim().isEmpty()) {
            String[] parts = authorization.trim().split("\\s+");
            Users.User u = StandInServer.users.byToken(parts[parts.length - 1]);
            return u == null ? null : "user:" + u.name;
        }
        return deviceId == null || deviceId.isEmpty() ? null : "dev:" + deviceId;
    }

    /** How many subscriptions of QUEUE the open connections of chatKey hold. */
    int listeners(String chatKey) {
        int n = 0;
        for (WebSocket conn : getConnections()) {
            Session s = conn.getAttachment();
            if (s != null && chatKey.equals(s.chatKey) && conn.isOpen()) n += java.util.Collections.frequency(s.subscriptions.values(), QUEUE);
        }
        return n;
    }

    /** Pushes a support message to every subscription of QUEUE held by chatKey; returns how many got it. */
    int deliver(String chatKey, JsonObject message) {
        int n = 0;
        for (WebSocket conn : getConnections()) {
            Session s = conn.getAttachment();
            if (s == null || !chatKey.equals(s.chatKey)) continue;
            for (Map.Entry<String, String> sub : s.subscriptions.entrySet()) {
                if (!QUEUE.equals(sub.getValue())) continue;
                conn.send("MESSAGE\ndestination:" + QUEUE + "\nsubscription:" + sub.getKey() + "\nmessage-id:"
                        + messageIds.incrementAndGet() + "\ncontent-type:application/json\n\n" + message + "\0");
                n++;
            }
        }
        return n;
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        ex.printStackTrace();
    }

    @Override
    public void onStart() {
    }
}
