// Stand-in for StompProtocolAndroid (ua.naiksoftware.stomp): a small working replacement written from this app's calls.
package ua.naiksoftware.stomp.dto;

/**
 * A change of the connection: OPENED when the WebSocket is open, ERROR with the cause of a failure,
 * CLOSED when the WebSocket is gone.
 */
public class LifecycleEvent {

    public enum Type {
        OPENED, CLOSED, ERROR, FAILED_SERVER_HEARTBEAT
    }

    private final Type type;
    private final Exception exception;

    public LifecycleEvent(Type type) {
        this(type, null);
    }

    public LifecycleEvent(Type type, Exception exception) {
        this.type = type;
        this.exception = exception;
    }

    public Type getType() {
        return type;
    }

    public Exception getException() {
        return exception;
    }
}
