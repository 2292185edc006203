package com.vicetv.vicetvbox.model.pojo;

/**
 * One programme of an XMLTV guide. start and stop are yyyyMMddHHmmss where they parse, else the
 * raw attribute text; sourceId is the id of the EPG source it came from.
 */
public class XMLTVProgrammePojo {
    private String title;
    private String desc;
    private String start;
    private String stop;
    private String channel;
    private String sourceId;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getStart() {
        return start;
    }

    public void setStart(String start) {
        this.start = start;
    }

    public String getStop() {
        return stop;
    }

    public void setStop(String stop) {
        this.stop = stop;
    }

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public String getSourceId() {
        return sourceId;
    }

    public void setSourceId(String sourceId) {
        this.sourceId = sourceId;
    }
}
