// Stand-in for the WMail SignalR mail hub that ScheduledMailSignalRManager connects to: the server side
// of the SignalR JSON hub protocol (negotiate, WebSocket handshake, pings, server-to-client invocations
// scheduled_mail_sent and new_mail_received), on NanoHTTPD's WebSocket server, which serves the HTTP
// negotiate and the WebSocket on one port as the SignalR client needs. Part of BackendServer.
package stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import fi.iki.elonen.NanoWSD;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

final class SignalRHub extends NanoWSD {
    private static final String PATH = "/hubs/mail";
    private static final char SEPARATOR = '\u001e';

    private final BackendServer backend;
    /** connectionToken from negotiate to the access token it was issued for. */
    private final Map<String, String> negotiated = new ConcurrentHashMap<>();
    private final Set<Connection> connections = ConcurrentHashMap.newKeySet();
    private final ScheduledExecutorService pinger =
            Executors.newSingleThreadScheduledExecutor(BackendServer.daemon("wmail-hub-ping"));

    SignalRHub(BackendServer backend) {
        super("127.0.0.1", 0);
        this.backend = backend;
        // The client drops a connection that is silent for 30 s, so the server pings every 15 s.
        pinger.scheduleAtFixedRate(() -> connections.forEach(c -> c.sendMessage("{\"type\":6}")), 15, 15, TimeUnit.SECONDS);
    }

    String url() {
        return "http://127.0.0.1:" + getListeningPort() + PATH;
    }

    @Override
    public void stop() {
        pinger.shutdownNow();
        super.stop();
    }

    /** Invokes a client method on every handshaken connection whose live session matches. */
    void push(String target, Predicate<BackendServer.Session> filter, JsonObject argument) {
        JsonObject invocation = new JsonObject();
        invocation.addProperty("type", 1);
        invocation.addProperty("target", target);
        JsonArray arguments = new JsonArray();
        arguments.add(argument);
        invocation.add("arguments", arguments);
        for (Connection connection : connections) {
            BackendServer.Session session = backend.liveSession(connection.token);
            if (session != null && filter.test(session)) connection.sendMessage(invocation.toString());
        }
    }

    @Override
    public Response serve(IHTTPSession request) {
        if (isWebsocketRequested(request) && (!PATH.equals(request.getUri()) || tokenFor(request) == null)) {
            return newFixedLengthResponse(Response.Status.UNAUTHORIZED, "text/plain", "Unauthorized");
        }
        return super.serve(request);
    }

    @Override
    protected Response serveHttp(IHTTPSession request) {
        if (request.getMethod() != Method.POST || !request.getUri().equals(PATH + "/negotiate")) {
            return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "Not found");
        }
        String token = bearer(request.getHeaders().get("authorization"));
        if (backend.liveSession(token) == null) {
            return newFixedLengthResponse(Response.Status.UNAUTHORIZED, "text/plain", "Unauthorized");
        }
        List<String> version = request.getParameters().get("negotiateVersion");
        boolean v1 = version != null && !version.isEmpty() && !"0".equals(version.get(0));
        String connectionId = UUID.randomUUID().toString();
        String connectionToken = v1 ? UUID.randomUUID().toString() : connectionId;
        negotiated.put(connectionToken, token);
        JsonObject response = new JsonObject();
        response.addProperty("connectionId", connectionId);
        if (v1) response.addProperty("connectionToken", connectionToken);
        response.addProperty("negotiateVersion", v1 ? 1 : 0);
        JsonObject webSockets = new JsonObject();
        webSockets.addProperty("transport", "WebSockets");
        JsonArray formats = new JsonArray();
        formats.add("Text");
        formats.add("Binary");
        webSockets.add("transferFormats", formats);
        JsonArray transports = new JsonArray();
        transports.add(webSockets);
        response.add("availableTransports", transports);
        return newFixedLengthResponse(Response.Status.OK, "application/json", response.toString());
    }

    @Override
    protected WebSocket openWebSocket(IHTTPSession request) {
        return new Connection(request, tokenFor(request));
    }

    /** The access token of a WebSocket request: the one negotiated for its id, sent again by the client. */
    private String tokenFor(IHTTPSession request) {
        List<String> ids = request.getParameters().get("id");
        String negotiatedToken = ids == null || ids.isEmpty() ? null : negotiated.get(ids.get(0));
        List<String> queryToken = request.getParameters().get("access_token");
        String sent = bearer(request.getHeaders().get("authorization"));
        if (sent == null && queryToken != null && !queryToken.isEmpty()) sent = queryToken.get(0);
        return negotiatedToken != null && negotiatedToken.equals(sent) && backend.liveSession(sent) != null ? sent : null;
    }

    private static String bearer(String header) {
        return header != null && header.regionMatches(true, 0, "Bearer ", 0, 7) ? header.substring(7).trim() : null;
    }

    private final class Connection extends WebSocket {
        final String token;
        private volatile boolean handshaken;

        Connection(IHTTPSession request, String token) {
            super(request);
            this.token = token;
        }

        void sendMessage(String json) {
            if (!handshaken || !isOpen()) return;
            try {
                send(json + SEPARATOR);
            } catch (IOException e) {
                connections.remove(this);
            }
        }

        @Override
        protected void onOpen() {
            negotiated.values().remove(token);
        }

        @Override
        protected void onMessage(WebSocketFrame frame) {
            for (String text : frame.getTextPayload().split(String.valueOf(SEPARATOR))) {
                if (text.isBlank()) continue;
                JsonObject message = JsonParser.parseString(text).getAsJsonObject();
                if (!handshaken) {
                    boolean json = message.has("protocol") && "json".equals(message.get("protocol").getAsString());
                    try {
                        send((json ? "{}" : "{\"error\":\"Only the json protocol is supported\"}") + SEPARATOR);
                        if (!json) close(WebSocketFrame.CloseCode.PolicyViolation, "protocol", false);
                    } catch (IOException e) {
                        return;
                    }
                    handshaken = json;
                    if (json) connections.add(this);
                    continue;
                }
                int type = message.has("type") ? message.get("type").getAsInt() : 0;
                if (type == 1 && message.has("invocationId")) {
                    // The app invokes no hub methods; answer with an error completion rather than silence.
                    sendMessage("{\"type\":3,\"invocationId\":" + message.get("invocationId") + ",\"error\":\"Unknown hub method\"}");
                } else if (type == 7) {
                    connections.remove(this);
                }
            }
        }

        @Override
        protected void onClose(WebSocketFrame.CloseCode code, String reason, boolean initiatedByRemote) {
            connections.remove(this);
        }

        @Override
        protected void onPong(WebSocketFrame pong) {
        }

        @Override
        protected void onException(IOException exception) {
            connections.remove(this);
        }
    }
}
