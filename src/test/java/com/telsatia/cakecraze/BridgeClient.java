package com.telsatia.cakecraze;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The game's side of the bridge socket: sends calls, collects the replies and events. */
public final class BridgeClient implements AutoCloseable {
    private final Socket socket;
    private final DataOutputStream out;
    private final int appId;
    final LinkedBlockingQueue<JSONObject> replies = new LinkedBlockingQueue<>();

    public BridgeClient(int port, int appId) throws IOException {
        this.appId = appId;
        // A null host name gives the loopback address.
        socket = new Socket(InetAddress.getByName(null), port);
        out = new DataOutputStream(socket.getOutputStream());
        final DataInputStream in = new DataInputStream(socket.getInputStream());
        // A frame holds four magic bytes, an int and a writeUTF string. The int is read and
        // dropped. A closed socket or a body that is not JSON ends the thread, and anything after
        // it is lost.
        Thread reader = new Thread(() -> {
            try {
                byte[] magic = new byte[4];
                while (true) {
                    in.readFully(magic);
                    in.readInt();
                    replies.add(new JSONObject(in.readUTF()));
                }
            } catch (IOException | JSONException e) {
                // connection closed
            }
        });
        // As a daemon, a reader still blocked on the socket does not keep the JVM alive.
        reader.setDaemon(true);
        reader.start();
    }

    /** Sends a call; params are name, value pairs. */
    public void call(String method, String... params) throws IOException, JSONException {
        JSONArray array = new JSONArray();
        // Parameters must come in pairs; an odd count throws on the last value.
        for (int i = 0; i < params.length; i += 2) {
            array.put(new JSONObject().put("name", params[i]).put("value", params[i + 1]));
        }
        String json = new JSONObject().put("method", method).put("params", array).toString();
        // Frames from concurrent callers would interleave on the stream without this lock.
        synchronized (out) {
            out.write("ygpf".getBytes());
            out.writeInt(appId);
            // writeUTF takes at most 65535 encoded bytes, so a longer call throws.
            out.writeUTF(json);
            out.flush();
        }
    }

    /** The next reply or event, idling the main looper while it comes. */
    public JSONObject awaitReply() {
        JSONObject[] got = new JSONObject[1];
        // The array carries the polled value out of the lambda. Replies and events come back in
        // the order they arrived.
        AppDriver.waitFor(() -> (got[0] = replies.poll()) != null);
        return got[0];
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }
}
