/*
 * A WebSocket client of the running app for the tests, as the web page is: it sends JSON commands
 * and collects the replies, turning the app's main looper while it waits.
 */
package renmeren;

import java.net.URI;
import java.util.concurrent.LinkedBlockingQueue;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONException;
import org.json.JSONObject;

import stubs.host.AndroidHost;

public final class AgentClient extends WebSocketClient {
    public final LinkedBlockingQueue<JSONObject> replies = new LinkedBlockingQueue<>();
    private final AndroidHost host;

    public AgentClient(AndroidHost host, String port) throws Exception {
        super(new URI("ws://127.0.0.1:" + port));
        this.host = host;
        connect();
        // The server may still be binding its port: try again until it takes the connection.
        host.turnUntil(() -> {
            if (isClosed()) {
                reconnect();
            }
            return isOpen();
        });
    }

    // Sends a command and returns the first reply named message (earlier ones, e.g. progress, are kept).
    public JSONObject ask(String command, String message) throws Exception {
        send(command);
        return reply(message);
    }

    public JSONObject reply(String message) throws Exception {
        JSONObject[] found = new JSONObject[1];
        host.turnUntil(() -> {
            for (JSONObject reply : replies) {
                if (reply.optString("Message").equals(message)) {
                    replies.remove(reply);
                    found[0] = reply;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    @Override
    public void onMessage(String text) {
        try {
            replies.add(new JSONObject(text));
        } catch (JSONException e) {
            throw new IllegalStateException(text, e);
        }
    }

    @Override
    public void onOpen(ServerHandshake handshake) {
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
    }

    @Override
    public void onError(Exception e) {
    }
}
