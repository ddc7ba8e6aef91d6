// Stand-in for StompProtocolAndroid (ua.naiksoftware.stomp): a small working replacement written from this app's calls.
package ua.naiksoftware.stomp;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Completable;
import io.reactivex.Flowable;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okio.ByteString;
import ua.naiksoftware.stomp.dto.LifecycleEvent;
import ua.naiksoftware.stomp.dto.StompMessage;

/**
 * A STOMP 1.2 client over an OkHttp WebSocket. connect() opens the socket and sends CONNECT; frames
 * sent by topic() and send() wait for the server's CONNECTED and fail when the connection is not
 * open. Server heart-beats are not asked for.
 */
public class StompClient {
    private static final OkHttpClient HTTP_CLIENT = new OkHttpClient();

    private enum State {
        DISCONNECTED, CONNECTING, CONNECTED
    }

    private final String uri;
    private final Map<String, String> handshakeHeaders;
    private final Subject<LifecycleEvent> lifecycle = PublishSubject.<LifecycleEvent>create().toSerialized();
    private final Subject<StompMessage> messages = PublishSubject.<StompMessage>create().toSerialized();
    // Both guarded by this.
    private final BehaviorSubject<State> state = BehaviorSubject.createDefault(State.DISCONNECTED);
    private WebSocket webSocket;

    StompClient(String uri, Map<String, String> handshakeHeaders) {
        this.uri = uri;
        this.handshakeHeaders = handshakeHeaders;
    }

    public Flowable<LifecycleEvent> lifecycle() {
        return lifecycle.toFlowable(BackpressureStrategy.BUFFER);
    }

    /** Opens the WebSocket; does nothing while one is open or opening. */
    public synchronized void connect() {
        if (webSocket != null)
            return;
        Request.Builder request = new Request.Builder().url(uri);
        if (handshakeHeaders != null) {
            for (Map.Entry<String, String> header : handshakeHeaders.entrySet())
                request.header(header.getKey(), header.getValue());
        }
        state.onNext(State.CONNECTING);
        webSocket = HTTP_CLIENT.newWebSocket(request.build(), new SocketListener());
    }

    /** Sends DISCONNECT, closes the socket and reports CLOSED. */
    public void disconnect() {
        synchronized (this) {
            if (webSocket == null)
                return;
            if (state.getValue() == State.CONNECTED)
                webSocket.send(frame("DISCONNECT", new LinkedHashMap<>(), null));
            webSocket.close(1000, null);
            webSocket = null;
            state.onNext(State.DISCONNECTED);
        }
        lifecycle.onNext(new LifecycleEvent(LifecycleEvent.Type.CLOSED));
    }

    /**
     * Subscribes to the destination on subscription and unsubscribes on dispose; emits the MESSAGE
     * frames of that subscription.
     */
    public Flowable<StompMessage> topic(String destinationPath) {
        // Each subscription to the returned Flowable sends its own SUBSCRIBE under a fresh random
        // id and its own UNSUBSCRIBE on cancel. The library's StompClient instead shares one
        // stream per destination path, so two topic() calls on the same path send a single
        // SUBSCRIBE.
        return Flowable.defer(() -> {
            String id = UUID.randomUUID().toString();
            Map<String, String> headers = new LinkedHashMap<>();
            headers.put("id", id);
            headers.put("destination", destinationPath);
            headers.put("ack", "auto");
            return messages.toFlowable(BackpressureStrategy.BUFFER)
                    .filter(message -> {
                        String subscription = message.findHeader("subscription");
                        return subscription == null
                                ? destinationPath.equals(message.findHeader("destination"))
                                : subscription.equals(id);
                    })
                    .mergeWith(sendFrame(frame("SUBSCRIBE", headers, null)))
                    .doOnCancel(() -> unsubscribe(id));
        });
    }

    /** Completes once the SEND frame is handed to the socket. */
    public Completable send(String destination, String data) {
        Map<String, String> headers = new LinkedHashMap<>();
        headers.put("destination", destination);
        return sendFrame(frame("SEND", headers, data));
    }

    private Completable sendFrame(String frame) {
        // This waits only while the state is CONNECTING. If the state is already DISCONNECTED, or
        // becomes DISCONNECTED before CONNECTED, the frame fails at once with
        // IllegalStateException, and a later connect() does not revive it. The library's
        // StompClient instead holds a send until its connection reports connected.
        return state.filter(current -> current != State.CONNECTING)
                .firstOrError()
                .flatMapCompletable(current -> Completable.fromAction(() -> {
                    synchronized (StompClient.this) {
                        if (state.getValue() != State.CONNECTED || webSocket == null || !webSocket.send(frame))
                            throw new IllegalStateException("STOMP connection is not open");
                    }
                }));
    }

    private synchronized void unsubscribe(String id) {
        if (state.getValue() != State.CONNECTED || webSocket == null)
            return;
        Map<String, String> headers = new LinkedHashMap<>();
        headers.put("id", id);
        webSocket.send(frame("UNSUBSCRIBE", headers, null));
    }

    private void socketGone(WebSocket socket, Throwable cause) {
        synchronized (this) {
            if (socket != webSocket)
                return;
            webSocket = null;
            state.onNext(State.DISCONNECTED);
        }
        if (cause != null)
            lifecycle.onNext(new LifecycleEvent(LifecycleEvent.Type.ERROR,
                    cause instanceof Exception ? (Exception) cause : new Exception(cause)));
        lifecycle.onNext(new LifecycleEvent(LifecycleEvent.Type.CLOSED));
    }

    private void onFrame(WebSocket socket, StompMessage message) {
        switch (message.getCommand()) {
            case "CONNECTED":
                synchronized (this) {
                    if (socket == webSocket)
                        state.onNext(State.CONNECTED);
                }
                break;
            case "MESSAGE":
                messages.onNext(message);
                break;
            case "ERROR":
                String summary = message.findHeader("message");
                lifecycle.onNext(new LifecycleEvent(LifecycleEvent.Type.ERROR,
                        new Exception("STOMP ERROR frame: " + (summary == null ? "" : summary + " ") + message.getPayload())));
                break;
        }
    }

    private final class SocketListener extends WebSocketListener {
        @Override
        public void onOpen(WebSocket socket, Response response) {
            Map<String, String> headers = new LinkedHashMap<>();
            headers.put("accept-version", "1.2");
            headers.put("host", response.request().url().host());
            headers.put("heart-beat", "0,0");
            socket.send(frame("CONNECT", headers, null));
            lifecycle.onNext(new LifecycleEvent(LifecycleEvent.Type.OPENED));
        }

        @Override
        public void onMessage(WebSocket socket, String text) {
            // A WebSocket message may carry several NUL-terminated frames, and lone EOLs are
            // heart-beats.
            for (String part : text.split("\0")) {
                StompMessage message = parse(part);
                if (message != null)
                    onFrame(socket, message);
            }
        }

        @Override
        public void onMessage(WebSocket socket, ByteString bytes) {
            onMessage(socket, bytes.utf8());
        }

        @Override
        public void onClosing(WebSocket socket, int code, String reason) {
            socket.close(1000, null);
        }

        @Override
        public void onClosed(WebSocket socket, int code, String reason) {
            socketGone(socket, null);
        }

        @Override
        public void onFailure(WebSocket socket, Throwable t, Response response) {
            socketGone(socket, t);
        }
    }

    /** CONNECT frames carry their header values as they are; other frames escape them. */
    private static String frame(String command, Map<String, String> headers, String body) {
        boolean escape = !command.equals("CONNECT");
        StringBuilder frame = new StringBuilder(command).append('\n');
        for (Map.Entry<String, String> header : headers.entrySet()) {
            frame.append(escape ? escape(header.getKey()) : header.getKey())
                    .append(':')
                    .append(escape ? escape(header.getValue()) : header.getValue())
                    .append('\n');
        }
        frame.append('\n');
        if (body != null)
            frame.append(body);
        return frame.append('\0').toString();
    }

    /** Null for text holding no frame (heart-beat EOLs). The first of repeated headers wins. */
    private static StompMessage parse(String text) {
        int position = 0;
        while (position < text.length() && (text.charAt(position) == '\n' || text.charAt(position) == '\r'))
            position++;
        if (position == text.length())
            return null;
        int lineEnd = lineEnd(text, position);
        String command = stripCr(text.substring(position, lineEnd));
        position = lineEnd + 1;
        Map<String, String> headers = new LinkedHashMap<>();
        while (position < text.length()) {
            lineEnd = lineEnd(text, position);
            String line = stripCr(text.substring(position, lineEnd));
            position = lineEnd + 1;
            if (line.isEmpty())
                break;
            int colon = line.indexOf(':');
            if (colon < 0)
                continue;
            String name = unescape(line.substring(0, colon));
            if (!headers.containsKey(name))
                headers.put(name, unescape(line.substring(colon + 1)));
        }
        String body = position < text.length() ? text.substring(position) : "";
        return new StompMessage(command, headers, body);
    }

    private static int lineEnd(String text, int from) {
        int end = text.indexOf('\n', from);
        return end < 0 ? text.length() : end;
    }

    private static String stripCr(String line) {
        return line.endsWith("\r") ? line.substring(0, line.length() - 1) : line;
    }

    private static String escape(String value) {
        return value.replace("\\", "\\\\").replace("\r", "\\r").replace("\n", "\\n").replace(":", "\\c");
    }

    private static String unescape(String value) {
        StringBuilder result = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '\\' && i + 1 < value.length()) {
                char next = value.charAt(++i);
                switch (next) {
                    case 'n':
                        result.append('\n');
                        break;
                    case 'r':
                        result.append('\r');
                        break;
                    case 'c':
                        result.append(':');
                        break;
                    default:
                        result.append(next);
                        break;
                }
            } else {
                result.append(c);
            }
        }
        return result.toString();
    }
}
