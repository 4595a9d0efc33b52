// Stand-in for the transport of the app's own backend: one TLS port serving REST under /api/v2
// and the WebSocket at /ws/v2/websocket/, in front of Backend. Names come from the hosts file the
// JVM is given (jdk.net.hosts.file); the key is the one the build makes with keytool under
// target/ (system properties backend.keystore and backend.keystore.password).
package backend;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoWSD;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Runs as one NanoWSD server per JVM: running builds it once, then on every call clears Backend
 * and closes the open sockets. HTTP requests and socket request messages both go through
 * backend.handle with the session read from the sid cookie, while Backend's pushes reach sockets
 * through pushEvent.
 */
public class StandInServer extends NanoWSD {

    public static final String HOST = "localhost.dev-server.example";
    public static final int PORT = 8443;
    private static final String API = "/api/v2";
    private static final String COOKIE = "sid";

    private static final Map<String, String> PAGES = Map.of(
            "/about", "About", "/support", "Help", "/terms", "Terms of Service", "/privacy", "Privacy Policy");

    private static StandInServer instance;

    public final Backend backend = new Backend();
    private final List<Socket> sockets = new CopyOnWriteArrayList<>();

    /**
     * Listens on the address the hosts file gives the API host.
     */
    private StandInServer() throws Exception {
        super(java.net.InetAddress.getByName(HOST).getHostAddress(), PORT);
        String password = System.getProperty("backend.keystore.password", "changeit");
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("backend.keystore"))) {
            keyStore.load(in, password.toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        makeSecure(tls.getServerSocketFactory(), null);
        backend.pusher = this::pushEvent;
    }

    /**
     * The one server of this JVM, started on first use and then kept; its state starts empty.
     */
    public static synchronized StandInServer running() throws Exception {
        if (instance == null) {
            instance = new StandInServer();
            // No read timeout, so sockets stay open while idle.
            instance.start(0, true);
        }
        instance.backend.reset();
        for (Socket socket : instance.sockets) {
            try {
                socket.close(NanoWSD.WebSocketFrame.CloseCode.GoingAway, "reset", false);
            } catch (IOException e) {
                instance.sockets.remove(socket);
            }
        }
        return instance;
    }

    private static String sid(IHTTPSession request) {
        String cookies = request.getHeaders().get("cookie");
        if (cookies != null) {
            for (String cookie : cookies.split(";")) {
                String[] pair = cookie.trim().split("=", 2);
                if (pair.length == 2 && pair[0].equals(COOKIE)) {
                    return pair[1];
                }
            }
        }
        return null;
    }

    private static JSONObject params(IHTTPSession request) throws IOException, ResponseException, JSONException {
        JSONObject params = new JSONObject();
        if (request.getMethod() == Method.GET) {
            for (Map.Entry<String, List<String>> param : request.getParameters().entrySet()) {
                params.put(param.getKey(), param.getValue().get(0));
            }
        } else {
            Map<String, String> files = new HashMap<>();
            request.parseBody(files);
            String body = files.get("postData");
            if (body != null && !body.isEmpty()) {
                params = new JSONObject(body);
            }
        }
        return params;
    }

    /**
     * The media hosts keep and serve uploaded bytes (the resize host serves them as they are); the
     * API host answers REST under /api/v2 and serves its web pages.
     */
    @Override
    protected Response serveHttp(IHTTPSession request) {
        String uri = request.getUri();
        String host = request.getHeaders().getOrDefault("host", "");
        if (host.startsWith("upload-bucket.example") || host.startsWith("resize-cdn.example")) {
            return serveMedia(request, uri.substring(uri.lastIndexOf('/') + 1));
        }
        if (!uri.startsWith(API + "/")) {
            String page = PAGES.get(uri);
            return page == null ? newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not found")
                    : newFixedLengthResponse(Response.Status.OK, MIME_HTML,
                            "<html><head><title>" + page + "</title></head><body><h1>" + page + "</h1></body></html>");
        }
        Backend.Reply reply;
        try {
            reply = backend.handle(backend.session(sid(request)), uri.substring(API.length()), params(request));
        } catch (IOException | ResponseException | JSONException e) {
            return newFixedLengthResponse(Response.Status.BAD_REQUEST, MIME_PLAINTEXT, e.getMessage());
        }
        if (reply == null) {
            return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not found");
        }
        Response response = newFixedLengthResponse(Response.Status.OK, "application/json; charset=utf-8", reply.body.toString());
        response.addHeader("Cache-Control", "no-store");
        // Path=/ lets the socket's handshake carry the cookie too; Expires keeps it a plain one.
        if (reply.started != null) {
            response.addHeader("Set-Cookie", COOKIE + "=" + reply.started.sid + "; Path=/; Expires=" + expires(30));
        } else if (reply.ended) {
            response.addHeader("Set-Cookie", COOKIE + "=; Path=/; Expires=" + expires(-1));
        }
        return response;
    }

    private Response serveMedia(IHTTPSession request, String key) {
        if (request.getMethod() == Method.PUT) {
            try {
                Map<String, String> files = new HashMap<>();
                request.parseBody(files);
                byte[] bytes = java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(files.get("content")));
                if (backend.upload(key, bytes)) {
                    return newFixedLengthResponse(Response.Status.OK, MIME_PLAINTEXT, "");
                }
            } catch (IOException | ResponseException e) {
                return newFixedLengthResponse(Response.Status.BAD_REQUEST, MIME_PLAINTEXT, e.getMessage());
            }
        } else {
            Backend.Media item = backend.download(key);
            if (item != null) {
                return newFixedLengthResponse(Response.Status.OK, item.mimeType,
                        new java.io.ByteArrayInputStream(item.bytes), item.bytes.length);
            }
        }
        return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not found");
    }

    private static String expires(int days) {
        return java.time.format.DateTimeFormatter.RFC_1123_DATE_TIME.format(
                java.time.ZonedDateTime.now(java.time.ZoneOffset.UTC).plusDays(days));
    }

    /**
     * Sends an event to every socket open for one of these users.
     */
    private void pushEvent(java.util.Set<Integer> userIds, String event, JSONObject body) {
        for (Socket socket : sockets) {
            int userId = backend.session(socket.sid).userId;
            if (userId != 0 && userIds.contains(userId)) {
                socket.sendMessage("event", null, body, event);
            }
        }
    }

    @Override
    protected WebSocket openWebSocket(IHTTPSession handshake) {
        return new Socket(handshake);
    }

    /**
     * One client's socket: requests answered with the token they came with, after a connect
     * message that tells the client it may send.
     */
    class Socket extends WebSocket {
        final String sid;

        Socket(IHTTPSession handshake) {
            super(handshake);
            sid = sid(handshake);
        }

        void sendMessage(String type, String token, JSONObject body, String event) {
            try {
                JSONObject message = new JSONObject().put("type", type).put("body", body);
                if (token != null) {
                    message.put("token", token).put("status", "200 OK");
                }
                if (event != null) {
                    message.put("event", event);
                }
                send(message.toString());
            } catch (IOException | JSONException e) {
                sockets.remove(this);
            }
        }

        @Override
        protected void onOpen() {
            sockets.add(this);
            try {
                sendMessage("connect", null, Backend.success(), null);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        protected void onClose(WebSocketFrame.CloseCode code, String reason, boolean initiatedByRemote) {
            sockets.remove(this);
        }

        @Override
        protected void onMessage(WebSocketFrame frame) {
            try {
                JSONObject message = new JSONObject(frame.getTextPayload());
                if ("request".equals(message.optString("type"))) {
                    String uri = message.getString("request-uri");
                    JSONObject params = message.optJSONObject("body");
                    Backend.Reply reply = backend.handle(backend.session(sid),
                            uri.substring(API.length()), params != null ? params : new JSONObject());
                    JSONObject body = reply != null ? reply.body : Backend.failure(Backend.INVALID_INPUT);
                    sendMessage("response", message.getString("token"), body, null);
                }
            } catch (JSONException | RuntimeException e) {
                // A message the server can't read gets no answer.
            }
        }

        @Override
        protected void onPong(WebSocketFrame pong) {
        }

        @Override
        protected void onException(IOException exception) {
            sockets.remove(this);
        }
    }
}
