// Stand-in for the push server that PushService keeps a connection to; it can't be had here.
// It speaks the same protocol (com.plugin.push.Message frames) on a loopback port: it takes each
// client's c_login, answers heartbeats, and relays what a client sends with pushSendMq (its
// "ruid", "task", "alert" and the sender's "suid", numbered by "id") as a cmd-1 push message to
// the connected client whose uid is that "ruid".
// Run: java -cp target/classes:<android-all jar, for org.json> pushserver.PushServer [port]
package pushserver;

import com.plugin.push.Message;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class PushServer implements Runnable, Closeable {
    private final ServerSocket server;
    private final Map<Socket, String> connections = new ConcurrentHashMap<>();
    private final BlockingQueue<JSONObject> received = new LinkedBlockingQueue<>();
    private final AtomicInteger nextId = new AtomicInteger(1);

    public PushServer(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public PushServer start() {
        Thread thread = new Thread(this, "push-server");
        thread.setDaemon(true);
        thread.start();
        return this;
    }

    /** Every JSON that the clients sent, logins included, in the order they came. */
    public BlockingQueue<JSONObject> received() {
        return received;
    }

    @Override
    public void run() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                connections.put(socket, "");
                Thread thread = new Thread(() -> serve(socket), "push-client");
                thread.setDaemon(true);
                thread.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            while (true) {
                byte[] header = new byte[Message.HEADER_LENGTH];
                in.readFully(header);
                int length = new Message(header).getContentLength();
                byte[] frame = ByteBuffer.allocate(header.length + length).put(header).array();
                in.readFully(frame, header.length, length);
                Message message = new Message(frame);
                if (message.getCmd() == Message.CMD_HEARTBEAT) {
                    send(s, new Message(Message.CMD_HEARTBEAT, new byte[0]));
                } else if (message.getCmd() == Message.CMD_SEND) {
                    JSONObject json = new JSONObject(new String(frame, header.length, length, StandardCharsets.UTF_8));
                    System.out.println("push server received " + json);
                    if ("c_login".equals(json.optString("task"))) {
                        connections.put(s, json.optString("uid"));
                    } else {
                        relay(json);
                    }
                    received.add(json);
                }
            }
        } catch (IOException | JSONException e) {
            connections.remove(socket);
        }
    }

    /**
     * Sends the message to the connected client whose uid is its "ruid" as a cmd-1 push message;
     * false when no such client is connected.
     */
    public boolean relay(JSONObject msg) throws JSONException {
        JSONObject push = new JSONObject();
        push.put("id", nextId.getAndIncrement());
        push.put("ruid", msg.opt("ruid"));
        push.put("task", msg.opt("task"));
        push.put("alert", msg.opt("alert"));
        push.put("suid", msg.opt("suid"));
        Message message = new Message(Message.CMD_PUSH, push.toString().getBytes(StandardCharsets.UTF_8));
        boolean sent = false;
        for (Map.Entry<Socket, String> client : connections.entrySet()) {
            if (client.getValue().equals(msg.optString("ruid"))) {
                sent |= send(client.getKey(), message);
            }
        }
        return sent;
    }

    private static boolean send(Socket socket, Message message) {
        synchronized (socket) {
            try {
                socket.getOutputStream().write(message.getData());
                return true;
            } catch (IOException e) {
                return false;
            }
        }
    }

    @Override
    public void close() throws IOException {
        server.close();
        for (Socket socket : connections.keySet()) {
            socket.close();
        }
    }

    public static void main(String[] args) throws IOException {
        PushServer server = new PushServer(args.length > 0 ? Integer.parseInt(args[0]) : 9966);
        System.out.println("push server stand-in on 127.0.0.1:" + server.getPort());
        server.run();
    }
}
