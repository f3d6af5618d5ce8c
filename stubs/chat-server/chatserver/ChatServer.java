// Stand-in for the app's chat push server (socket.io on the push host; no such server can be had here): the served netty-socketio server, joining each app to its chat room.
package chatserver;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOServer;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * A socket.io server on 127.0.0.1 (a free port) in place of the push host. An app that connects
 * sends "join" with its chatRoomId and is put in that room; what the backend pushes to a room
 * ({@link #push}) reaches every app in it as a "chat" event, as the real push server relays the
 * classroom's messages and system notices.
 */
public final class ChatServer {

    private final ObjectMapper json = new ObjectMapper();
    private final List<Map<String, Object>> joins = Collections.synchronizedList(new ArrayList<>());
    private final SocketIOServer server;
    private final int port;

    private ChatServer(int port) {
        this.port = port;
        Configuration config = new Configuration();
        config.setHostname("127.0.0.1");
        config.setPort(port);
        server = new SocketIOServer(config);
        server.addEventListener("join", Map.class, (client, data, ack) -> {
            client.joinRoom(String.valueOf(data.get("chatRoomId")));
            joins.add(data);
        });
    }

    /** Starts a server on a free port of 127.0.0.1. */
    public static ChatServer start() throws IOException {
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        ChatServer s = new ChatServer(port);
        s.server.start();
        return s;
    }

    public String url() {
        return "http://127.0.0.1:" + port;
    }

    public void stop() {
        server.stop();
    }

    /** Forgets the joins seen so far (the apps stay connected). */
    public void reset() {
        joins.clear();
    }

    /** The "join" payloads received, oldest first. */
    public List<Map<String, Object>> joins() {
        synchronized (joins) {
            return new ArrayList<>(joins);
        }
    }

    /** Whether an app has joined this chat room. */
    public boolean joined(String room) {
        return joins().stream().anyMatch(j -> room.equals(String.valueOf(j.get("chatRoomId"))));
    }

    /** Sends a "chat" event with this JSON object to every app in the room. */
    public void push(String room, String payload) throws IOException {
        server.getRoomOperations(room).sendEvent("chat", json.readValue(payload, Map.class));
    }
}
