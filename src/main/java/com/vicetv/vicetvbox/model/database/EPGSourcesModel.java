package com.vicetv.vicetvbox.model.database;

/**
 * A stored EPG source: its row id and the URL of its XMLTV guide.
 */
public class EPGSourcesModel {
    private final int id;
    private final String url;

    public EPGSourcesModel(int id, String url) {
        this.id = id;
        this.url = url;
    }

    public int getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }
}
