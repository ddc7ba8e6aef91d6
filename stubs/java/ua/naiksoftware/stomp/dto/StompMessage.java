// Stand-in for StompProtocolAndroid (ua.naiksoftware.stomp): a small working replacement written from this app's calls.
package ua.naiksoftware.stomp.dto;

import java.util.Map;

/**
 * One STOMP frame: command, headers and body.
 */
public class StompMessage {
    private final String command;
    private final Map<String, String> headers;
    private final String payload;

    public StompMessage(String command, Map<String, String> headers, String payload) {
        this.command = command;
        this.headers = headers;
        this.payload = payload;
    }

    public String getCommand() {
        return command;
    }

    /** The value of the header, or null when the frame has none of that name. */
    public String findHeader(String name) {
        return headers.get(name);
    }

    public String getPayload() {
        return payload;
    }
}
