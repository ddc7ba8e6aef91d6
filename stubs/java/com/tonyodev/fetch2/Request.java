// Stand-in for Fetch2 (com.tonyodev.fetch2): a small working replacement written from this app's calls.
package com.tonyodev.fetch2;

import com.tonyodev.fetch2core.Extras;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * What to download and where to. The id is derived from the url and the file path, so the same
 * url saved to the same file is always the same download.
 */
public class Request {
    private final String url;
    private final String file;
    private final int id;
    private final Map<String, String> headers = new LinkedHashMap<>();
    private Priority priority = Priority.NORMAL;
    private NetworkType networkType = NetworkType.ALL;
    private int groupId;
    private long identifier;
    private String tag;
    private Extras extras = new Extras(new HashMap<>());

    public Request(String url, String file) {
        this.url = url;
        this.file = file;
        this.id = url.hashCode() * 31 + file.hashCode();
    }

    public int getId() {
        return id;
    }

    public void setPriority(Priority priority) {
        this.priority = priority;
    }

    public void setNetworkType(NetworkType networkType) {
        this.networkType = networkType;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public void setIdentifier(long identifier) {
        this.identifier = identifier;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setExtras(Extras extras) {
        this.extras = extras;
    }

    public Extras getExtras() {
        return extras;
    }

    /** Sent with the HTTP request of the download. */
    public void addHeader(String name, String value) {
        headers.put(name, value);
    }

    String getUrl() {
        return url;
    }

    String getFile() {
        return file;
    }

    Map<String, String> getHeaders() {
        return headers;
    }

    Priority getPriority() {
        return priority;
    }

    NetworkType getNetworkType() {
        return networkType;
    }

    int getGroupId() {
        return groupId;
    }

    public String getTag() {
        return tag;
    }
}
