package com.ralderex.aydym.v2.models;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One support chat message, either read from the server (history page or STOMP payload) or built
 * locally right after the user's own message was sent. Only messages of type "TEXT" are shown.
 */
public class Message {

    private String id;
    private String content;
    private boolean fromMe;
    private String date;
    private String dateRu;
    private String type;

    /**
     * Reads the keys type (required), content, fromMe, date, dateRu and id.
     */
    public Message(JSONObject json) throws JSONException {
        this.type = json.getString("type");
        this.content = json.optString("content", null);
        this.fromMe = json.optBoolean("fromMe", false);
        this.date = json.optString("date", null);
        this.dateRu = json.optString("dateRu", date);
        this.id = json.optString("id", null);
    }

    /**
     * A message built on the device carries one date text for every language, so a null dateRu
     * takes the value of date. id stays null until the server names the message.
     */
    public Message(String content, boolean fromMe, String date, String type, String dateRu, String id) {
        this.content = content;
        this.fromMe = fromMe;
        this.date = date;
        this.type = type;
        this.dateRu = dateRu != null ? dateRu : date;
        this.id = id;
    }

    /**
     * Messages with the same server id are the same message; others equal only themselves.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Message)) return false;
        return id != null && id.equals(((Message) o).id);
    }

    @Override
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }

    public String getContent() {
        return content;
    }

    public boolean isFromMe() {
        return fromMe;
    }

    public String getDate() {
        return date;
    }

    public String getDateRu() {
        return dateRu;
    }

    public String getType() {
        return type;
    }
}
