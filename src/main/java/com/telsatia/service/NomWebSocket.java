/*
 * Keeps one WebSocket connection for JSON request/response traffic and server events, plus a
 * process-wide primary instance. fetch and fetchMultiple register a handler under a random token,
 * then either send the request or queue it until the server's connect message marks the socket
 * ready. Text frames and gzip binary frames go through processMessage, which dispatches on "type":
 * responses reach their handler by token, and event and successful connect bodies are passed to
 * NomDataStore and the listener. connect() must run first to add the handshake headers and open
 * the socket. reconnect() swaps in a fresh socket and ignores callbacks from the old one, and a
 * disconnect fails every outstanding handler.
 */
package com.telsatia.service;

import android.support.annotation.Nullable;
import android.util.Base64;

import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketException;
import com.neovisionaries.ws.client.WebSocketFactory;
import com.neovisionaries.ws.client.WebSocketFrame;
import com.telsatia.util.NomLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.CookieManager;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends WebSocketAdapter so it can override only the callbacks it needs; every socket it creates
 * gets addListener(this).
 */
public class NomWebSocket extends WebSocketAdapter {
    private static final String WEBSOCKET_ENDPOINT = "/ws/v2/websocket/";
    private static final String PROTOCOL = "wss";

    /**
     * Set only by a successful connect message from the server and cleared by disconnect,
     * reconnect and onDisconnected; requests are sent directly only while it holds.
     */
    private boolean socketReady = false;
    /**
     * Records that connect() has already set up the current WebSocket; reconnect() clears it
     * because the fresh socket carries no headers.
     */
    private boolean socketConfigured = false;

    /**
     * Set when the transport opens and cleared only by reconnect(), so onConnectError retries only
     * for a socket that had connected before.
     */
    private boolean socketConnected = false;

    private static WebSocketFactory socketFactory;
    private WebSocket webSocket;
    /**
     * Handlers keyed by request token; processResponse removes the entry before calling it, and
     * onDisconnected fails whatever is left, so each token is answered at most once.
     */
    private Map<String, RequestHandler> requests = new ConcurrentHashMap<>();
    /**
     * Requests written before the socket is ready, kept in call order until sendPendingWrites
     * flushes them.
     */
    private ArrayList<JSONObject> pendingWrites = new ArrayList<>();
    private NomWebSocketListener listener;
    private static Random randomGenerator;

    /**
     * Shared instance managed by the synchronized static methods below.
     */
    private static NomWebSocket primaryWebSocket;

    static String getWebSocketUrl() {
        return PROTOCOL + "://" + NomApi.HOST_PORT + WEBSOCKET_ENDPOINT;
    }

    /**
     * Built lazily once and shared by every instance, including the sockets made by reconnect().
     */
    public static synchronized WebSocketFactory getWebSocketFactory() {
        if(socketFactory == null) {
            socketFactory = new WebSocketFactory();
        }
        return socketFactory;
    }

    /**
     * Returns the existing instance if there is one, so repeated calls share one connection.
     */
    public static synchronized NomWebSocket createPrimaryWebSocket() throws IOException {
        if(primaryWebSocket == null) {
            primaryWebSocket = new NomWebSocket();
        }
        return primaryWebSocket;
    }

    /**
     * Clears the slot so the next createPrimaryWebSocket builds a new instance; the previous one
     * is returned without being disconnected.
     */
    public static synchronized NomWebSocket resetPrimaryWebSocket() {
        NomWebSocket previousWebSocket = primaryWebSocket;
        primaryWebSocket = null;
        return previousWebSocket;
    }

    public static synchronized NomWebSocket getPrimaryWebSocket() {
        return primaryWebSocket;
    }

    /**
     * The socket is only created here; nothing opens until connect().
     */
    public NomWebSocket() throws IOException {
        webSocket = getWebSocketFactory().createSocket(getWebSocketUrl());
        webSocket.addListener(this);
    }

    public interface NomWebSocketListener {
        void onConnected(NomWebSocket socket, boolean success, JSONObject response);

        void onServerError(NomWebSocket socket, Integer responseCode, JSONObject response);

        void onNomEvent(NomWebSocket socket, String eventName, JSONObject response);

        void onDisconnected(NomWebSocket socket, int requestCount);
    }

    public void setListener(NomWebSocketListener listener) {
        this.listener = listener;
    }

    /**
     * Does nothing while the socket is open. Headers are added only on the first call for the
     * current WebSocket, since socketConfigured stays set until reconnect().
     */
    public synchronized void connect() {
        if(!webSocket.isOpen()) {
            if (!socketConfigured) {
                CookieManager cookieManager = NomApi.getCookieManager();
                if (cookieManager != null) {
                    /* collect Cookies from the cookie store for the endpoint */
                    CookieStore cookieStore = cookieManager.getCookieStore();
                    List<HttpCookie> cookies = cookieStore.get(webSocket.getURI());

                    /* put them into the request handshake */
                    StringBuilder cookieBuilder = new StringBuilder();
                    boolean appendSemicolon = false;
                    // Each cookie is rendered by HttpCookie.toString and joined with "; ", so
                    // cookies a=1 and b=2 become "a=1; b=2"; an empty list gives an empty string
                    // and no Cookie header.
                    for (HttpCookie cookie : cookies) {
                        if (appendSemicolon) {
                            cookieBuilder.append("; ");
                        }
                        cookieBuilder.append(cookie.toString());
                        appendSemicolon = true;
                    }
                    String cookieValue = cookieBuilder.toString();
                    if (cookieValue.isEmpty() == false) {
                        webSocket.addHeader("Cookie", cookieValue);
                    }
                    /* add header for large message support */
                    webSocket.addHeader("Sec-WebSocket-Extensions", "x-permessage-large-gzip");
                }
                // Marked configured even when no cookie manager exists, so later calls do not try
                // again to add headers to this socket.
                socketConfigured = true;
            }
            NomLog.d("NomWSApi", "WEBSOCKET CONNECTING...");
            // Returns at once; onConnected or onConnectError reports the outcome, and requests
            // still wait for the server's connect message.
            webSocket.connectAsynchronously();
        }
    }

    public synchronized void disconnect() {
        // Cleared first so any request made from now on is queued by writeJSON instead of sent.
        socketReady = false;
        webSocket.disconnect();
    }

    public synchronized void reconnect() throws IOException {
        NomLog.d("NomWSApi", "WEBSOCKET RECONNECTING...");
        // The old socket still has this object as its listener, so onDisconnected and
        // onTextMessage compare against webSocket to ignore its late callbacks. The flags are
        // reset so connect() sets up the new socket's headers again.
        webSocket.disconnect();
        webSocket = getWebSocketFactory().createSocket(getWebSocketUrl());
        webSocket.addListener(this);
        socketReady = false;
        socketConfigured = false;
        socketConnected = false;
        this.connect();
    }

    @Override
    public void onConnectError(WebSocket websocket, WebSocketException cause) throws Exception {
        NomLog.d("NomWSApi", "WEBSOCKET CONNECT EXCEPTION: "+cause.toString());

        // A failure on a first attempt is only logged. After a reconnect socketConnected is false
        // again, so a failing reconnect does not trigger another one.
        if(socketConnected) {
            reconnect();
        }
    }

    @Override
    public void onConnected(WebSocket websocket, Map<String, List<String>> headers) throws Exception {
        NomLog.d("NomWSApi", "WEBSOCKET CONNECTED.");
        socketConnected = true;
    }

    @Override
    public void onDisconnected(WebSocket websocket, WebSocketFrame serverCloseFrame, WebSocketFrame clientCloseFrame, boolean closedByServer) throws Exception {
        NomLog.d("NomWSApi", "WEBSOCKET DISCONNECTED.");

        // A late disconnect from a socket replaced by reconnect() leaves the current one alone.
        if(websocket != webSocket) {
            return;
        }

        socketReady = false;

        /* Report error on all outstanding requests; one a handler makes again meanwhile stays. */
        HashMap<String, RequestHandler> outstanding = new HashMap<>(requests);
        requests.keySet().removeAll(outstanding.keySet());
        for (HashMap.Entry<String, NomWebSocket.RequestHandler> request : outstanding.entrySet()) {
            RequestHandler requestHandler = request.getValue();
            // No reply arrived, so each handler gets an error carrying no response JSON.
            requestHandler.onErrorResponse(new NomApiError(null, null));
        }

        int cancelledRequests = outstanding.size();

        if(listener != null) {
            // The count is the number of handlers failed above; sub-requests of a multi-request
            // count separately because each has its own token.
            listener.onDisconnected(this, cancelledRequests);
        }
    }

    @Override
    public void onTextMessage(WebSocket websocket, String text) throws Exception {
        // Frames from a replaced socket are dropped.
        if(websocket == webSocket) {
            processMessage(text);
        }
    }

    @Override
    public void onBinaryMessage(WebSocket websocket, byte[] binary) throws Exception {
        NomLog.d("NomWebSocket", "BINARY MESSAGE....");

        if(websocket == webSocket) {
            ByteArrayOutputStream byteOutputStream;
            InputStream inputStream = new ByteArrayInputStream(binary);
            // Binary frames are expected to be gzip-compressed JSON. If gunzip fails, from the
            // header on, the raw bytes are parsed as JSON text instead.
            GZIPInputStream gzip = null;
            // Gunzipped output is gathered in 4096-byte blocks.
            byteOutputStream = new ByteArrayOutputStream(4096);
            byte[] block = new byte[4096];
            try {
                gzip = new GZIPInputStream(inputStream);
                int numBytes;
                while((numBytes = gzip.read(block, 0, block.length)) != -1) {
                    byteOutputStream.write(block, 0, numBytes);
                }
                NomLog.d("NomWebSocket", "BINARY MESSAGE: GUNZIP SUCCESS....");
            } catch(IOException e) {
                // we failed to gunzip the message, assume the message was raw JSON
                byteOutputStream = new ByteArrayOutputStream(binary.length);
                byteOutputStream.write(binary);
            } finally {
                if (gzip != null) {
                    gzip.close();
                }
            }

            try {
                // If UTF-8 decoding were unsupported, the message would be dropped after the log
                // line.
                String text = byteOutputStream.toString("UTF-8");
                processMessage(text);
                NomLog.d("NomWebSocket", "BINARY MESSAGE: PROCESSED.");
            } catch(UnsupportedEncodingException e) {
                NomLog.d("NomWSApi", "Message not UTF-8 encoded.");
            }
        }
    }

    /**
     * Any JSONException ends handling of this message; it is logged only when logging is enabled
     * and no handler or listener is called.
     */
    void processMessage(String message) {
        try {
            JSONObject jsonMessage = new JSONObject(message);
            // fromString gives null for a type name that matches no constant.
            NomWSType type = NomWSType.fromString(jsonMessage.getString("type"));

            /* Normalize the 'body' field into a JSONObject */
            String bodyStr = jsonMessage.optString("body");
            // optString gives the body as text whether it was sent as a string or as a nested
            // object, so both end up as a JSONObject; a JSON null body is left in place.
            if(bodyStr != null && !bodyStr.equals("null")) {
                jsonMessage.put("body", new JSONObject(bodyStr));
            }

            /* Call the correct handler... */
            switch(type) {
                case response:
                    processResponse(jsonMessage);
                    break;
                case event:
                    processEvent(jsonMessage);
                    break;
                case connect:
                    processConnect(jsonMessage);
                    break;
                default:
                    NomLog.d("NomWSApi", "Unhandled Websocket Message Type: " + jsonMessage.getString("type"));
                    break;
            }
        } catch (JSONException e) {
            if (NomLog.LoggingEnabled) {
                NomLog.d("NomWSApi", "PROCESS MESSAGE EXCEPTION: " + e.toString());
                NomLog.d("NomWSApi", "PROCESS MESSAGE EXCEPTION: " + message);
            }
        }
    }

    void processResponse(JSONObject jsonMessage) throws JSONException {
        if(NomLog.LoggingEnabled) {
            NomLog.d("NomWSApi", "PROCESS RESPONSE: " + jsonMessage.toString(4));
        }

        String token = jsonMessage.getString("token");
        String status = jsonMessage.getString("status");

        // Removing before dispatch gives one reply per handler; a response whose token is unknown,
        // such as one already failed by onDisconnected, is dropped.
        RequestHandler requestHandler = requests.remove(token);
        if(requestHandler != null) {
            // The status is split at the first space: "200 OK" gives 200 and "abc def" gives 500
            // through the NumberFormatException. A status with no space, such as "200", keeps code
            // 0 and is handled as an error.
            String[] statusParts = status.split(" ", 2);
            int statusCode = 0;

            if(statusParts.length > 1) {
                statusCode = 500;
                try {
                    statusCode = Integer.valueOf(statusParts[0]);
                } catch (NumberFormatException ex) {
                    statusCode = 500;
                }
            }

            // Any code but 200 goes to the listener and then to the handler as an error carrying
            // the whole message.
            if(statusCode != 200) {
                if(listener != null) {
                    listener.onServerError(this, statusCode, jsonMessage);
                }
                requestHandler.onErrorResponse(new NomApiError(jsonMessage, null));
            } else {
                JSONObject body = jsonMessage.getJSONObject("body");
                // A missing "success" reads as false. Only successful bodies are passed to
                // NomDataStore, but the handler gets the body either way.
                boolean success = body.optBoolean("success");
                if (success) {
                    NomDataStore.processApiResponse(body);
                }

                requestHandler.onResponse(success, body);
            }
        }
    }

    void processEvent(JSONObject jsonMessage) throws JSONException {
        if(NomLog.LoggingEnabled) {
            NomLog.d("NomWSApi", "PROCESS EVENT: " + jsonMessage.toString(4));
        }

        String eventName = jsonMessage.getString("event");
        JSONObject body = jsonMessage.getJSONObject("body");

        // The body reaches NomDataStore before the listener hears of the event.
        if(body != null) {
            NomDataStore.processApiResponse(body);
        }

        if(listener != null) {
            listener.onNomEvent(this, eventName, body);
        }
    }

    void processConnect(JSONObject jsonMessage) throws JSONException {
        if(NomLog.LoggingEnabled) {
            NomLog.d("NomWSApi", "PROCESS CONNECT: " + jsonMessage.toString(4));
        }

        JSONObject body = jsonMessage.getJSONObject("body");

        boolean success = body.getBoolean("success");
        if(success) {
            NomDataStore.processApiResponse(body);
            // socketReady must be set before sendPendingWrites, which checks it and would
            // otherwise leave the queue untouched.
            socketReady = true;
            sendPendingWrites();
        }

        if(listener != null) {
            // The listener is told on failure too, in which case the socket stays not ready and
            // the queue stays unsent.
            listener.onConnected(this, success, body);
        }
    }

    /**
     * The REST path is sent as "request-uri", so the server is addressed with REST-style endpoints
     * over the socket.
     */
    public static String getRestApiEndpoint(String endpoint) {
        return NomApi.REST_API_BASE + endpoint;
    }

    /**
     * Synchronized because the Random instance is shared. 16 random bytes encode with
     * Base64.DEFAULT to 24 Base64 characters followed by a newline.
     */
    private static synchronized String generateToken() {
        if(randomGenerator == null) {
            randomGenerator = new Random();
        }

        byte[] key = new byte[16];
        randomGenerator.nextBytes(key);
        String token = Base64.encodeToString(key, Base64.DEFAULT);
        return token;
    }

    JSONObject createRequest(String endpoint, JSONObject parameters, NomApi.NomResponse nomResponse, NomApi.NomErrorResponse nomErrorResponse) throws JSONException {
        /* Create request... */
        String restApiEndpoint = getRestApiEndpoint(endpoint);
        // The handler is registered before the request is written, so a reply that arrives right
        // after sending finds it.
        String token = generateToken();

        /* Add request handler */
        RequestHandler requestHandler = new RequestHandler(nomResponse, nomErrorResponse);
        requests.put(token, requestHandler);

        JSONObject request = new JSONObject();
        request.put("type", NomWSType.request.toString());
        request.put("request-uri", restApiEndpoint);
        request.put("token", token);
        // A null parameters value leaves "body" out, since JSONObject.put with null removes the
        // key.
        request.put("body", parameters);

        return request;
    }

    /**
     * If connect() has already set up this socket but it is closed, a new asynchronous connect
     * starts; its successful connect message then flushes the queue.
     */
    synchronized void writeJSON(JSONObject request) {
        if(socketReady && webSocket.isOpen()) {
            webSocket.sendText(request.toString());
        } else {
            pendingWrites.add(request);

            if(socketConfigured && !webSocket.isOpen()) {
                webSocket.connectAsynchronously();
            }
        }
    }

    /**
     * Sends queued requests in the order they were added, then clears the queue; if the socket is
     * not ready, the queue is kept for a later connect.
     */
    synchronized void sendPendingWrites() {
        if(socketReady && webSocket.isOpen()) {
            for (JSONObject request : pendingWrites) {
                webSocket.sendText(request.toString());
            }
            pendingWrites.clear();
        } else {
            NomLog.d("NomWSApi", "WEBSOCKET NOT READY - sendPendingWrites FAILED.");
        }
    }

    /**
     * Either callback may be null; a request that cannot be built is failed at once through
     * nomErrorResponse.
     */
    public void fetch(String endpoint, JSONObject parameters, final NomApi.NomResponse nomResponse, final NomApi.NomErrorResponse nomErrorResponse) {
        if(webSocket != null) {
            try {
                JSONObject request = createRequest(endpoint, parameters, nomResponse, nomErrorResponse);
                writeJSON(request);
            } catch (JSONException e) {
                if (nomErrorResponse != null) {
                    nomErrorResponse.onErrorResponse(new NomApiError(null, null));
                }
            }
        } else {
            if(nomErrorResponse != null) {
                nomErrorResponse.onErrorResponse(new NomApiError(null, null));
            }
        }
    }


    /**
     * Each sub-request gets its own token and handler from createRequest but is only embedded in
     * the body array of one multi_request message, which has its own token. Only that message is
     * written, and replies carrying a sub-request token are routed to that request's wrapper.
     */
    public void fetchMultiple(NomWSApi.Request[] requests, final NomWSApi.NomMultipleResponse nomMultipleResponse, final NomWSApi.NomMultipleErrorResponse nomMultipleErrorResponse) {
        if(webSocket != null) {
            try {
                JSONArray requestBody = new JSONArray();
                for(NomWSApi.Request wsRequest : requests) {
                    // One wrapper per request serves as both the response and the error callback.
                    NomMultipleResponseWrapper wrapper = new NomMultipleResponseWrapper(wsRequest, nomMultipleResponse, nomMultipleErrorResponse);
                    JSONObject request = createRequest(wsRequest.endpoint, wsRequest.parameters, wrapper, wrapper);
                    requestBody.put(request);
                }

                /* Create request... */
                String token = generateToken();

                JSONObject multiRequest = new JSONObject();
                multiRequest.put("type", NomWSType.multi_request.toString());
                multiRequest.put("token", token);
                multiRequest.put("body", requestBody);

                // Compared with the length of the server's "accepted" array to log requests the
                // server did not take.
                final int requestCount = requestBody.length();

                /* Add request handler... */
                RequestHandler requestHandler = new RequestHandler(new NomApi.NomResponse() {
                    @Override
                    public void onResponse(boolean success, JSONObject response) {
                        if(success) {
                            try {
                                int acceptedCount = response.getJSONArray("accepted").length();
                                if(acceptedCount != requestCount) {
                                    NomLog.d("NomWSApi", "MULTI_REQUEST NOT ALL REQUESTS HANDLED: "+Integer.toString(requestCount)+" REQUESTED - "+Integer.toString(acceptedCount)+" ACCEPTED.");
                                }
                            } catch (JSONException e) {
                                NomLog.d("NomWSApi", "MULTI_REQUEST Exception: " + e.toString());
                            }
                        } else {
                            if(nomMultipleErrorResponse != null) {
                                nomMultipleErrorResponse.onErrorResponse(null, new NomApiError(response, null));
                            }
                        }
                        /* NOTE: No action here -- the individual wrapper will have processed the response, this is simply for confirmation... */
                    }
                }, new NomApi.NomErrorResponse() {
                    @Override
                    public void onErrorResponse(NomApiError error) {
                        if(nomMultipleErrorResponse != null) {
                            nomMultipleErrorResponse.onErrorResponse(null, error);
                        }
                    }
                });

                // Registered after all sub-request handlers and just before writing, so the whole
                // batch can be answered.
                this.requests.put(token, requestHandler);
                writeJSON(multiRequest);
            } catch (JSONException e) {
                if (nomMultipleErrorResponse != null) {
                    nomMultipleErrorResponse.onErrorResponse(null, new NomApiError(null, null));
                }
            }
        } else {
            if(nomMultipleErrorResponse != null) {
                nomMultipleErrorResponse.onErrorResponse(null, new NomApiError(null, null));
            }
        }
    }

    /**
     * Null callbacks are skipped, so callers may leave either one out.
     */
    private class RequestHandler implements NomApi.NomResponse, NomApi.NomErrorResponse {
        private final NomApi.NomResponse nomResponse;
        private final NomApi.NomErrorResponse nomErrorResponse;

        RequestHandler(NomApi.NomResponse nomResponse, NomApi.NomErrorResponse nomErrorResponse) {
            this.nomResponse = nomResponse;
            this.nomErrorResponse = nomErrorResponse;
        }

        @Override
        public void onResponse(boolean success, JSONObject response) {
            if(nomResponse != null) {
                nomResponse.onResponse(success, response);
            }
        }

        @Override
        public void onErrorResponse(NomApiError error) {
            if(nomErrorResponse != null) {
                nomErrorResponse.onErrorResponse(error);
            }
        }
    }

    /**
     * Constant names are matched exactly against the "type" string on the wire, so renaming one
     * changes the protocol.
     */
    private enum NomWSType {
        request,
        multi_request,
        response,
        event,
        connect;

        @Nullable
        static NomWSType fromString(String type) {
            NomWSType value = null;
            try {
                value = NomWSType.valueOf(type);
            } catch(Exception e) {
            }
            return value;
        }
    }
}
