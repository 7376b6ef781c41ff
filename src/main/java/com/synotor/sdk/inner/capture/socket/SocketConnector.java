/*
 * Wraps a socket.io client for one session. connect registers the listeners, opens the socket and
 * joins a room named by the socket id, and disconnect closes the socket and removes the same
 * listeners. Incoming newMessage events are parsed only for their integer type and forwarded whole
 * to the view. The send methods put a type field and a payload in a JSON object and emit it as a
 * string on the send event. They refuse to send while the socket is not connected.
 */
package com.synotor.sdk.inner.capture.socket;

import timber.log.Timber;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.net.URISyntaxException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles socket connection events and data exchange
 */
public class SocketConnector implements Connector.IModel {

    private final Connector.IView view;

    private final io.socket.client.Socket socket;

    private final String socketId;

    //listeners to send data (~ methods)

    private final Emitter.Listener connectedListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {

        }
    };

    private final Emitter.Listener joinedListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            // After the server reports the room was joined, this announces the SDK version to the
            // peer as message type 1.
            sendKeyValue(1, "sdkVersion", "6");
        }
    };

    private final Emitter.Listener disconnectListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            Timber.e("onDisconnected() with args: %s", args);
            // The view is told only if the socket is really down at this point.
            if (!socket.connected()) view.onDisconnected();
        }
    };

    private final Emitter.Listener exceptionListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            // The first argument is expected to be the error text, and it is passed to the view
            // unchanged.
            String message = (String) args[0];
            view.onError(message);
        }
    };


    //listeners to incoming data (~ event listeners)

    private final Emitter.Listener newMessageListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            String msg = (String) args[0];
            int actionId;
            try {
                // parse action id
                JSONObject rootJson = new JSONObject(msg);
                // A message without an integer type is logged and dropped, and the view never sees
                // it. The raw string is forwarded so that the view parses the fields it needs.
                actionId = rootJson.getInt("type");
                view.onNewMessage(msg, actionId);
            } catch (JSONException e) {
                Timber.e("onNewMessage() json parsing error: %s", e.getMessage());
            }
        }
    };


    public SocketConnector(String mWebSocketUrl, String mSocketId, Connector.IView view) throws URISyntaxException {
        // Inform the view when data is available.
        this.view = view;

        // Store the socket id in order to join the room.
        this.socketId = mSocketId;

        IO.Options options = new IO.Options();
        // forceNew gives this connector its own manager. With reconnection off, a dropped
        // connection stays dropped, which is why the view is told on disconnect.
        options.forceNew = true;
        options.reconnection = false;
        socket = IO.socket(mWebSocketUrl.replace("wss:", "https:").replace("ws:", "http:"), options);
    }


    /**
     * Each call adds the five listeners again, so call disconnect before calling connect a second
     * time.
     */
    public void connect() {
        // Listen for the connection.
        socket.on("connected", connectedListener);

        // Listen for joining the room.
        socket.on("joined", joinedListener);

        // Listen for the upcoming messages.
        socket.on("newMessage", newMessageListener);

        // Listen for exceptions.
        socket.on("exception", exceptionListener);

        // Listen for disconnections.
        socket.on("disconnect", disconnectListener);

        socket.connect();

        // Join a room with --socketId-- as the room name.
        socket.emit("join", socketId);
    }


    /**
     * Closes the connection and removes all listeners.
     */
    public void disconnect() {
        socket.disconnect();

        // Remove all message listeners.
        socket.off("connected", connectedListener);
        socket.off("joined", joinedListener);
        socket.off("newMessage", newMessageListener);
        socket.off("exception", exceptionListener);
        socket.off("disconnect", disconnectListener);
    }


    /**
     * Sends a type plus the given JSON text under IdentifySettings. Returns false when the socket
     * is not connected or when json is not a valid JSON object. A true result only means emit was
     * called.
     */
    public boolean sendElement(int messageType, String json) {
        boolean result = true;
        if (socket.connected()) {
            try {
                JSONObject rootJson = new JSONObject();
                rootJson.put("type", messageType);
                rootJson.put("IdentifySettings", new JSONObject(json));
                socket.emit("send", rootJson.toString());
            } catch (JSONException e) {
                Timber.e("sendElement() json exception. message: %s", e.getMessage());
                result = false;
            }
        } else {
            Timber.w("sendElement() rejected - connection wasn't established. value: %s. json: %s", messageType, json);
            result = false;
        }
        return result;
    }

    /**
     * Sends a bare type, for example {"type":4} when a capture is cancelled, with the same return
     * rules as sendElement.
     */
    public boolean sendType(int type) {
        boolean result = true;
        if (socket.connected()) {
            try {
                JSONObject rootJson = new JSONObject();
                rootJson.put("type", type);
                socket.emit("send", rootJson.toString());
            } catch (JSONException e) {
                Timber.e("sendElement() json exception. message: %s", e.getMessage());
                result = false;
            }
        } else {
            Timber.w("sendElement() rejected - connection wasn't established. value: %s.", type);
            result = false;
        }
        return result;
    }

    public boolean sendKeyValue(int messageType, String jsonKey, String jsonValue) {
        boolean result = true;
        if (socket.connected()) {
            try {
                JSONObject rootJson = new JSONObject();
                rootJson.put("type", messageType);
                // A key named type would overwrite the message type set just above.
                rootJson.put(jsonKey, jsonValue);
                socket.emit("send", rootJson.toString());
            } catch (JSONException e) {
                Timber.e("sendElement() json exception. message: %s", e.getMessage());
                result = false;
            }
        } else {
            Timber.w("sendElement() rejected - connection wasn't established. value: %s. jsonKey: %s, jsonValue: %s", messageType, jsonKey, jsonValue);
            result = false;
        }
        return result;
    }

    public boolean isConnected() {
        return socket.connected();
    }
}
