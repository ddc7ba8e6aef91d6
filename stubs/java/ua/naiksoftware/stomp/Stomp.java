// Stand-in for StompProtocolAndroid (ua.naiksoftware.stomp): a small working replacement written from this app's calls.
package ua.naiksoftware.stomp;

import java.util.Map;

public class Stomp {

    /** The WebSocket implementation under the STOMP client. */
    public enum ConnectionProvider {
        OKHTTP
    }

    /**
     * A client for the STOMP endpoint at uri (ws:// or wss://). connectHttpHeaders are sent with the
     * WebSocket handshake request.
     */
    public static StompClient over(ConnectionProvider connectionProvider, String uri, Map<String, String> connectHttpHeaders) {
        return new StompClient(uri, connectHttpHeaders);
    }
}
