// Stand-in for the game's socket.io server, which is not rebuilt: for the tests and the README's
// start only, no part of the app. It keeps each game's connection query and every event the games
// emit, and pushes the server's events to a game.
package gameserver;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.HandshakeData;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class GameServer {
    private static final String[] QUERY = {"id", "roomId", "appType", "demoRoom", "idRemote"};
    private static final String[] EVENTS = {"ket-qua-van-hien-tai", "dang-mo-chen",
            "ket-qua-kiem-tra-game-co-ma-dieu-khien"};
    private static final long WAIT_MS = 10000;

    private final SocketIOServer server;
    private final int port;
    // Kept by key id: one client may fire the connect listener twice.
    private final Map<String, SocketIOClient> clients = new HashMap<>();
    private final Map<String, Map<String, String>> queries = new HashMap<>();
    private final Map<String, BlockingQueue<Object>> events = new ConcurrentHashMap<>();

    public GameServer() throws IOException {
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        Configuration config = new Configuration();
        config.setHostname("127.0.0.1");
        config.setPort(port);
        server = new SocketIOServer(config);
        server.addConnectListener(client -> {
            HandshakeData handshake = client.getHandshakeData();
            Map<String, String> query = new HashMap<>();
            for (String name : QUERY) {
                query.put(name, handshake.getSingleUrlParam(name));
            }
            synchronized (this) {
                clients.put(query.get("id"), client);
                queries.put(query.get("id"), query);
                notifyAll();
            }
        });
        // A game that left is dropped, so a push waits for its next connection.
        server.addDisconnectListener(client -> {
            synchronized (this) {
                clients.values().remove(client);
            }
        });
        for (String event : EVENTS) {
            events.put(event, new LinkedBlockingQueue<>());
            server.addEventListener(event, Object.class, (client, data, ack) -> events.get(event).add(data));
        }
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + port;
    }

    /** The query that the game with this key id connected with, waiting for it; null if none came. */
    public synchronized Map<String, String> query(String id) throws InterruptedException {
        waitFor(queries, id);
        return queries.get(id);
    }

    private synchronized void waitFor(Map<String, ?> byId, String id) throws InterruptedException {
        long end = System.currentTimeMillis() + WAIT_MS;
        while (!byId.containsKey(id) && System.currentTimeMillis() < end) {
            wait(Math.max(1, end - System.currentTimeMillis()));
        }
    }

    /** The next data that a game emitted under this event, waiting up to millis; null if none came. */
    public Object next(String event, long millis) throws InterruptedException {
        return events.get(event).poll(millis, TimeUnit.MILLISECONDS);
    }

    /** Sends the event to the game with this key id once it is connected. */
    public synchronized void push(String id, String event, Object data) throws InterruptedException {
        waitFor(clients, id);
        clients.get(id).sendEvent(event, data);
    }

    public void stop() {
        server.stop();
    }
}
