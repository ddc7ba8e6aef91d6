// Stand-in for Fetch2 (com.tonyodev.fetch2): a small working replacement written from this app's calls.
package com.tonyodev.fetch2;

/**
 * The state of one request inside a Fetch instance. Listeners and queries receive copies taken at
 * the moment of the event, so a value they hold does not change under them.
 */
public final class Download {
    private final Request request;
    Status status = Status.NONE;
    /** Bytes written to the file so far. */
    long downloaded;
    /** Length of the whole file, or -1 while the server has not told it. */
    long total = -1;
    /** Automatic retries used so far. */
    int attempts;
    /** Set while the download waits for its network, so onWaitingNetwork is reported once. */
    boolean waitingNetwork;

    Download(Request request) {
        this.request = request;
    }

    public int getId() {
        return request.getId();
    }

    public String getFile() {
        return request.getFile();
    }

    /** Percent done, or -1 while the length of the file is unknown. */
    public int getProgress() {
        if (status == Status.COMPLETED)
            return 100;
        if (total <= 0)
            return -1;
        return (int) (downloaded * 100 / total);
    }

    public Request getRequest() {
        return request;
    }

    Download copy() {
        Download copy = new Download(request);
        copy.status = status;
        copy.downloaded = downloaded;
        copy.total = total;
        copy.attempts = attempts;
        copy.waitingNetwork = waitingNetwork;
        return copy;
    }
}
